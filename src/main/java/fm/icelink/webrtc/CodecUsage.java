package fm.icelink.webrtc;

/**
 * What a codec instance is created for.
 */
public enum CodecUsage
{
	/**
	 * Encodes local frames.
	 */
	Encoder,
	/**
	 * Decodes remote frames.
	 */
	Decoder,
	/**
	 * Splits encoded frames into RTP packets.
	 */
	Packetizer
}
