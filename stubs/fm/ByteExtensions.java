// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Byte helpers.
 */
public class ByteExtensions
{
	/**
	 * Gets the decimal text of a byte.
	 */
	public static String toString(byte value)
	{
		return Byte.toString(value);
	}
}
