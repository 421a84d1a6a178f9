// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * An rtpmap attribute (a=rtpmap:payload type encoding name/clock rate[/encoding parameters]).
 */
public class SDPRtpMapAttribute extends SDPAttribute
{
	private int _payloadType;
	private String _encodingName;
	private int _clockRate;
	private String _encodingParameters;

	/**
	 * Creates an rtpmap attribute.
	 * @param encodingParameters The encoding parameters (audio channels), or null.
	 */
	public SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters)
	{
		super("rtpmap", null);
		_payloadType = payloadType;
		_encodingName = encodingName;
		_clockRate = clockRate;
		_encodingParameters = encodingParameters;
	}

	/**
	 * Gets the payload type.
	 */
	public int getPayloadType()
	{
		return _payloadType;
	}

	/**
	 * Gets the encoding name.
	 */
	public String getEncodingName()
	{
		return _encodingName;
	}

	/**
	 * Gets the clock rate.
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
	 * Gets the value: "payload type encoding name/clock rate[/encoding parameters]".
	 */
	@Override
	public String getValue()
	{
		String value = _payloadType + " " + _encodingName + "/" + _clockRate;
		return _encodingParameters == null ? value : value + "/" + _encodingParameters;
	}
}
