// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * An SDP attribute line (a=name or a=name:value). The rtpmap, rtcp-fb and fmtp attributes have
 * their own classes; any other attribute is kept as its text.
 */
public class SDPAttribute
{
	private String _name;
	private String _value;

	/**
	 * Creates an attribute.
	 * @param name The name, such as "rtcp-mux".
	 * @param value The value after the colon, or null for a line without one.
	 */
	public SDPAttribute(String name, String value)
	{
		_name = name;
		_value = value;
	}

	/**
	 * Gets the name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Gets the value after the colon, or null.
	 */
	public String getValue()
	{
		return _value;
	}

	/**
	 * Gets the attribute line, without its line end.
	 */
	@Override
	public String toString()
	{
		String value = getValue();
		return value == null ? "a=" + getName() : "a=" + getName() + ":" + value;
	}

	/**
	 * Reads the text after "a=": a typed attribute where the line is a well-formed rtpmap,
	 * rtcp-fb or fmtp line, otherwise a plain one.
	 */
	static SDPAttribute parse(String text)
	{
		int colon = text.indexOf(':');
		if (colon < 0)
		{
			return new SDPAttribute(text, null);
		}
		String name = text.substring(0, colon);
		String value = text.substring(colon + 1);
		// Each typed attribute starts with a payload type and a space.
		int space = value.indexOf(' ');
		int payloadType = space > 0 ? parseNumber(value.substring(0, space)) : -1;
		if (payloadType >= 0)
		{
			String rest = value.substring(space + 1);
			if (name.equals("rtpmap"))
			{
				// encoding name/clock rate[/encoding parameters]
				String[] parts = rest.split("/", 3);
				int clockRate = parts.length > 1 ? parseNumber(parts[1]) : -1;
				if (clockRate >= 0)
				{
					return new SDPRtpMapAttribute(payloadType, parts[0], clockRate, parts.length > 2 ? parts[2] : null);
				}
			}
			else if (name.equals("rtcp-fb"))
			{
				// type [subtype]
				int typeEnd = rest.indexOf(' ');
				if (typeEnd < 0)
				{
					return new SDPRtcpFeedbackAttribute(payloadType, rest);
				}
				return new SDPRtcpFeedbackAttribute(payloadType, rest.substring(0, typeEnd), rest.substring(typeEnd + 1));
			}
			else if (name.equals("fmtp"))
			{
				return new SDPFormatParametersAttribute(value.substring(0, space), rest);
			}
		}
		return new SDPAttribute(name, value);
	}

	/**
	 * Reads a non-negative decimal number, or gives -1 for anything else (such as "*").
	 */
	private static int parseNumber(String s)
	{
		if (s.length() == 0 || s.length() > 9)
		{
			return -1;
		}
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
			{
				return -1;
			}
		}
		return Integer.parseInt(s);
	}
}
