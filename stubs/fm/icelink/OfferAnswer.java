// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * An offer or an answer: the SDP that one side of a link sends to the other.
 */
public class OfferAnswer
{
	private boolean _isOffer;
	private String _sdpMessage;

	/**
	 * Gets whether this is an offer (else it is an answer).
	 */
	public boolean getIsOffer()
	{
		return _isOffer;
	}
	/**
	 * Sets whether this is an offer (else it is an answer).
	 */
	public void setIsOffer(boolean value)
	{
		_isOffer = value;
	}

	/**
	 * Gets the SDP text.
	 */
	public String getSdpMessage()
	{
		return _sdpMessage;
	}
	/**
	 * Sets the SDP text.
	 */
	public void setSdpMessage(String value)
	{
		_sdpMessage = value;
	}
}
