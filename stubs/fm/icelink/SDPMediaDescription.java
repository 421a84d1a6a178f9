// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import java.util.ArrayList;

/**
 * A media description of an SDP message: its m= line, then its attributes and other lines (kept
 * as text) in their order.
 */
public class SDPMediaDescription
{
	private String _mediaType;
	private int _port;
	private String _protocol;
	private String[] _formats;
	private ArrayList<Object> _lines = new ArrayList<Object>(); // SDPAttribute or String

	/**
	 * Creates a media description.
	 * @param mediaType The media type, such as "video".
	 * @param port The transport port.
	 * @param protocol The transport protocol, such as "RTP/AVP".
	 * @param formats The formats (RTP payload types).
	 */
	public SDPMediaDescription(String mediaType, int port, String protocol, String[] formats)
	{
		_mediaType = mediaType;
		_port = port;
		_protocol = protocol;
		_formats = formats;
	}

	/**
	 * Gets the media type.
	 */
	public String getMediaType()
	{
		return _mediaType;
	}

	/**
	 * Gets the transport port.
	 */
	public int getPort()
	{
		return _port;
	}

	/**
	 * Gets the formats (RTP payload types) of the m= line.
	 */
	public String[] getFormats()
	{
		return _formats;
	}

	/**
	 * Gets the attributes. The array is a copy, so attributes may be added while it is iterated.
	 */
	public SDPAttribute[] getMediaAttributes()
	{
		ArrayList<SDPAttribute> attributes = new ArrayList<SDPAttribute>();
		for (Object line : _lines)
		{
			if (line instanceof SDPAttribute)
			{
				attributes.add((SDPAttribute)line);
			}
		}
		return attributes.toArray(new SDPAttribute[attributes.size()]);
	}

	/**
	 * Adds an attribute after the other lines.
	 */
	public void addMediaAttribute(SDPAttribute attribute)
	{
		_lines.add(attribute);
	}

	/**
	 * Gets the media description: the m= line and the lines after it, each ending in CRLF.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("m=").append(_mediaType).append(' ').append(_port).append(' ').append(_protocol);
		for (String format : _formats)
		{
			sb.append(' ').append(format);
		}
		sb.append("\r\n");
		for (Object line : _lines)
		{
			sb.append(line.toString()).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Reads the text after "m=": media type, port, protocol and formats.
	 */
	static SDPMediaDescription parse(String text)
	{
		String[] parts = text.split(" ");
		String[] formats = new String[parts.length - 3];
		System.arraycopy(parts, 3, formats, 0, formats.length);
		// A port may carry a port count ("5000/2"); only the port is kept.
		String port = parts[1];
		int slash = port.indexOf('/');
		return new SDPMediaDescription(parts[0], Integer.parseInt(slash < 0 ? port : port.substring(0, slash)), parts[2], formats);
	}

	/**
	 * Adds a line of the description that is not an attribute, such as c= or b=, after the others.
	 */
	void addLine(String line)
	{
		_lines.add(line);
	}
}
