package fm.icelink.webrtc;

/**
 * An RTP packet whose payload is RED (RFC 2198) with a single block, made by FecProducer.
 */
class FecRedPacket extends FecRawPacket
{
	/**
	 * Takes data and length as FecRawPacket does; RED adds no fields.
	 */
	public FecRedPacket(byte[] data, int length)
	{
		super(data, length);
	}
}
