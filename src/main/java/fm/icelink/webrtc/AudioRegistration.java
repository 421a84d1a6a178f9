package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.IntegerExtensions;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * An audio codec registration: the format a codec is offered with and the callback that makes
 * codec instances.
 */
class AudioRegistration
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

	private int _channels;
	/**
	 * Gets the number of channels.
	 */
	public int getChannels()
	{
		return _channels;
	}
	/**
	 * Sets the number of channels.
	 */
	public void setChannels(int value)
	{
		_channels = value;
	}

	/**
	 * Defaults to 0 until set, not -1.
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
	 * Gets the encoding parameters: for audio, the number of channels (as in "opus/48000/2").
	 */
	public String getEncodingParameters()
	{
		// For example, 2 channels give "2".
		return IntegerExtensions.toString(getChannels());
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

	private EmptyFunction<AudioCodec> _createCodecCallback;
	/**
	 * Sets the callback which creates a codec instance.
	 */
	public void setCreateCodecCallback(EmptyFunction<AudioCodec> value)
	{
		_createCodecCallback = value;
	}

	/**
	 * Gets the key of the registration: encoding name, clock rate and channels, e.g.
	 * "opus/48000/2". Codecs made from it report the same key.
	 */
	public String getKey()
	{
		// This must format exactly like AudioCodec.getKey, because buffers cache encodings under
		// codec keys and are looked up under registration keys.
		return StringExtensions.format("{0}/{1}/{2}", getEncodingName(), IntegerExtensions.toString(getClockRate()), IntegerExtensions.toString(getChannels()));
	}

	/**
	 * Creates a codec with the registered callback and initializes it for the given usage,
	 * conference, link and peer.
	 */
	public AudioCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState)
		throws Exception
	{
		// Throws a NullPointerException if no callback was ever set.
		AudioCodec codec = _createCodecCallback.invoke();
		if (codec == null)
		{
			throw new Exception(StringExtensions.format("Codec callback for {0} returned no codec.", getKey()));
		}
		// The result of initialize is ignored; a codec the callback already initialized keeps its
		// first settings.
		codec.initialize(usage, conference, link, peerId, peerState, getEncodingName(), getClockRate(), getChannels());
		return codec;
	}
}
