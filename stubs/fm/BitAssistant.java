// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Byte helpers.
 */
public class BitAssistant
{
	/**
	 * Casts an int to a byte, keeping the low 8 bits.
	 */
	public static byte castByte(int value)
	{
		return (byte) value;
	}

	/**
	 * Gets the lower-case hex text of a byte range.
	 */
	public static String getHexString(byte[] data, int offset, int length)
	{
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++)
		{
			sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(data[i] & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * Sets a byte range to a value.
	 */
	public static void set(byte[] data, int offset, int length, byte value)
	{
		java.util.Arrays.fill(data, offset, offset + length, value);
	}

	/**
	 * Checks whether two byte arrays hold the same sequence.
	 */
	public static boolean sequencesAreEqual(byte[] a, byte[] b)
	{
		return java.util.Arrays.equals(a, b);
	}
}
