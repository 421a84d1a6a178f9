// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * An SDP message (RFC 4566): the session lines, kept as text (the c= line's address is read and
 * written through getConnectionAddress/setConnectionAddress), and the media descriptions.
 */
public class SDPMessage
{
	private ArrayList<String> _lines = new ArrayList<String>();
	private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

	/**
	 * Creates a message with the session lines v=, o=, s= and t=, and no media descriptions.
	 */
	public SDPMessage()
	{
		_lines.add("v=0");
		_lines.add("o=- 0 0 " + getAddressText(InetAddress.getLoopbackAddress().getHostAddress()));
		_lines.add("s=-");
		_lines.add("t=0 0");
	}

	private SDPMessage(boolean empty)
	{
	}

	/**
	 * Parses an SDP message. Lines may end in CRLF or LF; empty lines are skipped.
	 */
	public static SDPMessage parse(String s)
	{
		SDPMessage message = new SDPMessage(true);
		SDPMediaDescription mediaDescription = null;
		for (String line : s.split("\r?\n"))
		{
			if (line.length() == 0)
			{
				continue;
			}
			if (line.startsWith("m="))
			{
				mediaDescription = SDPMediaDescription.parse(line.substring(2));
				message.addMediaDescription(mediaDescription);
			}
			else if (mediaDescription == null)
			{
				message._lines.add(line);
			}
			else if (line.startsWith("a="))
			{
				mediaDescription.addMediaAttribute(SDPAttribute.parse(line.substring(2)));
			}
			else
			{
				mediaDescription.addLine(line);
			}
		}
		return message;
	}

	/**
	 * Gets the media descriptions.
	 */
	public SDPMediaDescription[] getMediaDescriptions()
	{
		return _mediaDescriptions.toArray(new SDPMediaDescription[_mediaDescriptions.size()]);
	}

	/**
	 * Adds a media description after the others.
	 */
	public void addMediaDescription(SDPMediaDescription mediaDescription)
	{
		_mediaDescriptions.add(mediaDescription);
	}

	/**
	 * Gets the address of the session's c= line, or null when there is none.
	 */
	public String getConnectionAddress()
	{
		int index = getConnectionLineIndex();
		if (index < 0)
		{
			return null;
		}
		// c=<network type> <address type> <address>
		String[] parts = _lines.get(index).substring(2).split(" ");
		return parts.length > 2 ? parts[2] : null;
	}

	/**
	 * Sets the address of the session's c= line; a missing line is added before the t= line.
	 */
	public void setConnectionAddress(String value)
	{
		String line = "c=" + getAddressText(value);
		int index = getConnectionLineIndex();
		if (index >= 0)
		{
			_lines.set(index, line);
			return;
		}
		for (int i = 0; i < _lines.size(); i++)
		{
			if (_lines.get(i).startsWith("t="))
			{
				_lines.add(i, line);
				return;
			}
		}
		_lines.add(line);
	}

	/**
	 * Gets the message text, each line ending in CRLF.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (String line : _lines)
		{
			sb.append(line).append("\r\n");
		}
		for (SDPMediaDescription mediaDescription : _mediaDescriptions)
		{
			sb.append(mediaDescription.toString());
		}
		return sb.toString();
	}

	private int getConnectionLineIndex()
	{
		for (int i = 0; i < _lines.size(); i++)
		{
			if (_lines.get(i).startsWith("c="))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets "IN IP4 address" or, for an IPv6 address, "IN IP6 address".
	 */
	private static String getAddressText(String address)
	{
		return (address.indexOf(':') >= 0 ? "IN IP6 " : "IN IP4 ") + address;
	}
}
