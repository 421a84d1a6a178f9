// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import java.util.HashMap;

import fm.Delegate;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * A set of local streams and the links that carry them to peers. The app starts a link with
 * link, relays each offer or answer handed to it through addOnLinkOfferAnswer to the peer by its
 * own signalling, hands the peer's to receiveOfferAnswer, and ends the link with unlink.
 */
public class Conference
{
	private Stream[] _streams;
	private HashMap<String, Link> _links = new HashMap<String, Link>();
	private SingleAction<ConferenceLinkOfferAnswerArgs> _onLinkOfferAnswer;

	/**
	 * Creates a conference.
	 * @param streams The local streams, one media description each, in this order.
	 */
	public Conference(Stream[] streams)
	{
		_streams = streams;
	}

	/**
	 * Gets the link to a peer, or null if there is none.
	 */
	public Link getLink(String peerId)
	{
		synchronized (_links)
		{
			return _links.get(peerId);
		}
	}

	/**
	 * Starts a link to a peer: the local streams are told it is made, and the offer is handed to
	 * the link-offer-answer handlers for the app to relay.
	 */
	public void link(String peerId, Object peerState)
		throws Exception
	{
		Link link = addLink(peerId, peerState);
		OfferAnswer offer = link.createOffer();
		link.raiseOfferAnswer(offer);
		raiseLinkOfferAnswer(peerId, offer);
	}

	/**
	 * Takes an offer or answer that the peer sent. An offer makes the link and hands the answer
	 * to the link-offer-answer handlers; either way the link then comes up.
	 */
	public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId, Object peerState)
		throws Exception
	{
		Link link;
		if (offerAnswer.getIsOffer())
		{
			link = addLink(peerId, peerState);
			OfferAnswer answer = link.createAnswer(offerAnswer.getSdpMessage());
			link.raiseOfferAnswer(answer);
			raiseLinkOfferAnswer(peerId, answer);
		}
		else
		{
			link = getLink(peerId);
			if (link == null)
			{
				throw new Exception(StringExtensions.format("No link to peer {0} takes this answer.", peerId));
			}
			link.receiveAnswer(offerAnswer.getSdpMessage());
		}
		link.up();
	}

	/**
	 * Ends the link to a peer: the local streams are told it is down, and its sockets closed.
	 */
	public void unlink(String peerId)
	{
		Link link;
		synchronized (_links)
		{
			link = _links.remove(peerId);
		}
		if (link != null)
		{
			link.down();
		}
	}

	/**
	 * Adds a handler given every offer or answer to relay to the peer.
	 */
	@SuppressWarnings("unchecked")
	public void addOnLinkOfferAnswer(SingleAction<ConferenceLinkOfferAnswerArgs> value)
	{
		_onLinkOfferAnswer = (SingleAction<ConferenceLinkOfferAnswerArgs>)Delegate.combine(_onLinkOfferAnswer, value);
	}
	/**
	 * Removes a handler given every offer or answer to relay to the peer.
	 */
	@SuppressWarnings("unchecked")
	public void removeOnLinkOfferAnswer(SingleAction<ConferenceLinkOfferAnswerArgs> value)
	{
		_onLinkOfferAnswer = (SingleAction<ConferenceLinkOfferAnswerArgs>)Delegate.remove(_onLinkOfferAnswer, value);
	}

	private Link addLink(String peerId, Object peerState)
	{
		Link link = new Link(this, _streams, peerId, peerState);
		synchronized (_links)
		{
			_links.put(peerId, link);
		}
		link.init();
		return link;
	}

	private void raiseLinkOfferAnswer(String peerId, OfferAnswer offerAnswer)
	{
		SingleAction<ConferenceLinkOfferAnswerArgs> onLinkOfferAnswer = _onLinkOfferAnswer;
		if (onLinkOfferAnswer != null)
		{
			ConferenceLinkOfferAnswerArgs args = new ConferenceLinkOfferAnswerArgs();
			args.setPeerId(peerId);
			args.setOfferAnswer(offerAnswer);
			try
			{
				onLinkOfferAnswer.invoke(args);
			}
			catch (Exception ex)
			{
				Log.error("Unhandled exception in conference link offer-answer handler.", ex);
			}
		}
	}
}
