package fm.icelink.webrtc;

import fm.ArrayListExtensions;

import java.util.ArrayList;

/**
 * Sender side of FEC: wraps media packets in RED (RFC 2198), gathers the packets of the frames
 * to protect, and at the last packet of the last of those frames generates ULPFEC packets with a
 * FecContext, handed out wrapped in RED.
 */
class FecProducer
{
	/**
	 * The most media packets one FEC group holds (the reach of a 48-bit mask).
	 */
	private static final int _maxMediaPackets = 48;

	private FecContext _fec;
	private FecProtectionParameters _parameters = new FecProtectionParameters();
	private int _numFirstPartition;
	private ArrayList<FecRawPacket> _mediaPackets = new ArrayList<FecRawPacket>();
	private int _numFrames;
	private ArrayList<FecRawPacket> _fecPackets = new ArrayList<FecRawPacket>();
	private byte[] _fecRtpHeader;

	public FecProducer(FecContext fec) throws Exception
	{
		_fec = fec;
	}

	/**
	 * Sets the protection used for the next FEC packets generated. When numFirstPartition is
	 * above 0, the group's first numFirstPartition packets are protected by every FEC packet.
	 */
	public void setFecParameters(FecProtectionParameters parameters, int numFirstPartition)
	{
		_parameters = parameters;
		_numFirstPartition = numFirstPartition;
	}

	/**
	 * Wraps an RTP packet (header of rtpHeaderLength bytes, then payloadLength bytes) in RED: the
	 * same header with the RED payload type, a 1-byte block header with the packet's payload
	 * type, and the payload.
	 */
	public FecRedPacket buildRedPacket(byte[] data, int payloadLength, int rtpHeaderLength, int redPayloadType) throws Exception
	{
		byte[] red = wrapInRed(data, payloadLength, rtpHeaderLength, redPayloadType);
		return new FecRedPacket(red, red.length);
	}

	/**
	 * The bytes of buildRedPacket, which FrameGenerator also wraps its media packets in.
	 */
	static byte[] wrapInRed(byte[] data, int payloadLength, int rtpHeaderLength, int redPayloadType)
	{
		byte[] red = new byte[rtpHeaderLength + 1 + payloadLength];
		System.arraycopy(data, 0, red, 0, rtpHeaderLength);
		// The marker bit is kept, and the payload type becomes the RED one.
		red[1] = (byte)((data[1] & 0x80) | (redPayloadType & 0x7F));
		// F is 0, marking the only, primary block; the low 7 bits carry the original payload type.
		red[rtpHeaderLength] = (byte)(data[1] & 0x7F);
		System.arraycopy(data, rtpHeaderLength, red, rtpHeaderLength + 1, payloadLength);
		return red;
	}

	/**
	 * Adds a media packet to the group to protect. At the marker of the last frame of the group,
	 * or when the group reaches 48 packets, FEC packets are generated (see getFecAvailable).
	 * @return False when generating failed.
	 */
	public boolean addRtpPacketAndGenerateFec(byte[] data, int payloadLength, int rtpHeaderLength) throws Exception
	{
		int length = rtpHeaderLength + payloadLength;
		byte[] media = new byte[length];
		// Copied, so the group keeps these bytes whatever becomes of data afterwards.
		System.arraycopy(data, 0, media, 0, length);
		_mediaPackets.add(new FecRawPacket(media, length));

		// The marker bit ends a frame.
		if ((data[1] & 0x80) != 0)
		{
			_numFrames++;
		}
		// The group closes after maxFecFrames frames, or at 48 packets whether or not a frame
		// ended.
		if (_numFrames >= _parameters.getMaxFecFrames() || ArrayListExtensions.getCount(_mediaPackets) == _maxMediaPackets)
		{
			boolean generated = _fec.generate(_mediaPackets, _parameters.getFecRate(), _numFirstPartition, _numFirstPartition > 0, _parameters.getFecMaskType(), _fecPackets);
			// Taken from the group's last packet, even when generating failed.
			_fecRtpHeader = new byte[rtpHeaderLength];
			System.arraycopy(media, 0, _fecRtpHeader, 0, rtpHeaderLength);
			// The group is reset even on failure, so its packets are never protected later.
			_mediaPackets.clear();
			_numFrames = 0;
			return generated;
		}
		return true;
	}

	/**
	 * Gets whether generated FEC packets wait to be taken with getFecPacket.
	 */
	public boolean getFecAvailable()
	{
		return ArrayListExtensions.getCount(_fecPackets) > 0;
	}

	/**
	 * Takes the next FEC packet, wrapped in RED: the RTP header of the group's last media packet
	 * with the RED payload type, no marker and the sequence number given, a 1-byte block header
	 * with the ULPFEC payload type, and the FEC packet.
	 * @return The packet, or null when none waits.
	 */
	public FecRedPacket getFecPacket(int redPayloadType, int fecPayloadType, int sequenceNumber, int rtpHeaderLength) throws Exception
	{
		if (!getFecAvailable())
		{
			return null;
		}
		FecRawPacket fecPacket = ArrayListExtensions.getItem(_fecPackets).get(0);
		// FEC packets go out in the order they were generated.
		ArrayListExtensions.removeAt(_fecPackets, 0);

		byte[] red = new byte[rtpHeaderLength + 1 + fecPacket.getLength()];
		System.arraycopy(_fecRtpHeader, 0, red, 0, rtpHeaderLength);
		// One write clears the marker and sets the RED payload type.
		red[1] = (byte)(redPayloadType & 0x7F);
		// The caller supplies the sequence number, since FEC packets share the media's sequence
		// space.
		red[2] = (byte)(sequenceNumber >> 8);
		red[3] = (byte)sequenceNumber;
		red[rtpHeaderLength] = (byte)(fecPayloadType & 0x7F);
		System.arraycopy(fecPacket.getData(), 0, red, rtpHeaderLength + 1, fecPacket.getLength());
		return new FecRedPacket(red, red.length);
	}
}
