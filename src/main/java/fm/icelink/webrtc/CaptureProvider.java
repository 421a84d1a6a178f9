package fm.icelink.webrtc;

import fm.LockedRandomizer;

/**
 * Provides the base class of the audio and video capture providers, with the chances that
 * simulate packet loss and delay.
 */
public abstract class CaptureProvider
{
	/**
	 * Initializes a new capture provider.
	 */
	protected CaptureProvider()
	{
	}
	
	/**
	 * Decides by chance whether to drop a packet.
	 * @param dropPacketProbability The chance of a drop, 0 (never) to 100 (always) per cent.
	 */
	protected boolean shouldDropPacket(int dropPacketProbability)
	{
		// With a draw from 0 to 99, a probability of 0 never drops, 100 always drops, and 25 drops
		// about a quarter of packets.
		return LockedRandomizer.next(100) < dropPacketProbability;
	}
	
	/**
	 * Decides by chance whether to delay a packet.
	 * @param delayPacketProbability The chance of a delay, 0 (never) to 100 (always) per cent.
	 */
	protected boolean shouldDelayPacket(int delayPacketProbability)
	{
		return LockedRandomizer.next(100) < delayPacketProbability;
	}
	
	/**
	 * Picks a packet delay by chance.
	 * @param delayPacketMaximum The longest delay, in milliseconds.
	 * @return A delay from 0 to the maximum, in milliseconds.
	 */
	protected int getPacketDelay(int delayPacketMaximum)
	{
		// The +1 makes the maximum reachable, so 50 gives a delay from 0 to 50 inclusive.
		return LockedRandomizer.next(delayPacketMaximum + 1);
	}
}
