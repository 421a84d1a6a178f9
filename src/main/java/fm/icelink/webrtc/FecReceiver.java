package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DoubleAction;
import fm.MathAssistant;
import fm.icelink.RTPPacket;

import java.util.ArrayList;

/**
 * Receives RED packets (RFC 2198) that carry media or ULPFEC (RFC 5109) and hands every media
 * packet, received or rebuilt from FEC, to the callback once. The callback gets the whole RTP
 * packet and whether it was recovered.
 */
class FecReceiver
{
	/**
	 * The most media packets and the most FEC packets kept; the oldest go first.
	 */
	private static final int _maxPackets = 48;

	private DoubleAction<FecRawPacket, Boolean> _callback;
	private ArrayList<ReceivedPacket> _receivedPackets = new ArrayList<ReceivedPacket>();
	private ArrayList<MediaPacket> _mediaPackets = new ArrayList<MediaPacket>();
	private ArrayList<FecPacket> _fecPackets = new ArrayList<FecPacket>();
	private boolean _mediaPacketDropped;
	/**
	 * Only meaningful once _mediaPacketDropped is set: the newest sequence number dropped for age.
	 */
	private int _lastDroppedSequenceNumber;
	private boolean _lastPacketReceivedSoloFec;
	private int _numPackets;
	private int _numFecPackets;
	private int _numRecoveredPackets;

	/**
	 * A packet taken from a RED packet, waiting for processReceivedFec.
	 */
	private static class ReceivedPacket
	{
		public int _sequenceNumber;
		public boolean _isFec;
		public byte[] _ssrc;
		public FecRawPacket _packet;
	}

	/**
	 * A media packet that reached the callback.
	 */
	private static class MediaPacket
	{
		public int _sequenceNumber;
		public FecRawPacket _packet;
	}

	/**
	 * A parsed FEC packet with the sequence numbers it protects.
	 */
	private static class FecPacket
	{
		public int _sequenceNumber;
		public byte[] _ssrc;
		public byte[] _data;
		public int _fecHeaderLength;
		public int _protectionLength;
		public int[] _protectedSequenceNumbers;
	}

	public FecReceiver(DoubleAction<FecRawPacket, Boolean> callback)
	{
		_callback = callback;
	}

	/**
	 * Gets the number of RED packets added.
	 */
	public int getNumPackets()
	{
		return _numPackets;
	}

	/**
	 * Gets the number of RED packets added that carried FEC.
	 */
	public int getNumFecPackets()
	{
		return _numFecPackets;
	}

	/**
	 * Gets the number of media packets rebuilt from FEC.
	 */
	public int getNumRecoveredPackets()
	{
		return _numRecoveredPackets;
	}

	/**
	 * Gets whether the last RED packet added carried FEC only, no media.
	 */
	public boolean getLastPacketReceivedSoloFec()
	{
		return _lastPacketReceivedSoloFec;
	}

	/**
	 * Takes the primary block of a RED packet (the whole RTP packet in data) and queues it for
	 * processReceivedFec: FEC when its block payload type is fecPayloadType, otherwise the media
	 * packet, rebuilt with the RED packet's RTP header and the block's payload type. Redundant
	 * blocks carry no sequence number of their own and are skipped.
	 * @return False when the RED headers do not fit in the packet.
	 */
	public boolean addReceivedRedPacket(int rtpHeaderLength, int sequenceNumber, byte[] data, int length, int fecPayloadType) throws Exception
	{
		// At least one RED header byte must follow the RTP header.
		if (length <= rtpHeaderLength)
		{
			return false;
		}

		/* 4-byte headers of redundant blocks (F set), then the primary block's 1-byte header */
		int headerOffset = rtpHeaderLength;
		int redundantLength = 0;
		// F set means a 4-byte redundant header whose last 10 bits give that block's length.
		while ((data[headerOffset] & 0x80) != 0)
		{
			// The next header byte must also lie within the packet.
			if (headerOffset + 4 >= length)
			{
				return false;
			}
			redundantLength += ((data[headerOffset + 2] & 0x03) << 8) | (data[headerOffset + 3] & 0xFF);
			headerOffset += 4;
		}
		int blockPayloadType = data[headerOffset] & 0x7F;
		// The primary block follows its own header and every redundant body. With a 12-byte header
		// and one 20-byte redundant block, it starts at 12 + 4 + 1 + 20 = 37.
		int blockOffset = headerOffset + 1 + redundantLength;
		// Equal is allowed: an empty primary block.
		if (blockOffset > length)
		{
			return false;
		}
		int blockLength = length - blockOffset;

		ReceivedPacket received = new ReceivedPacket();
		received._sequenceNumber = sequenceNumber;
		received._isFec = (blockPayloadType == fecPayloadType);
		if (received._isFec)
		{
			byte[] fec = new byte[blockLength];
			System.arraycopy(data, blockOffset, fec, 0, blockLength);
			received._packet = new FecRawPacket(fec, blockLength);
			received._ssrc = new byte[4];
			// FEC does not protect the SSRC, so this packet's SSRC goes into whatever it rebuilds.
			System.arraycopy(data, 8, received._ssrc, 0, 4);
			_numFecPackets++;
		}
		else
		{
			byte[] media = new byte[rtpHeaderLength + blockLength];
			System.arraycopy(data, 0, media, 0, rtpHeaderLength);
			// The RED marker bit and the block's payload type restore the original byte 1.
			media[1] = (byte)((data[1] & 0x80) | blockPayloadType);
			System.arraycopy(data, blockOffset, media, rtpHeaderLength, blockLength);
			received._packet = new FecRawPacket(media, media.length);
		}
		_lastPacketReceivedSoloFec = received._isFec;
		_numPackets++;
		_receivedPackets.add(received);
		return true;
	}

	/**
	 * Handles the queued packets: hands new media packets to the callback, keeps FEC packets,
	 * and rebuilds every missing packet that an FEC packet lacks alone, handing it to the
	 * callback too.
	 * @return False when a queued FEC packet was malformed (it is skipped).
	 */
	public boolean processReceivedFec() throws Exception
	{
		boolean result = true;
		for (int i = 0; i < ArrayListExtensions.getCount(_receivedPackets); i++)
		{
			ReceivedPacket received = ArrayListExtensions.getItem(_receivedPackets).get(i);
			if (received._isFec)
			{
				FecPacket fecPacket = parseFecPacket(received);
				if (fecPacket == null)
				{
					result = false;
				}
				else
				{
					insertFecPacket(fecPacket);
				}
			}
			else if (insertMediaPacket(received._sequenceNumber, received._packet))
			{
				// Only packets not kept already reach the callback, so a duplicate is never handed
				// out twice.
				_callback.invoke(received._packet, false);
			}
		}
		_receivedPackets.clear();

		// Recovery runs after the whole queue is in, so FEC arriving ahead of its media still sees
		// that media.
		attemptRecovery();
		return result;
	}

	private static FecPacket parseFecPacket(ReceivedPacket received)
	{
		byte[] data = received._packet.getData();
		int length = received._packet.getLength();
		// 14 is the smallest FEC packet: 10-byte header, 2-byte protection length and 2-byte mask.
		if (length < 14)
		{
			return null;
		}
		FecPacket fecPacket = new FecPacket();
		fecPacket._sequenceNumber = received._sequenceNumber;
		fecPacket._ssrc = received._ssrc;
		fecPacket._data = data;
		// L set means a 6-byte mask.
		int maskLength = ((data[0] & 0x40) != 0) ? 6 : 2;
		fecPacket._fecHeaderLength = 12 + maskLength;
		fecPacket._protectionLength = ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
		// The protected bytes must fit in the packet.
		if (fecPacket._fecHeaderLength + fecPacket._protectionLength > length)
		{
			return null;
		}

		int sequenceNumberBase = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		ArrayList<Integer> protectedSequenceNumbers = new ArrayList<Integer>();
		for (int bit = 0; bit < maskLength * 8; bit++)
		{
			if ((data[12 + bit / 8] & (0x80 >> (bit % 8))) != 0)
			{
				// Wraps at 16 bits: base 65534 with bit 3 gives 1.
				protectedSequenceNumbers.add((sequenceNumberBase + bit) & 0xFFFF);
			}
		}
		fecPacket._protectedSequenceNumbers = new int[protectedSequenceNumbers.size()];
		for (int i = 0; i < fecPacket._protectedSequenceNumbers.length; i++)
		{
			fecPacket._protectedSequenceNumbers[i] = protectedSequenceNumbers.get(i);
		}
		return fecPacket;
	}

	/**
	 * Keeps a media packet in sequence order, dropping the oldest past 48.
	 * @return False when the packet is kept already.
	 */
	private boolean insertMediaPacket(int sequenceNumber, FecRawPacket packet)
	{
		int index = ArrayListExtensions.getCount(_mediaPackets);
		while (index > 0)
		{
			// The search starts at the newest packet, where in-order arrivals insert at once.
			// Deltas are wraparound-aware.
			int delta = RTPPacket.getSequenceNumberDelta(sequenceNumber, ArrayListExtensions.getItem(_mediaPackets).get(index - 1)._sequenceNumber);
			if (delta == 0)
			{
				return false;
			}
			if (delta > 0)
			{
				break;
			}
			index--;
		}
		MediaPacket mediaPacket = new MediaPacket();
		mediaPacket._sequenceNumber = sequenceNumber;
		mediaPacket._packet = packet;
		_mediaPackets.add(index, mediaPacket);

		while (ArrayListExtensions.getCount(_mediaPackets) > _maxPackets)
		{
			int dropped = ArrayListExtensions.getItem(_mediaPackets).get(0)._sequenceNumber;
			ArrayListExtensions.removeAt(_mediaPackets, 0);
			// Keeps the newest sequence number ever dropped, whatever order drops come in.
			if (!_mediaPacketDropped || RTPPacket.getSequenceNumberDelta(dropped, _lastDroppedSequenceNumber) > 0)
			{
				_lastDroppedSequenceNumber = dropped;
			}
			_mediaPacketDropped = true;
		}
		return true;
	}

	/**
	 * Keeps an FEC packet in sequence order, dropping the oldest past 48. A duplicate is ignored.
	 */
	private void insertFecPacket(FecPacket fecPacket)
	{
		int index = ArrayListExtensions.getCount(_fecPackets);
		while (index > 0)
		{
			int delta = RTPPacket.getSequenceNumberDelta(fecPacket._sequenceNumber, ArrayListExtensions.getItem(_fecPackets).get(index - 1)._sequenceNumber);
			if (delta == 0)
			{
				return;
			}
			if (delta > 0)
			{
				break;
			}
			index--;
		}
		_fecPackets.add(index, fecPacket);

		while (ArrayListExtensions.getCount(_fecPackets) > _maxPackets)
		{
			// FEC packets dropped for age leave no trace; their media can still be rebuilt by
			// others.
			ArrayListExtensions.removeAt(_fecPackets, 0);
		}
	}

	private MediaPacket findMediaPacket(int sequenceNumber)
	{
		for (MediaPacket mediaPacket : _mediaPackets)
		{
			if (mediaPacket._sequenceNumber == sequenceNumber)
			{
				return mediaPacket;
			}
		}
		return null;
	}

	/**
	 * Rebuilds packets until no FEC packet lacks exactly one of its packets. FEC packets that
	 * lack none are of no more use and go. A packet older than one dropped for age is not
	 * rebuilt: it may have been handed out already.
	 */
	private void attemptRecovery()
	{
		boolean recovered = true;
		while (recovered)
		{
			recovered = false;
			for (int i = 0; i < ArrayListExtensions.getCount(_fecPackets); i++)
			{
				FecPacket fecPacket = ArrayListExtensions.getItem(_fecPackets).get(i);
				int numMissing = 0;
				int missingSequenceNumber = 0;
				for (int sequenceNumber : fecPacket._protectedSequenceNumbers)
				{
					if (findMediaPacket(sequenceNumber) == null)
					{
						numMissing++;
						missingSequenceNumber = sequenceNumber;
					}
				}

				// A packet at or before the last age-dropped one is skipped. If 100 was dropped,
				// 99 and 100 look missing but may have been handed out already.
				if (numMissing == 1 && !(_mediaPacketDropped && RTPPacket.getSequenceNumberDelta(missingSequenceNumber, _lastDroppedSequenceNumber) <= 0))
				{
					FecRawPacket packet = recoverPacket(fecPacket, missingSequenceNumber);
					if (packet != null)
					{
						insertMediaPacket(missingSequenceNumber, packet);
						_numRecoveredPackets++;
						_callback.invoke(packet, true);
						// Another pass follows, since a rebuilt packet can leave another FEC
						// packet lacking only one.
						recovered = true;
						// This FEC packet is used up and is removed below.
						numMissing = 0;
					}
				}
				if (numMissing == 0)
				{
					ArrayListExtensions.removeAt(_fecPackets, i);
					// Keeps i on the element that moved into the removed slot.
					i--;
				}
			}
		}
	}

	/**
	 * XORs the FEC packet with the protected packets at hand to rebuild the missing one.
	 * @return The packet, or null when its length recovery reaches past the protected bytes.
	 */
	private FecRawPacket recoverPacket(FecPacket fecPacket, int missingSequenceNumber)
	{
		int headerLength = RTPPacket.getHeaderLength();
		byte[] fec = fecPacket._data;
		// Sized to the protection length; the length recovery trims it at the end.
		byte[] recovered = new byte[headerLength + fecPacket._protectionLength];
		recovered[0] = fec[0];
		recovered[1] = fec[1];
		System.arraycopy(fec, 4, recovered, 4, 4);
		int lengthRecovery = ((fec[8] & 0xFF) << 8) | (fec[9] & 0xFF);
		System.arraycopy(fec, fecPacket._fecHeaderLength, recovered, headerLength, fecPacket._protectionLength);

		for (int sequenceNumber : fecPacket._protectedSequenceNumbers)
		{
			if (sequenceNumber == missingSequenceNumber)
			{
				continue;
			}
			// Never null: the count just made found every other protected packet kept.
			FecRawPacket media = findMediaPacket(sequenceNumber)._packet;
			byte[] data = media.getData();
			int payloadLength = media.getLength() - headerLength;
			recovered[0] ^= data[0];
			recovered[1] ^= data[1];
			for (int k = 4; k < 8; k++)
			{
				recovered[k] ^= data[k];
			}
			lengthRecovery ^= payloadLength & 0xFFFF;
			// Only the protected bytes take part; a shorter payload counts as zero-padded.
			int xorLength = MathAssistant.min(payloadLength, fecPacket._protectionLength);
			for (int k = 0; k < xorLength; k++)
			{
				recovered[headerLength + k] ^= data[headerLength + k];
			}
		}
		// A recovered length past the protected bytes means the FEC packet and the kept packets
		// disagree.
		if (lengthRecovery > fecPacket._protectionLength)
		{
			return null;
		}

		/* version 2 in place of E and L */
		recovered[0] = (byte)(0x80 | (recovered[0] & 0x3F));
		recovered[2] = (byte)(missingSequenceNumber >> 8);
		recovered[3] = (byte)missingSequenceNumber;
		System.arraycopy(fecPacket._ssrc, 0, recovered, 8, 4);

		// Trimmed to the recovered payload length.
		byte[] data = new byte[headerLength + lengthRecovery];
		System.arraycopy(recovered, 0, data, 0, data.length);
		return new FecRawPacket(data, data.length);
	}
}
