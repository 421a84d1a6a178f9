package fm.icelink.webrtc;

/**
 * Sends data over the reliable data channels of a link.
 */
abstract class ReliableDataManager
{
	/**
	 * Sends data over a reliable data channel.
	 * @param channel The channel to send over.
	 * @param data The data to send.
	 * @param ppid The payload protocol identifier that tells the receiver how to read the data.
	 */
	abstract void sendData(ReliableDataChannel channel, byte[] data, long ppid) throws Exception;
}
