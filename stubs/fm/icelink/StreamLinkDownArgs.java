// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * Arguments for a stream's link-down event, raised when the link is ended.
 */
public class StreamLinkDownArgs
{
	private Link _link;
	private int _streamIndex;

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
}
