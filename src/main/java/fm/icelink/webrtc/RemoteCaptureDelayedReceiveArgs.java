package fm.icelink.webrtc;

import fm.icelink.LinkReceiveRTPArgs;

/**
 * A received RTP packet held back until its ready time, to simulate network delay.
 */
class RemoteCaptureDelayedReceiveArgs
{
	private LinkReceiveRTPArgs _receiveArgs;
	private long _readyUtcTicks;
	
	/**
	 * Creates a delayed receive.
	 * @param receiveArgs The arguments of the receive.
	 * @param readyUtcTicks The UTC time, in ticks, from which the receive may be processed.
	 */
	public RemoteCaptureDelayedReceiveArgs(LinkReceiveRTPArgs receiveArgs, long readyUtcTicks)
	{
		_receiveArgs = receiveArgs;
		_readyUtcTicks = readyUtcTicks;
	}
	
	/**
	 * Gets the arguments of the receive.
	 */
	public LinkReceiveRTPArgs getReceiveArgs()
	{
		return _receiveArgs;
	}
	
	/**
	 * Gets whether the ready time has come.
	 * @param currentUtcTicks The current UTC time, in ticks.
	 */
	public boolean isReady(long currentUtcTicks)
	{
		// Inclusive: a receive is ready at exactly its ready time. Ticks are 100 ns, so 10,000
		// make a millisecond.
		return currentUtcTicks >= _readyUtcTicks;
	}
}
