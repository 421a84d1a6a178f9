package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * Represents a stream of data channels, carried in RTP packets of one format. Each packet's
 * payload is a kind byte (data, reliable message or acknowledgement), a 32-bit number (the
 * channel's SSRC for data, the message number otherwise), the channel label (2-byte length, then
 * UTF-8) and the body. Both peers create their channels with the same labels.
 */
public class DataChannelStream
	extends Stream
{
	static final int DataKind = 0;
	static final int MessageKind = 1;
	static final int AckKind = 2;

	/**
	 * 1 kind byte, 4 number bytes and 2 label-length bytes.
	 */
	private static final int HeaderLength = 7;

	private DataChannelInfo[] _channels;
	private ReliableDataChannel[] _reliableChannels;

	/**
	 * Creates a data channel stream.
	 * @param channels The channels sent with LinkExtensions.sendData.
	 * @param reliableChannels The channels sent with LinkExtensions.sendReliableString and sendReliableBytes.
	 */
	public DataChannelStream(DataChannelInfo[] channels, ReliableDataChannel[] reliableChannels)
	{
		super(StreamType.Application, StreamProtocol.Rtp, new StreamFormat[] { new StreamFormat(96, "data", 1000, null) });
		_channels = channels;
		_reliableChannels = reliableChannels;

		// Held so the anonymous handlers reach this instance's private methods.
		final DataChannelStream dataChannelStream = this;
		super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
				public void invoke(StreamLinkUpArgs e) {
					dataChannelStream.onStreamLinkUp(e);
				}});
		super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
				public void invoke(StreamLinkDownArgs e) {
					dataChannelStream.onStreamLinkDown(e);
				}});
	}

	/**
	 * Makes the render and capture providers, the reliable data manager and the SSRC map of the
	 * link, and stores them on it.
	 */
	private void onStreamLinkUp(StreamLinkUpArgs e)
	{
		// Without a negotiated stream nothing is stored on the link, so onStreamLinkDown later
		// finds nulls and only unsets.
		if (e.getNegotiatedStream() == null)
		{
			Log.error("Could not find negotiated data stream. Perhaps the peer did not include a data stream in their offer/answer.");
			return;
		}
		Link link = e.getLink();
		RemoteDataChannelRenderProvider renderProvider = new RemoteDataChannelRenderProvider(link, this, e.getNegotiatedStream().getFormats()[0], _channels);
		ReliableDataManager reliableDataManager = new ReliableDataManager(renderProvider, _reliableChannels);
		RemoteDataChannelCaptureProvider captureProvider = new RemoteDataChannelCaptureProvider(link, this, _channels, reliableDataManager);

		LinkExtensions.setDataChannelSsrcMap(link, new java.util.HashMap<String, String>());
		LinkExtensions.setRemoteDataChannelRenderProvider(link, renderProvider);
		LinkExtensions.setReliableDataManager(link, reliableDataManager);
		LinkExtensions.setRemoteDataChannelCaptureProvider(link, captureProvider);
		// Both start only once the link holds all four objects that onStreamLinkDown looks up.
		captureProvider.start();
		reliableDataManager.start();
	}

	/**
	 * Stops and takes off what onStreamLinkUp stored on the link.
	 */
	private void onStreamLinkDown(StreamLinkDownArgs e)
	{
		Link link = e.getLink();
		RemoteDataChannelCaptureProvider captureProvider = LinkExtensions.getRemoteDataChannelCaptureProvider(link);
		// Null when link-up returned early for lack of a negotiated stream.
		if (captureProvider != null)
		{
			captureProvider.stop();
		}
		ReliableDataManager reliableDataManager = LinkExtensions.getReliableDataManager(link);
		if (reliableDataManager != null)
		{
			reliableDataManager.stop();
		}
		LinkExtensions.unsetRemoteDataChannelCaptureProvider(link);
		LinkExtensions.unsetReliableDataManager(link);
		LinkExtensions.unsetRemoteDataChannelRenderProvider(link);
		LinkExtensions.unsetDataChannelSsrcMap(link);
	}

	static byte[] createPayload(int kind, long number, String label, byte[] body)
	{
		byte[] labelBytes = fm.Encoding.getUTF8().getBytes(label);
		// With label "chat" and a 3-byte body the payload is 7 + 4 + 3 = 14 bytes.
		byte[] payload = new byte[HeaderLength + labelBytes.length + body.length];
		payload[0] = (byte)kind;
		// Only the low 32 bits of number are written, big-endian.
		writeNumber(payload, 1, number);
		payload[5] = (byte)(labelBytes.length >> 8);
		payload[6] = (byte)labelBytes.length;
		System.arraycopy(labelBytes, 0, payload, HeaderLength, labelBytes.length);
		System.arraycopy(body, 0, payload, HeaderLength + labelBytes.length, body.length);
		return payload;
	}

	static long readNumber(byte[] data, int offset)
	{
		// The 0xFFL masks stop each byte's sign from spreading, so FF FF FF FF reads as
		// 4294967295, not -1.
		return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFFL) << 16) | ((data[offset + 2] & 0xFFL) << 8) | (data[offset + 3] & 0xFFL);
	}

	static void writeNumber(byte[] data, int offset, long value)
	{
		data[offset] = (byte)(value >> 24);
		data[offset + 1] = (byte)(value >> 16);
		data[offset + 2] = (byte)(value >> 8);
		data[offset + 3] = (byte)value;
	}

	private static int getLabelLength(byte[] payload)
	{
		// Big-endian 16-bit label length, 0 to 65535.
		return ((payload[5] & 0xFF) << 8) | (payload[6] & 0xFF);
	}

	static String readLabel(byte[] payload)
	{
		return new String(payload, HeaderLength, getLabelLength(payload), java.nio.charset.StandardCharsets.UTF_8);
	}

	static byte[] readBody(byte[] payload)
	{
		// The body is everything after the label, possibly empty.
		return java.util.Arrays.copyOfRange(payload, HeaderLength + getLabelLength(payload), payload.length);
	}
}
