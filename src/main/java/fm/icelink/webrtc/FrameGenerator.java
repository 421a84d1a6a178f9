package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.util.Random;

/**
 * Makes media packets for FEC tests, frame by frame, and wraps media and FEC packets in RED.
 * Sequence numbers run on across frames (FEC packets take the next one too), each frame has one
 * timestamp, and the last packet of a frame carries the marker.
 */
class FrameGenerator
{
	private static final int _mediaPayloadType = 100;
	private static final int _redPayloadType = 97;
	private static final int _fecPayloadType = 0x60;

	private int _sequenceNumber;
	private long _timestamp;
	private long _ssrc;
	private int _numPackets;
	private int _packetIndex;

	/**
	 * Starts at a random sequence number, timestamp and SSRC, as an RTP sender does.
	 */
	public FrameGenerator()
	{
		Random random = new Random();
		_sequenceNumber = random.nextInt(0x10000);
		_timestamp = random.nextInt() & 0xFFFFFFFFL;
		_ssrc = random.nextInt() & 0xFFFFFFFFL;
	}

	/**
	 * Gets the sequence number of an RTP packet.
	 */
	public static int getRtpSequenceNumber(byte[] data)
	{
		return ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}

	/**
	 * Starts a frame of numPackets packets, 1/30 s (3000 ticks at 90 kHz) after the last one.
	 */
	public void newFrame(int numPackets)
	{
		_numPackets = numPackets;
		_packetIndex = 0;
		_timestamp = (_timestamp + 3000) & 0xFFFFFFFFL;
	}

	/**
	 * Makes the next packet of the frame, length bytes in all, whose payload byte i is
	 * offset + i.
	 */
	public FecRtpPacket nextPacket(int offset, int length)
	{
		int headerLength = RTPPacket.getHeaderLength();
		byte[] data = new byte[length];
		_packetIndex++;
		writeHeader(data, _packetIndex == _numPackets, _mediaPayloadType, _sequenceNumber);
		_sequenceNumber = (_sequenceNumber + 1) & 0xFFFF;
		for (int i = 0; i < length - headerLength; i++)
		{
			data[headerLength + i] = (byte)(offset + i);
		}
		return new FecRtpPacket(data, length, headerLength);
	}

	/**
	 * Wraps an FEC packet in RED under the next sequence number, without marker.
	 */
	public FecRtpPacket buildFecRedPacket(FecRawPacket packet) throws Exception
	{
		int headerLength = RTPPacket.getHeaderLength();
		byte[] data = new byte[headerLength + 1 + packet.getLength()];
		writeHeader(data, false, _redPayloadType, _sequenceNumber);
		_sequenceNumber = (_sequenceNumber + 1) & 0xFFFF;
		data[headerLength] = (byte)_fecPayloadType;
		System.arraycopy(packet.getData(), 0, data, headerLength + 1, packet.getLength());
		return new FecRtpPacket(data, data.length, headerLength);
	}

	/**
	 * Wraps a media packet in RED: its header with the RED payload type, then a block header
	 * with its payload type, then its payload.
	 */
	public FecRtpPacket buildMediaRedPacket(FecRtpPacket packet) throws Exception
	{
		int headerLength = packet.getRtpHeaderLength();
		byte[] media = packet.getData();
		byte[] data = new byte[packet.getLength() + 1];
		System.arraycopy(media, 0, data, 0, headerLength);
		data[1] = (byte)((media[1] & 0x80) | _redPayloadType);
		data[headerLength] = (byte)(media[1] & 0x7F);
		System.arraycopy(media, headerLength, data, headerLength + 1, packet.getLength() - headerLength);
		return new FecRtpPacket(data, data.length, headerLength);
	}

	private void writeHeader(byte[] data, boolean marker, int payloadType, int sequenceNumber)
	{
		data[0] = (byte)0x80;
		data[1] = (byte)((marker ? 0x80 : 0) | payloadType);
		data[2] = (byte)(sequenceNumber >> 8);
		data[3] = (byte)sequenceNumber;
		data[4] = (byte)(_timestamp >> 24);
		data[5] = (byte)(_timestamp >> 16);
		data[6] = (byte)(_timestamp >> 8);
		data[7] = (byte)_timestamp;
		data[8] = (byte)(_ssrc >> 24);
		data[9] = (byte)(_ssrc >> 16);
		data[10] = (byte)(_ssrc >> 8);
		data[11] = (byte)_ssrc;
	}
}
