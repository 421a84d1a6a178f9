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
		// Sequence numbers are 16 bits, so this is 0 to 65535.
		_sequenceNumber = random.nextInt(0x10000);
		// Masked to an unsigned 32-bit value, since a negative int would sign-extend into the
		// long.
		_timestamp = random.nextInt() & 0xFFFFFFFFL;
		_ssrc = random.nextInt() & 0xFFFFFFFFL;
	}

	/**
	 * Gets the sequence number of an RTP packet.
	 */
	public static int getRtpSequenceNumber(byte[] data)
	{
		// Bytes 2 and 3 of the RTP header hold the sequence number, big-endian; the masks stop
		// sign extension.
		return ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}

	/**
	 * Starts a frame of numPackets packets, 1/30 s (3000 ticks at 90 kHz) after the last one.
	 */
	public void newFrame(int numPackets)
	{
		_numPackets = numPackets;
		_packetIndex = 0;
		// Wraps at 2^32, as RTP timestamps do.
		_timestamp = (_timestamp + 3000) & 0xFFFFFFFFL;
	}

	/**
	 * Makes the next packet of the frame, length bytes in all, whose payload byte i is
	 * offset + i.
	 */
	public FecRtpPacket nextPacket(int offset, int length)
	{
		// length counts the RTP header too, so it must be at least the header length.
		byte[] payload = new byte[length - RTPPacket.getHeaderLength()];
		for (int i = 0; i < payload.length; i++)
		{
			// Values wrap at 256: offset 254 gives 254, 255, 0, 1, ...
			payload[i] = (byte)(offset + i);
		}
		// Counted before the check, so the numPackets-th packet is the last and carries the
		// marker.
		_packetIndex++;
		byte[] data = createPacket(payload, _packetIndex == _numPackets, _mediaPayloadType);
		return new FecRtpPacket(data, length, RTPPacket.getHeaderLength());
	}

	/**
	 * Wraps an FEC packet in RED under the next sequence number, without marker.
	 */
	public FecRtpPacket buildFecRedPacket(FecRawPacket packet) throws Exception
	{
		// A one-byte RED block header (F bit clear, FEC payload type), then the whole FEC packet.
		byte[] payload = new byte[1 + packet.getLength()];
		payload[0] = (byte)_fecPayloadType;
		System.arraycopy(packet.getData(), 0, payload, 1, packet.getLength());
		// Takes a sequence number, so media packets that follow are numbered after this FEC
		// packet.
		byte[] data = createPacket(payload, false, _redPayloadType);
		return new FecRtpPacket(data, data.length, RTPPacket.getHeaderLength());
	}

	/**
	 * Wraps a media packet in RED: its header with the RED payload type, then a block header
	 * with its payload type, then its payload.
	 */
	public FecRtpPacket buildMediaRedPacket(FecRtpPacket packet) throws Exception
	{
		int headerLength = packet.getRtpHeaderLength();
		byte[] data = FecProducer.wrapInRed(packet.getData(), packet.getLength() - headerLength, headerLength, _redPayloadType);
		return new FecRtpPacket(data, data.length, headerLength);
	}

	/**
	 * Writes an RTP packet of the frame under the next sequence number.
	 */
	private byte[] createPacket(byte[] payload, boolean marker, int payloadType)
	{
		RTPPacket packet = new RTPPacket(payload);
		packet.setMarker(marker);
		packet.setPayloadType((byte)payloadType);
		packet.setSequenceNumber(_sequenceNumber);
		packet.setTimestamp(_timestamp);
		packet.setSSRC(_ssrc);
		// 65535 wraps to 0.
		_sequenceNumber = (_sequenceNumber + 1) & 0xFFFF;
		return packet.getBytes();
	}
}
