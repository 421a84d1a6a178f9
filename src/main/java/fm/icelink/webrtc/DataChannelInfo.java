package fm.icelink.webrtc;

import fm.Delegate;
import fm.Log;
import fm.SingleAction;

/**
 * Describes a data channel: its label, which names it to the peer, and its synchronization
 * source, which tags the buffers sent on it.
 */
public class DataChannelInfo
{
	private String _label;
	private long _synchronizationSource;
	private SingleAction<DataChannelReceiveArgs> _onReceive;

	/**
	 * Creates a data channel with a random synchronization source. The peer receives on its own
	 * channel with the same label.
	 * @param label The label of the channel.
	 */
	public DataChannelInfo(String label)
	{
		_label = label;
		// Two draws below 65536 fill the high and low 16 bits, so the SSRC spans the full 32 bits.
		// The cast to long comes before the shift so the high half cannot overflow an int.
		_synchronizationSource = ((long)fm.LockedRandomizer.next(65536) << 16) | fm.LockedRandomizer.next(65536);
	}

	/**
	 * Gets the label of the data channel.
	 */
	public String getLabel()
	{
		return _label;
	}

	/**
	 * Gets the SSRC of the data channel.
	 */
	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}
	/**
	 * Adds a handler raised with each string the peer sends on this channel.
	 */
	@SuppressWarnings("unchecked")
	public void addOnReceive(SingleAction<DataChannelReceiveArgs> value)
	{
		_onReceive = (SingleAction<DataChannelReceiveArgs>)Delegate.combine(_onReceive, value);
	}
	/**
	 * Removes a handler raised with each string the peer sends on this channel.
	 */
	@SuppressWarnings("unchecked")
	public void removeOnReceive(SingleAction<DataChannelReceiveArgs> value)
	{
		_onReceive = (SingleAction<DataChannelReceiveArgs>)Delegate.remove(_onReceive, value);
	}

	void raiseReceive(String data)
	{
		// Read once, so a handler removed on another thread between the null check and the call
		// cannot leave a null to invoke.
		SingleAction<DataChannelReceiveArgs> onReceive = _onReceive;
		if (onReceive != null)
		{
			DataChannelReceiveArgs args = new DataChannelReceiveArgs();
			args.setData(data);
			try
			{
				onReceive.invoke(args);
			}
			catch (Exception ex)
			{
				// A failing handler is logged, not rethrown, so it never reaches the code that
				// delivered the data.
				Log.error("Unhandled exception in data channel receive handler.", ex);
			}
		}
	}
}
