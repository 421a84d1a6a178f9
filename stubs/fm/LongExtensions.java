// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Long helpers.
 */
public class LongExtensions
{
	/**
	 * Gets the decimal text of a long.
	 */
	public static String toString(long value)
	{
		return Long.toString(value);
	}
}
