// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * Arguments for a conference's link offer-answer event: an offer or answer that the app relays
 * to the peer.
 */
public class ConferenceLinkOfferAnswerArgs
{
	private String _peerId;
	private OfferAnswer _offerAnswer;

	/**
	 * Gets the ID of the peer to relay the offer or answer to.
	 */
	public String getPeerId()
	{
		return _peerId;
	}
	/**
	 * Sets the ID of the peer to relay the offer or answer to.
	 */
	public void setPeerId(String value)
	{
		_peerId = value;
	}

	/**
	 * Gets the offer or answer.
	 */
	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}
	/**
	 * Sets the offer or answer.
	 */
	public void setOfferAnswer(OfferAnswer value)
	{
		_offerAnswer = value;
	}
}
