// Part of the small working replacement of the maker's common library (package fm).

package fm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A text encoding.
 */
public class Encoding
{
	private static final Encoding _utf8 = new Encoding(StandardCharsets.UTF_8);

	private Charset _charset;

	private Encoding(Charset charset)
	{
		_charset = charset;
	}

	/**
	 * Gets the UTF-8 encoding.
	 */
	public static Encoding getUTF8()
	{
		return _utf8;
	}

	/**
	 * Encodes text into bytes; null gives no bytes.
	 */
	public byte[] getBytes(String s)
	{
		return (s == null) ? new byte[0] : s.getBytes(_charset);
	}
}
