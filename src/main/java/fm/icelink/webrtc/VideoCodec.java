package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

/**
 * Represents the base class for a video codec: an encoder, a decoder or a packetizer, as the
 * usage given to initialize says.
 */
public abstract class VideoCodec extends Codec
{
	/**
	 * Gets the clock rate at which video is captured (90000).
	 */
	public static int getCaptureClockRate()
	{
		// The RTP clock for video is 90 kHz, so at 30 frames a second the timestamp moves 3000 a
		// frame.
		return 90000;
	}

	/**
	 * Creates a video codec.
	 */
	protected VideoCodec()
	{
		super();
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
	 * @return True if the codec was initialized by this call.
	 */
	public boolean initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate)
		throws Exception
	{
		// The base decides whether this is the first call; its result is passed on unchanged.
		return super.initializeBase(usage, conference, link, peerId, peerState, encodingName, clockRate);
	}

	/**
	 * Gets the key of the codec, the same as the key of the registration it was made from
	 * (encoding name and clock rate, e.g. "JPEG/90000"), so encoded frames cached on a buffer
	 * under one are found under the other.
	 */
	public String getKey()
	{
		// E.g. encoding name VP8 at clock rate 90000 gives "VP8/90000".
		return StringExtensions.format("{0}/{1}", getEncodingName(), IntegerExtensions.toString(getClockRate()));
	}

	/**
	 * Encodes a frame.
	 * 
	 * @param frame The frame to encode.
	 * @return The encoded frame, or null if nothing was encoded.
	 */
	public abstract byte[] encode(VideoBuffer frame)
		throws Exception;

	/**
	 * Decodes an encoded frame.
	 * 
	 * @param encodedFrame The encoded frame.
	 * @return The decoded frame, or null if nothing was decoded.
	 */
	public abstract VideoBuffer decode(byte[] encodedFrame)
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
	public abstract byte[] depacketize(RTPPacket packet)
		throws Exception;

	/**
	 * Gets whether the decoder needs a key frame to go on. The receiver sends a picture loss
	 * indication when it does. The default is false.
	 */
	public boolean decoderNeedsKeyFrame()
	{
		return false;
	}

	/**
	 * Encodes a frame with the encoding flag set, so destroyInternal waits for it. Once the codec
	 * is being destroyed nothing is encoded. A failure is logged and gives null.
	 */
	byte[] encodeInternal(VideoBuffer frame)
	{
		// The flag is raised before the destroying flag is read, so destroyInternal either sees
		// the flag and waits, or this call sees the destroying flag and stops.
		__encoding = true;
		try
		{
			if (__destroying)
			{
				return null;
			}
			return encode(frame);
		}
		catch (Exception ex)
		{
			// Callers cannot tell a failed encode from a skipped one; both give null.
			Log.error(StringExtensions.format("Could not encode video frame: {0}", getKey()), ex);
			return null;
		}
		finally
		{
			// Cleared in finally, so a return or an exception still lets destroyInternal go on.
			__encoding = false;
		}
	}

	/**
	 * Decodes a frame with the decoding flag set, so destroyInternal waits for it. Once the codec
	 * is being destroyed nothing is decoded.
	 */
	VideoBuffer decodeInternal(byte[] encodedFrame)
		throws Exception
	{
		// Raised before the destroying flag is read, for the same reason as in encodeInternal.
		__decoding = true;
		try
		{
			if (__destroying)
			{
				return null;
			}
			// Unlike encodeInternal, a decode failure is not caught and reaches the caller; only
			// the flag is reset.
			return decode(encodedFrame);
		}
		finally
		{
			__decoding = false;
		}
	}
}
