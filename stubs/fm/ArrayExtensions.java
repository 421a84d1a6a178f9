// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Array helpers.
 */
public class ArrayExtensions
{
	/**
	 * Gets the length of an array.
	 */
	public static <T> int getLength(T[] array)
	{
		return array.length;
	}

	/**
	 * Gets the length of a byte array; null has a length of 0.
	 */
	public static int getLength(byte[] array)
	{
		return (array == null) ? 0 : array.length;
	}

	/**
	 * Gets the length of an int array.
	 */
	public static int getLength(int[] array)
	{
		return array.length;
	}
}
