// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Parsing helpers.
 */
public class ParseAssistant
{
	/**
	 * Parses a decimal long.
	 */
	public static long parseLongValue(String s)
	{
		return Long.parseLong(s.trim());
	}
}
