// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * Arguments for a stream's link-up event, raised once both sides' descriptions are known.
 */
public class StreamLinkUpArgs
{
	private Link _link;
	private int _streamIndex;
	private Conference _conference;
	private Stream _negotiatedStream;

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
	 * Gets the conference.
	 */
	public Conference getConference()
	{
		return _conference;
	}
	/**
	 * Sets the conference.
	 */
	public void setConference(Conference value)
	{
		_conference = value;
	}

	/**
	 * Gets the negotiated stream (the formats both sides agreed, with their payload types), or
	 * null if the peer's description has none for this stream.
	 */
	public Stream getNegotiatedStream()
	{
		return _negotiatedStream;
	}
	/**
	 * Sets the negotiated stream (the formats both sides agreed, with their payload types), or
	 * null if the peer's description has none for this stream.
	 */
	public void setNegotiatedStream(Stream value)
	{
		_negotiatedStream = value;
	}
}
