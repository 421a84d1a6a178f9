// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * Arguments for a stream's link-init event, raised when a link to a peer is made, before
 * its offer or answer is built.
 */
public class StreamLinkInitArgs
{
	private Link _link;
	private int _streamIndex;
	private String _peerId;
	private Object _peerState;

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
	 * Gets the ID of the peer.
	 */
	public String getPeerId()
	{
		return _peerId;
	}
	/**
	 * Sets the ID of the peer.
	 */
	public void setPeerId(String value)
	{
		_peerId = value;
	}

	/**
	 * Gets the state of the peer.
	 */
	public Object getPeerState()
	{
		return _peerState;
	}
	/**
	 * Sets the state of the peer.
	 */
	public void setPeerState(Object value)
	{
		_peerState = value;
	}
}
