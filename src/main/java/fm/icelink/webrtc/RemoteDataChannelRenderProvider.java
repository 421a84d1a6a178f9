package fm.icelink.webrtc;

/**
 * Sends data channel data to a remote peer.
 */
abstract class RemoteDataChannelRenderProvider
{
	/**
	 * Sends a data channel buffer.
	 * @param buffer The buffer to send.
	 * @return The result of the send.
	 */
	abstract int render(DataChannelBuffer buffer);
}
