// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import fm.Delegate;
import fm.Log;
import fm.SingleAction;

/**
 * A local stream of a conference: its type, protocol and formats, and the events raised as each
 * link to a peer is made, comes up and goes down. A negotiated stream (given in the link-up event)
 * is a plain Stream holding the agreed formats.
 */
public class Stream
{
	private StreamType _type;
	private StreamProtocol _protocol;
	private StreamFormat[] _formats;
	private int _maxQueuedPackets = 100;
	private SingleAction<StreamLinkInitArgs> _onLinkInit;
	private SingleAction<StreamLinkUpArgs> _onLinkUp;
	private SingleAction<StreamLinkDownArgs> _onLinkDown;

	/**
	 * Creates a stream.
	 * @param type The stream type.
	 * @param protocol The stream protocol.
	 * @param formats The formats to offer or answer, in order of preference.
	 */
	public Stream(StreamType type, StreamProtocol protocol, StreamFormat[] formats)
	{
		_type = type;
		_protocol = protocol;
		_formats = formats;
	}

	/**
	 * Gets the stream type.
	 */
	public StreamType getType()
	{
		return _type;
	}

	/**
	 * Gets the stream protocol.
	 */
	public StreamProtocol getProtocol()
	{
		return _protocol;
	}

	/**
	 * Gets the formats.
	 */
	public StreamFormat[] getFormats()
	{
		return _formats;
	}

	/**
	 * Gets the most packets a link holds for this stream before it is up; older ones are dropped.
	 */
	public int getMaxQueuedPackets()
	{
		return _maxQueuedPackets;
	}
	/**
	 * Sets the most packets a link holds for this stream before it is up; older ones are dropped.
	 */
	public void setMaxQueuedPackets(int value)
	{
		_maxQueuedPackets = value;
	}

	/**
	 * Adds a handler raised when a link to a peer is made.
	 */
	@SuppressWarnings("unchecked")
	public void addOnLinkInit(SingleAction<StreamLinkInitArgs> value)
	{
		_onLinkInit = (SingleAction<StreamLinkInitArgs>)Delegate.combine(_onLinkInit, value);
	}
	/**
	 * Removes a handler raised when a link to a peer is made.
	 */
	@SuppressWarnings("unchecked")
	public void removeOnLinkInit(SingleAction<StreamLinkInitArgs> value)
	{
		_onLinkInit = (SingleAction<StreamLinkInitArgs>)Delegate.remove(_onLinkInit, value);
	}

	/**
	 * Adds a handler raised when a link comes up.
	 */
	@SuppressWarnings("unchecked")
	public void addOnLinkUp(SingleAction<StreamLinkUpArgs> value)
	{
		_onLinkUp = (SingleAction<StreamLinkUpArgs>)Delegate.combine(_onLinkUp, value);
	}
	/**
	 * Removes a handler raised when a link comes up.
	 */
	@SuppressWarnings("unchecked")
	public void removeOnLinkUp(SingleAction<StreamLinkUpArgs> value)
	{
		_onLinkUp = (SingleAction<StreamLinkUpArgs>)Delegate.remove(_onLinkUp, value);
	}

	/**
	 * Adds a handler raised when a link goes down.
	 */
	@SuppressWarnings("unchecked")
	public void addOnLinkDown(SingleAction<StreamLinkDownArgs> value)
	{
		_onLinkDown = (SingleAction<StreamLinkDownArgs>)Delegate.combine(_onLinkDown, value);
	}
	/**
	 * Removes a handler raised when a link goes down.
	 */
	@SuppressWarnings("unchecked")
	public void removeOnLinkDown(SingleAction<StreamLinkDownArgs> value)
	{
		_onLinkDown = (SingleAction<StreamLinkDownArgs>)Delegate.remove(_onLinkDown, value);
	}

	void raiseLinkInit(StreamLinkInitArgs args)
	{
		SingleAction<StreamLinkInitArgs> onLinkInit = _onLinkInit;
		if (onLinkInit != null)
		{
			try
			{
				onLinkInit.invoke(args);
			}
			catch (Exception ex)
			{
				Log.error("Unhandled exception in stream link init handler.", ex);
			}
		}
	}

	void raiseLinkUp(StreamLinkUpArgs args)
	{
		SingleAction<StreamLinkUpArgs> onLinkUp = _onLinkUp;
		if (onLinkUp != null)
		{
			try
			{
				onLinkUp.invoke(args);
			}
			catch (Exception ex)
			{
				Log.error("Unhandled exception in stream link up handler.", ex);
			}
		}
	}

	void raiseLinkDown(StreamLinkDownArgs args)
	{
		SingleAction<StreamLinkDownArgs> onLinkDown = _onLinkDown;
		if (onLinkDown != null)
		{
			try
			{
				onLinkDown.invoke(args);
			}
			catch (Exception ex)
			{
				Log.error("Unhandled exception in stream link down handler.", ex);
			}
		}
	}
}
