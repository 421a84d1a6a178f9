package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

/**
 * Represents the base class for an audio codec: an encoder, a decoder or a packetizer, as the
 * usage given to initialize says. Unencoded audio is 16-bit little-endian PCM.
 */
public abstract class AudioCodec extends Codec
{
	/**
	 * Gets the clock rate at which audio is captured (48000).
	 */
	public static int getCaptureClockRate()
	{
		// At 48000 Hz, 2 channels and 16 bits, capture is 192000 bytes a second, so a 20 ms frame
		// is 3840 bytes.
		return 48000;
	}

	/**
	 * Gets the number of channels in which audio is captured (2).
	 */
	public static int getCaptureChannels()
	{
		return 2;
	}

	/**
	 * Creates an audio codec.
	 */
	protected AudioCodec()
	{
		super();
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
	 * Volatile, so a write on one thread is seen by reads on other threads without a lock.
	 */
	private volatile boolean _resetTimestamp;
	/**
	 * Gets whether the packetizer should reset its timestamp with the next packet (set while
	 * the first chunk of a frame that follows a capture restart is packetized).
	 */
	public boolean getResetTimestamp()
	{
		return _resetTimestamp;
	}
	/**
	 * Sets whether the packetizer should reset its timestamp with the next packet.
	 */
	public void setResetTimestamp(boolean value)
	{
		_resetTimestamp = value;
	}

	/**
	 * Initializes the codec. A codec is initialized once; later calls return false.
	 * 
	 * @param usage What the codec is used for.
	 * @param conference The conference which owns the codec.
	 * @param link The link which owns the codec.
	 * @param peerId The peer ID.
	 * @param peerState The peer state.
	 * @param encodingName The encoding name.
	 * @param clockRate The encoding clock rate.
	 * @param channels The number of channels.
	 * @return True if the codec was initialized by this call.
	 */
	public boolean initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate, int channels)
		throws Exception
	{
		// Channels are set only on the first successful initialize; a repeat call with other
		// channels leaves the old value in place.
		if (super.initializeBase(usage, conference, link, peerId, peerState, encodingName, clockRate))
		{
			_channels = channels;
			return true;
		}
		return false;
	}

	/**
	 * Gets the key of the codec, the same as the key of the registration it was made from
	 * (encoding name, clock rate and channels, e.g. "opus/48000/2"), so encoded frames cached on
	 * a buffer under one are found under the other.
	 */
	public String getKey()
	{
		// This must format exactly like AudioRegistration.getKey, or a buffer's cached encoding
		// looked up by registration key will not be found.
		return StringExtensions.format("{0}/{1}/{2}", getEncodingName(), IntegerExtensions.toString(getClockRate()), IntegerExtensions.toString(getChannels()));
	}

	/**
	 * Encodes a frame.
	 * 
	 * @param frame The frame to encode.
	 * @return The encoded frame, or null if nothing was encoded.
	 */
	public abstract byte[] encode(AudioBuffer frame)
		throws Exception;

	/**
	 * Decodes an encoded frame.
	 * 
	 * @param encodedFrame The encoded frame.
	 * @return The decoded frame, or null if nothing was decoded.
	 */
	public abstract AudioBuffer decode(byte[] encodedFrame)
		throws Exception;

	/**
	 * Packetizes an encoded frame into RTP packets.
	 * 
	 * @param encodedFrame The encoded frame.
	 * @return The RTP packets, or null if there is nothing to send.
	 */
	public abstract RTPPacket[] packetize(byte[] encodedFrame)
		throws Exception;

	/**
	 * Depacketizes an RTP packet.
	 * 
	 * @param packet The RTP packet.
	 * @return The encoded frame once a packet completes one, otherwise null.
	 */
	public abstract byte[] depacketize(RTPPacket packet);

	/**
	 * Encodes a frame with the encoding flag set, so destroyInternal waits for it. Once the codec
	 * is being destroyed nothing is encoded. A failure is logged and gives null.
	 */
	byte[][] encodeInternal(AudioBuffer frame)
	{
		// The flag is raised before the destroying flag is read, so destroyInternal either sees
		// the flag and waits, or this call sees the destroying flag and stops.
		__encoding = true;
		// The finally block clears the flag on every exit, including the early return when
		// destroying and a thrown exception.
		try
		{
			if (__destroying)
			{
				return null;
			}
			byte[] encodedFrame = encode(frame);
			if (encodedFrame == null)
			{
				return null;
			}
			// The single encoded frame is wrapped in an array of one, the shape AudioBuffer
			// caches.
			return new byte[][] { encodedFrame };
		}
		catch (Exception ex)
		{
			// The failure is logged and turned into null, which AudioBuffer.encode does not cache,
			// so the next call retries.
			Log.error(StringExtensions.format("Could not encode audio frame: {0}", getKey()), ex);
			return null;
		}
		finally
		{
			__encoding = false;
		}
	}

	/**
	 * Decodes a frame with the decoding flag set, so destroyInternal waits for it. Once the codec
	 * is being destroyed nothing is decoded. A failure is logged and gives null.
	 */
	AudioBuffer decodeInternal(byte[] encodedFrame)
	{
		// Raised before the destroying flag is read, for the same reason as in encodeInternal.
		__decoding = true;
		try
		{
			if (__destroying)
			{
				return null;
			}
			// A null from decode is passed on unchanged.
			return decode(encodedFrame);
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not decode audio frame: {0}", getKey()), ex);
			return null;
		}
		finally
		{
			__decoding = false;
		}
	}
}
