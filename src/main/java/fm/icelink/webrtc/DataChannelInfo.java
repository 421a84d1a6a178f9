package fm.icelink.webrtc;

/**
 * Describes a data channel.
 */
public class DataChannelInfo
{
	private long _synchronizationSource;
	/**
	 * Gets the SSRC of the data channel.
	 */
	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}
	/**
	 * Sets the SSRC of the data channel.
	 */
	public void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}
}
