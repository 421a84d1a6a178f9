// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * Arguments for a link's offer-answer event, raised before the offer or answer is handed on.
 */
public class LinkOfferAnswerArgs
{
	private OfferAnswer _offerAnswer;

	/**
	 * Gets the offer or answer; handlers may rewrite its SDP.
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
