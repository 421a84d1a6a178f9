// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * Arguments for a link's receive-RTCP event.
 */
public class LinkReceiveRTCPArgs
{
	private Stream _stream;
	private RTCPPacket[] _packets;

	/**
	 * Gets the local stream the packets are for.
	 */
	public Stream getStream()
	{
		return _stream;
	}
	/**
	 * Sets the local stream the packets are for.
	 */
	public void setStream(Stream value)
	{
		_stream = value;
	}

	/**
	 * Gets the packets of the compound packet.
	 */
	public RTCPPacket[] getPackets()
	{
		return _packets;
	}
	/**
	 * Sets the packets of the compound packet.
	 */
	public void setPackets(RTCPPacket[] value)
	{
		_packets = value;
	}
}
