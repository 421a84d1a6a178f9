package fm.icelink.webrtc;

import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

/**
 * An outgoing RTP packet held back until its ready time, to simulate network delay.
 */
class RemoteRenderDelayedPacket
{
	private RTPPacket _packet;
	/**
	 * The packet keeps the format it was given, even if the stream's format changes while it
	 * waits.
	 */
	private StreamFormat _format;
	private long _readyUtcTicks;
	
	/**
	 * Creates a delayed packet.
	 * @param packet The packet to send.
	 * @param format The format to send it with.
	 * @param readyUtcTicks The UTC time, in ticks, from which the packet may be sent.
	 */
	public RemoteRenderDelayedPacket(RTPPacket packet, StreamFormat format, long readyUtcTicks)
	{
		_packet = packet;
		_format = format;
		_readyUtcTicks = readyUtcTicks;
	}
	
	/**
	 * Gets the packet to send.
	 */
	public RTPPacket getPacket()
	{
		return _packet;
	}
	
	/**
	 * Gets the format to send the packet with.
	 */
	public StreamFormat getFormat()
	{
		return _format;
	}
	
	/**
	 * Gets whether the ready time has come.
	 * @param currentUtcTicks The current UTC time, in ticks.
	 */
	public boolean isReady(long currentUtcTicks)
	{
		// Inclusive: a packet is ready at exactly its ready time. Ticks are 100 ns.
		return currentUtcTicks >= _readyUtcTicks;
	}
}
