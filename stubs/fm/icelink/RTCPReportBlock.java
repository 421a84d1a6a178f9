// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * A report block of a sender or receiver report (RFC 3550, 6.4.1): reception statistics for
 * one source.
 */
public class RTCPReportBlock
{
	/**
	 * The length of a report block on the wire.
	 */
	static final int Length = 24;

	private long _ssrc;
	private double _percentLost;
	private int _cumulativeLost;
	private long _highestSequenceNumber;
	private long _jitter;
	private long _lastSenderReportTimestamp;
	private long _delaySinceLastSenderReport;

	/**
	 * Gets the source reported on.
	 */
	public long getSSRC()
	{
		return _ssrc;
	}
	/**
	 * Sets the source reported on.
	 */
	public void setSSRC(long value)
	{
		_ssrc = value;
	}

	/**
	 * Gets the fraction of packets lost since the last report, 0 to 1 (8 bits on the wire).
	 */
	public double getPercentLost()
	{
		return _percentLost;
	}
	/**
	 * Sets the fraction of packets lost since the last report, 0 to 1.
	 */
	public void setPercentLost(double value)
	{
		_percentLost = value;
	}

	/**
	 * Gets the cumulative number of packets lost (24 bits, signed).
	 */
	public int getCumulativeLost()
	{
		return _cumulativeLost;
	}
	/**
	 * Sets the cumulative number of packets lost.
	 */
	public void setCumulativeLost(int value)
	{
		_cumulativeLost = value;
	}

	/**
	 * Gets the extended highest sequence number received.
	 */
	public long getHighestSequenceNumber()
	{
		return _highestSequenceNumber;
	}
	/**
	 * Sets the extended highest sequence number received.
	 */
	public void setHighestSequenceNumber(long value)
	{
		_highestSequenceNumber = value;
	}

	/**
	 * Gets the interarrival jitter, in timestamp units.
	 */
	public long getJitter()
	{
		return _jitter;
	}
	/**
	 * Sets the interarrival jitter, in timestamp units.
	 */
	public void setJitter(long value)
	{
		_jitter = value;
	}

	/**
	 * Gets the last sender report timestamp (LSR: the middle 32 bits of its NTP timestamp).
	 */
	public long getLastSenderReportTimestamp()
	{
		return _lastSenderReportTimestamp;
	}
	/**
	 * Sets the last sender report timestamp (LSR).
	 */
	public void setLastSenderReportTimestamp(long value)
	{
		_lastSenderReportTimestamp = value;
	}

	/**
	 * Gets the delay since the last sender report (DLSR), in units of 1/65536 s.
	 */
	public long getDelaySinceLastSenderReport()
	{
		return _delaySinceLastSenderReport;
	}
	/**
	 * Sets the delay since the last sender report (DLSR), in units of 1/65536 s.
	 */
	public void setDelaySinceLastSenderReport(long value)
	{
		_delaySinceLastSenderReport = value;
	}

	void writeTo(byte[] data, int offset)
	{
		// The fraction lost is a fixed-point number with the point at the left edge.
		int fractionLost = (int)(_percentLost * 256);
		if (fractionLost > 255)
		{
			fractionLost = 255;
		}
		RTCPPacket.writeUInt32(data, offset, _ssrc);
		RTCPPacket.writeUInt32(data, offset + 4, ((long)fractionLost << 24) | (_cumulativeLost & 0xFFFFFF));
		RTCPPacket.writeUInt32(data, offset + 8, _highestSequenceNumber);
		RTCPPacket.writeUInt32(data, offset + 12, _jitter);
		RTCPPacket.writeUInt32(data, offset + 16, _lastSenderReportTimestamp);
		RTCPPacket.writeUInt32(data, offset + 20, _delaySinceLastSenderReport);
	}

	static RTCPReportBlock parse(byte[] data, int offset)
	{
		RTCPReportBlock block = new RTCPReportBlock();
		block.setSSRC(RTCPPacket.readUInt32(data, offset));
		block.setPercentLost((data[offset + 4] & 0xFF) / 256.0);
		// Sign-extend the 24-bit cumulative loss.
		block.setCumulativeLost(((int)RTCPPacket.readUInt32(data, offset + 4) << 8) >> 8);
		block.setHighestSequenceNumber(RTCPPacket.readUInt32(data, offset + 8));
		block.setJitter(RTCPPacket.readUInt32(data, offset + 12));
		block.setLastSenderReportTimestamp(RTCPPacket.readUInt32(data, offset + 16));
		block.setDelaySinceLastSenderReport(RTCPPacket.readUInt32(data, offset + 20));
		return block;
	}
}
