// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * A format parameters attribute (a=fmtp:format parameters).
 */
public class SDPFormatParametersAttribute extends SDPAttribute
{
	private String _format;
	private String _parameters;

	/**
	 * Creates a format parameters attribute.
	 * @param format The format (payload type) the parameters are for.
	 * @param parameters The parameters, such as "packetization-mode=1".
	 */
	public SDPFormatParametersAttribute(String format, String parameters)
	{
		super("fmtp", null);
		_format = format;
		_parameters = parameters;
	}

	/**
	 * Gets the value: "format parameters".
	 */
	@Override
	public String getValue()
	{
		return _format + " " + _parameters;
	}
}
