package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.IntegerExtensions;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * A video codec registration: the format a codec is offered with and the callback that makes
 * codec instances.
 */
class VideoRegistration
{
	private String _encodingName;
	/**
	 * Gets the encoding name.
	 */
	public String getEncodingName()
	{
		return _encodingName;
	}
	/**
	 * Sets the encoding name.
	 */
	public void setEncodingName(String value)
	{
		_encodingName = value;
	}

	private int _clockRate;
	/**
	 * Gets the clock rate.
	 */
	public int getClockRate()
	{
		return _clockRate;
	}
	/**
	 * Sets the clock rate.
	 */
	public void setClockRate(int value)
	{
		_clockRate = value;
	}

	/**
	 * Zero until set, which is a static type, not the -1 that marks a dynamic one.
	 */
	private int _staticPayloadType;
	/**
	 * Gets the static payload type, or -1 if the format takes a dynamic one.
	 */
	public int getStaticPayloadType()
	{
		return _staticPayloadType;
	}
	/**
	 * Sets the static payload type.
	 */
	public void setStaticPayloadType(int value)
	{
		_staticPayloadType = value;
	}

	/**
	 * Gets the encoding parameters. Video formats carry none, so this is null.
	 */
	public String getEncodingParameters()
	{
		return null;
	}

	private boolean _preferred;
	/**
	 * Gets whether the format is preferred in the offer/answer.
	 */
	public boolean getPreferred()
	{
		return _preferred;
	}
	/**
	 * Sets whether the format is preferred in the offer/answer.
	 */
	public void setPreferred(boolean value)
	{
		_preferred = value;
	}

	/**
	 * Must be set before createCodec, which invokes it without a null check.
	 */
	private EmptyFunction<VideoCodec> _createCodecCallback;
	/**
	 * Sets the callback which creates a codec instance.
	 */
	public void setCreateCodecCallback(EmptyFunction<VideoCodec> value)
	{
		_createCodecCallback = value;
	}

	/**
	 * Gets the key of the registration: encoding name and clock rate, e.g. "JPEG/90000". Codecs
	 * made from it report the same key.
	 */
	public String getKey()
	{
		// E.g. encoding name JPEG at clock rate 90000 gives "JPEG/90000".
		return StringExtensions.format("{0}/{1}", getEncodingName(), IntegerExtensions.toString(getClockRate()));
	}

	/**
	 * Creates a codec with the registered callback and initializes it for the given usage,
	 * conference, link and peer.
	 */
	public VideoCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState)
		throws Exception
	{
		VideoCodec codec = _createCodecCallback.invoke();
		if (codec == null)
		{
			// A null codec fails here, naming the registration, rather than later far from the
			// callback.
			throw new Exception(StringExtensions.format("Codec callback for {0} returned no codec.", getKey()));
		}
		// The codec gets this registration's name and rate, so its key equals the registration's
		// key.
		codec.initialize(usage, conference, link, peerId, peerState, getEncodingName(), getClockRate());
		return codec;
	}
}
