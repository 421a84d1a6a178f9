package fm.icelink.webrtc;

/**
 * The kind of loss the FEC masks are laid out for.
 */
public enum FecMaskType
{
	/**
	 * Losses of single packets here and there: FEC packets protect interleaved media packets.
	 */
	Random,
	/**
	 * Losses of several packets in a row: FEC packets protect growing runs from the first media
	 * packet.
	 */
	Bursty
}
