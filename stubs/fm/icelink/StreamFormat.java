// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import fm.Global;

/**
 * A media format of a stream: an RTP payload type mapped to an encoding.
 */
public class StreamFormat
{
	private int _payloadType;
	private String _encodingName;
	private int _clockRate;
	private String _encodingParameters;

	/**
	 * Creates a format.
	 * @param payloadType The RTP payload type.
	 * @param encodingName The encoding name, such as "VP8".
	 * @param clockRate The RTP clock rate.
	 * @param encodingParameters The encoding parameters (audio channels), or null.
	 */
	public StreamFormat(int payloadType, String encodingName, int clockRate, String encodingParameters)
	{
		_payloadType = payloadType;
		_encodingName = encodingName;
		_clockRate = clockRate;
		_encodingParameters = encodingParameters;
	}

	/**
	 * Gets the RTP payload type.
	 */
	public int getPayloadType()
	{
		return _payloadType;
	}
	/**
	 * Sets the RTP payload type.
	 */
	public void setPayloadType(int value)
	{
		_payloadType = value;
	}

	/**
	 * Gets the encoding name.
	 */
	public String getEncodingName()
	{
		return _encodingName;
	}

	/**
	 * Gets the RTP clock rate.
	 */
	public int getClockRate()
	{
		return _clockRate;
	}

	/**
	 * Gets the encoding parameters, or null.
	 */
	public String getEncodingParameters()
	{
		return _encodingParameters;
	}

	/**
	 * Checks whether another format names the same encoding (ignoring case), clock rate and
	 * parameters; the payload type may differ.
	 */
	public boolean isEquivalent(StreamFormat other)
	{
		return other != null
			&& _encodingName != null && _encodingName.equalsIgnoreCase(other.getEncodingName())
			&& _clockRate == other.getClockRate()
			&& Global.equals(_encodingParameters, other.getEncodingParameters());
	}
}
