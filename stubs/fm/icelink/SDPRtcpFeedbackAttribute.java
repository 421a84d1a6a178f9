// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * An RTCP feedback attribute (RFC 4585: a=rtcp-fb:payload type type [subtype]), such as
 * "nack" or "nack pli".
 */
public class SDPRtcpFeedbackAttribute extends SDPAttribute
{
	private int _payloadType;
	private String _type;
	private String _subType;

	/**
	 * Creates a feedback attribute without a subtype.
	 */
	public SDPRtcpFeedbackAttribute(int payloadType, String type)
	{
		this(payloadType, type, null);
	}

	/**
	 * Creates a feedback attribute with a subtype (null for none).
	 */
	public SDPRtcpFeedbackAttribute(int payloadType, String type, String subType)
	{
		super("rtcp-fb", null);
		_payloadType = payloadType;
		_type = type;
		_subType = subType;
	}

	/**
	 * Gets the value: "payload type type [subtype]".
	 */
	@Override
	public String getValue()
	{
		String value = _payloadType + " " + _type;
		return _subType == null ? value : value + " " + _subType;
	}
}
