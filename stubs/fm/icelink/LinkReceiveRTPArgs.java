// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * Arguments for a link's receive-RTP event.
 */
public class LinkReceiveRTPArgs
{
	private Link _link;
	private Stream _stream;
	private int _streamIndex;
	private int _mediaIndex;
	private RTPPacket _packet;

	/**
	 * Gets the link.
	 */
	public Link getLink()
	{
		return _link;
	}
	/**
	 * Sets the link.
	 */
	public void setLink(Link value)
	{
		_link = value;
	}

	/**
	 * Gets the local stream the packet is for.
	 */
	public Stream getStream()
	{
		return _stream;
	}
	/**
	 * Sets the local stream the packet is for.
	 */
	public void setStream(Stream value)
	{
		_stream = value;
	}

	/**
	 * Gets the stream's index among the conference's streams of its type.
	 */
	public int getStreamIndex()
	{
		return _streamIndex;
	}
	/**
	 * Sets the stream's index among the conference's streams of its type.
	 */
	public void setStreamIndex(int value)
	{
		_streamIndex = value;
	}

	/**
	 * Gets the index of the stream's media description.
	 */
	public int getMediaIndex()
	{
		return _mediaIndex;
	}
	/**
	 * Sets the index of the stream's media description.
	 */
	public void setMediaIndex(int value)
	{
		_mediaIndex = value;
	}

	/**
	 * Gets the packet.
	 */
	public RTPPacket getPacket()
	{
		return _packet;
	}
	/**
	 * Sets the packet.
	 */
	public void setPacket(RTPPacket value)
	{
		_packet = value;
	}
}
