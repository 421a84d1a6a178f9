// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * A sender report (SR, packet type 200) or receiver report (RR, packet type 201) with its
 * report blocks (RFC 3550, 6.4).
 */
public class RTCPReportPacket extends RTCPPacket
{
	static final int SenderReportType = 200;
	static final int ReceiverReportType = 201;

	private boolean _isSenderReport;
	private long _ssrc;
	private long _ntpTimestamp;
	private long _rtpTimestamp;
	private long _packetCount;
	private long _octetCount;
	private RTCPReportBlock[] _reportBlocks = new RTCPReportBlock[0];

	/**
	 * Gets whether this is a sender report; otherwise it is a receiver report.
	 */
	public boolean getIsSenderReport()
	{
		return _isSenderReport;
	}
	/**
	 * Sets whether this is a sender report; otherwise it is a receiver report.
	 */
	public void setIsSenderReport(boolean value)
	{
		_isSenderReport = value;
	}

	/**
	 * Gets the source that sends the report.
	 */
	public long getSSRC()
	{
		return _ssrc;
	}
	/**
	 * Sets the source that sends the report.
	 */
	public void setSSRC(long value)
	{
		_ssrc = value;
	}

	/**
	 * Gets the 64-bit NTP timestamp of a sender report.
	 */
	public long getNtpTimestamp()
	{
		return _ntpTimestamp;
	}
	/**
	 * Sets the 64-bit NTP timestamp of a sender report.
	 */
	public void setNtpTimestamp(long value)
	{
		_ntpTimestamp = value;
	}

	/**
	 * Gets the RTP timestamp of a sender report (the same instant as the NTP timestamp).
	 */
	public long getRtpTimestamp()
	{
		return _rtpTimestamp;
	}
	/**
	 * Sets the RTP timestamp of a sender report.
	 */
	public void setRtpTimestamp(long value)
	{
		_rtpTimestamp = value;
	}

	/**
	 * Gets the sender's packet count.
	 */
	public long getPacketCount()
	{
		return _packetCount;
	}
	/**
	 * Sets the sender's packet count.
	 */
	public void setPacketCount(long value)
	{
		_packetCount = value;
	}

	/**
	 * Gets the sender's octet count.
	 */
	public long getOctetCount()
	{
		return _octetCount;
	}
	/**
	 * Sets the sender's octet count.
	 */
	public void setOctetCount(long value)
	{
		_octetCount = value;
	}

	/**
	 * Gets the report blocks.
	 */
	public RTCPReportBlock[] getReportBlocks()
	{
		return _reportBlocks;
	}
	/**
	 * Sets the report blocks.
	 */
	public void setReportBlocks(RTCPReportBlock[] value)
	{
		_reportBlocks = value;
	}

	/**
	 * Writes the report.
	 */
	@Override
	public byte[] getBytes()
	{
		int senderInfoLength = _isSenderReport ? 20 : 0;
		byte[] data = createPacket(_reportBlocks.length, _isSenderReport ? SenderReportType : ReceiverReportType, 4 + senderInfoLength + _reportBlocks.length * RTCPReportBlock.Length);
		writeUInt32(data, 4, _ssrc);
		if (_isSenderReport)
		{
			writeUInt32(data, 8, _ntpTimestamp >>> 32);
			writeUInt32(data, 12, _ntpTimestamp);
			writeUInt32(data, 16, _rtpTimestamp);
			writeUInt32(data, 20, _packetCount);
			writeUInt32(data, 24, _octetCount);
		}
		int offset = 8 + senderInfoLength;
		for (RTCPReportBlock block : _reportBlocks)
		{
			block.writeTo(data, offset);
			offset += RTCPReportBlock.Length;
		}
		return data;
	}

	static RTCPReportPacket parseBody(boolean isSenderReport, int blockCount, byte[] data, int offset, int end)
	{
		int senderInfoLength = isSenderReport ? 20 : 0;
		if (offset + 4 + senderInfoLength + blockCount * RTCPReportBlock.Length > end)
		{
			return null;
		}
		RTCPReportPacket packet = new RTCPReportPacket();
		packet.setIsSenderReport(isSenderReport);
		packet.setSSRC(readUInt32(data, offset));
		if (isSenderReport)
		{
			packet.setNtpTimestamp((readUInt32(data, offset + 4) << 32) | readUInt32(data, offset + 8));
			packet.setRtpTimestamp(readUInt32(data, offset + 12));
			packet.setPacketCount(readUInt32(data, offset + 16));
			packet.setOctetCount(readUInt32(data, offset + 20));
		}
		// Profile-specific extensions after the blocks are ignored.
		RTCPReportBlock[] blocks = new RTCPReportBlock[blockCount];
		for (int i = 0; i < blockCount; i++)
		{
			blocks[i] = RTCPReportBlock.parse(data, offset + 4 + senderInfoLength + i * RTCPReportBlock.Length);
		}
		packet.setReportBlocks(blocks);
		return packet;
	}
}
