package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.MathAssistant;
import fm.icelink.RTPPacket;

import java.util.ArrayList;

/**
 * Generates ULPFEC packets (RFC 5109). An FEC packet is the XOR of the protected media packets'
 * header fields and of everything after their fixed 12-byte RTP header, behind a 10-byte FEC
 * header and one level-0 header whose mask is 16 bits, or 48 bits with the L bit set when it
 * must reach past 16 packets.
 */
class FecContext
{
	/**
	 * The most media packets one mask can cover.
	 */
	private static final int _maxMediaPackets = 48;

	public FecContext()
	{
	}

	/**
	 * Appends FEC packets for the media packets (whole RTP packets in sequence order, at most 48)
	 * to fecPackets. The protection factor is the number of FEC packets per media packet scaled
	 * to 255, rounded; any factor above 0 gives at least one FEC packet. With unequal protection
	 * the first numImportantPackets packets are protected by every FEC packet.
	 * @return False when there are no media packets, more than 48, or sequence numbers that are
	 * not increasing within a span of 48.
	 */
	public boolean generate(ArrayList<FecRawPacket> mediaPackets, int protectionFactor, int numImportantPackets, boolean useUnequalProtection, FecMaskType fecMaskType, ArrayList<FecRawPacket> fecPackets) throws Exception
	{
		int numMediaPackets = ArrayListExtensions.getCount(mediaPackets);
		// 48 is the reach of the longest mask.
		if (numMediaPackets == 0 || numMediaPackets > _maxMediaPackets)
		{
			return false;
		}

		/* offset of each packet from the first one's sequence number */
		int[] offsets = new int[numMediaPackets];
		int firstSequenceNumber = getSequenceNumber(ArrayListExtensions.getItem(mediaPackets).get(0));
		for (int i = 1; i < numMediaPackets; i++)
		{
			offsets[i] = RTPPacket.getSequenceNumberDelta(getSequenceNumber(ArrayListExtensions.getItem(mediaPackets).get(i)), firstSequenceNumber);
			// Offsets must strictly increase and stay below 48, so each packet gets its own mask
			// bit. Gaps are allowed: sequence numbers 100, 101, 103 give offsets 0, 1, 3.
			if (offsets[i] <= offsets[i - 1] || offsets[i] >= _maxMediaPackets)
			{
				return false;
			}
		}

		// Rounded to nearest: 6 packets at factor 85 give (510 + 128) >> 8 = 2, and 3 packets give
		// 1.
		int numFecPackets = (numMediaPackets * protectionFactor + 128) >> 8;
		if (numFecPackets == 0 && protectionFactor > 0)
		{
			numFecPackets = 1;
		}
		// More FEC packets than media packets would add nothing, and the cap keeps every row
		// non-empty.
		if (numFecPackets > numMediaPackets)
		{
			numFecPackets = numMediaPackets;
		}

		for (int i = 0; i < numFecPackets; i++)
		{
			ArrayList<Integer> row = new ArrayList<Integer>();
			for (int j = 0; j < numMediaPackets; j++)
			{
				// Important packets join every row, on top of the packets the mask picks.
				if (isProtected(fecMaskType, numMediaPackets, numFecPackets, i, j) || (useUnequalProtection && j < numImportantPackets))
				{
					row.add(j);
				}
			}
			fecPackets.add(buildFecPacket(mediaPackets, offsets, row));
		}
		return true;
	}

	/**
	 * Tells whether FEC packet fecIndex protects media packet mediaIndex. Random masks
	 * interleave: FEC packet i protects every media packet whose index leaves i when divided by
	 * the FEC count. Bursty masks grow: FEC packet i protects media packets 0 up to the end of
	 * its share, so with as many FEC packets as media packets it protects 0 to i. A single FEC
	 * packet protects every media packet with either.
	 */
	private static boolean isProtected(FecMaskType fecMaskType, int numMediaPackets, int numFecPackets, int fecIndex, int mediaIndex)
	{
		if (fecMaskType == FecMaskType.Bursty)
		{
			// A ceiling division: with 6 media and 2 FEC packets, FEC 0 covers 0 to 2 and FEC 1
			// covers 0 to 5.
			return mediaIndex < ((fecIndex + 1) * numMediaPackets + numFecPackets - 1) / numFecPackets;
		}
		// With 6 media and 2 FEC packets, FEC 0 covers 0, 2, 4 and FEC 1 covers 1, 3, 5.
		return mediaIndex % numFecPackets == fecIndex;
	}

	/**
	 * Builds one FEC packet over the media packets whose indexes are in row.
	 */
	private static FecRawPacket buildFecPacket(ArrayList<FecRawPacket> mediaPackets, int[] offsets, ArrayList<Integer> row)
	{
		int headerLength = RTPPacket.getHeaderLength();
		// Rows are never empty. A random row holds its own index and a bursty row holds packet 0,
		// since FEC packets never outnumber media packets.
		int first = row.get(0);
		int last = row.get(row.size() - 1);
		// Mask bits count from the row's first packet, which supplies the sequence number base. A
		// span of 16 or more needs the 48-bit mask.
		boolean longMask = offsets[last] - offsets[first] >= 16;
		// The level-0 header is 2 bytes of protection length plus a 2- or 6-byte mask.
		int fecHeaderLength = 10 + (longMask ? 8 : 4);

		int protectionLength = 0;
		for (int j : row)
		{
			// Protection covers the longest payload; shorter payloads XOR in as if padded with
			// zeros.
			protectionLength = MathAssistant.max(protectionLength, ArrayListExtensions.getItem(mediaPackets).get(j).getLength() - headerLength);
		}

		byte[] fec = new byte[fecHeaderLength + protectionLength];
		for (int j : row)
		{
			FecRawPacket media = ArrayListExtensions.getItem(mediaPackets).get(j);
			byte[] data = media.getData();
			int payloadLength = media.getLength() - headerLength;

			/* P, X, CC, M and PT recovery */
			fec[0] ^= data[0];
			fec[1] ^= data[1];
			/* timestamp recovery */
			for (int k = 4; k < 8; k++)
			{
				fec[k] ^= data[k];
			}
			/* length recovery */
			fec[8] ^= (byte)(payloadLength >> 8);
			fec[9] ^= (byte)payloadLength;
			/* everything after the fixed header */
			for (int k = 0; k < payloadLength; k++)
			{
				fec[fecHeaderLength + k] ^= data[headerLength + k];
			}

			int bit = offsets[j] - offsets[first];
			// The mask starts at byte 12, most significant bit first: bit 9 sets 0x40 in byte 13.
			fec[12 + bit / 8] |= (byte)(0x80 >> (bit % 8));
		}

		/* E is 0, L tells the mask length */
		fec[0] = (byte)((fec[0] & 0x3F) | (longMask ? 0x40 : 0));
		int sequenceNumberBase = getSequenceNumber(ArrayListExtensions.getItem(mediaPackets).get(first));
		fec[2] = (byte)(sequenceNumberBase >> 8);
		fec[3] = (byte)sequenceNumberBase;
		fec[10] = (byte)(protectionLength >> 8);
		fec[11] = (byte)protectionLength;
		return new FecRawPacket(fec, fec.length);
	}

	private static int getSequenceNumber(FecRawPacket packet)
	{
		return ((packet.getData()[2] & 0xFF) << 8) | (packet.getData()[3] & 0xFF);
	}
}
