package fm.icelink.webrtc;

import fm.Delegate;
import fm.Log;
import fm.SingleAction;

/**
 * A reliable data channel of a link: what is sent on it arrives once, in order, on the peer's
 * reliable channel with the same label.
 */
public class ReliableDataChannel
{
	private String _label;
	private SingleAction<DataChannelReceiveArgs> _onReceive;

	/**
	 * Creates a reliable data channel.
	 * @param label The label of the channel.
	 */
	public ReliableDataChannel(String label)
	{
		_label = label;
	}

	/**
	 * Gets the label of the channel.
	 */
	public String getLabel()
	{
		return _label;
	}

	/**
	 * Adds a handler raised with each string or byte array the peer sends on this channel.
	 */
	@SuppressWarnings("unchecked")
	public void addOnReceive(SingleAction<DataChannelReceiveArgs> value)
	{
		// Combines with any handlers already added, so each added handler is raised.
		_onReceive = (SingleAction<DataChannelReceiveArgs>)Delegate.combine(_onReceive, value);
	}
	/**
	 * Removes a handler raised with each string or byte array the peer sends on this channel.
	 */
	@SuppressWarnings("unchecked")
	public void removeOnReceive(SingleAction<DataChannelReceiveArgs> value)
	{
		_onReceive = (SingleAction<DataChannelReceiveArgs>)Delegate.remove(_onReceive, value);
	}

	/**
	 * Exactly one of data and dataBytes is non-null, as the reliable data manager passes them.
	 */
	void raiseReceive(String data, byte[] dataBytes)
	{
		// Copied to a local so a concurrent removal cannot null the field between the check and
		// the call.
		SingleAction<DataChannelReceiveArgs> onReceive = _onReceive;
		if (onReceive != null)
		{
			DataChannelReceiveArgs args = new DataChannelReceiveArgs();
			args.setData(data);
			args.setDataBytes(dataBytes);
			try
			{
				onReceive.invoke(args);
			}
			catch (Exception ex)
			{
				// A throwing handler is logged and swallowed, so delivery of later messages goes
				// on.
				Log.error("Unhandled exception in reliable data channel receive handler.", ex);
			}
		}
	}
}
