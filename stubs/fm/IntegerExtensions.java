// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Integer helpers.
 */
public class IntegerExtensions
{
	/**
	 * Gets the decimal text of an integer.
	 */
	public static String toString(Integer value)
	{
		return value.toString();
	}
}
