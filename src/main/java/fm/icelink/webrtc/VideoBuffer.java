package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.Dynamic;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

/**
 * Provides a buffer data structure for encoding and displaying video data.
 */
public class VideoBuffer extends Dynamic
{
	/**
	 * Create a black video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createBlack(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 0, 0, 0);
	}
	
	/**
	 * Create a blue video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createBlue(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 0, 0, 255);
	}
	
	/**
	 * Create a custom video buffer.
	 * @param width The width.
	 * @param height The height.
	 * @param red The red value (0-255).
	 * @param green The green value (0-255).
	 * @param blue The blue value (0-255).
	 */
	public static VideoBuffer createCustom(int width, int height, int red, int green, int blue) 
	{
		// Pixel count; each pixel takes three bytes in BGR order, so a 4x2 frame needs 8 * 3 = 24
		// bytes. The int product can overflow for very large width and height before the array is
		// allocated.
		int frameLen = width * height;
		int actualLen = frameLen * 3;
		byte[] buffer = new byte[actualLen];
		int bufferPos = 0;
	
		// Casting keeps only the low 8 bits, so values outside 0-255 wrap (256 becomes 0, 255
		// becomes the byte -1). Comparisons below are on these wrapped bytes.
		byte redByte = (byte)red;
		byte greenByte = (byte)green;
		byte blueByte = (byte)blue;
	
		// Try to use a fast path if the colours are the same.
		if (redByte == greenByte && redByte == blueByte)
		{
			// When all three channels are equal, the byte order inside a pixel does not matter, so
			// the whole array can be filled with one value instead of looping per pixel.
			BitAssistant.set(buffer, 0, buffer.length, redByte);
		}
		else
		{
			for (int i = 0; i < frameLen; i++)
			{
				// Blue is written first, then green, then red, to match the BGR format passed to
				// the constructor below; changing the format there requires changing this order.
				buffer[bufferPos++] = blueByte;
				buffer[bufferPos++] = greenByte;
				buffer[bufferPos++] = redByte;
			}
		}
	
		// The result is always a single plane in BGR, whatever the colour requested.
		return new VideoBuffer(width, height, new VideoPlane(buffer), VideoFormat.BGR);
	}
	
	/**
	 * Create a cyan video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createCyan(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 0, 255, 255);
	}
	
	/**
	 * Create a dark blue video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createDarkBlue(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 0, 0, 128);
	}
	
	/**
	 * Create a dark green video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createDarkGreen(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 0, 128, 0);
	}
	
	/**
	 * Create a dark red video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createDarkRed(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 128, 0, 0);
	}
	
	/**
	 * Create a gray video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createGray(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 128, 128, 128);
	}
	
	/**
	 * Create a green video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createGreen(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 0, 255, 0);
	}
	
	/**
	 * Create a magenta video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createMagenta(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 255, 0, 255);
	}
	
	/**
	 * Create an olive video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createOlive(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 128, 128, 0);
	}
	
	/**
	 * Create a purple video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createPurple(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 128, 0, 128);
	}
	
	/**
	 * Create a red video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createRed(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 255, 0, 0);
	}
	
	/**
	 * Create a teal video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createTeal(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 0, 128, 128);
	}
	
	/**
	 * Create a white video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createWhite(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 255, 255, 255);
	}
	
	/**
	 * Create a yellow video buffer.
	 * @param width The width.
	 * @param height The height.
	 */
	public static VideoBuffer createYellow(int width, int height)
	{
		return VideoBuffer.createCustom(width, height, 255, 255, 0);
	}
	
	/**
	 * Cache of encoded output per codec key, so each codec encodes a given buffer at most once.
	 */
	private HashMap<String, byte[]> __encodedData = new HashMap<String, byte[]>();
	/**
	 * Returns the cached encoding for this codec's key, or encodes and caches it. A null result
	 * from the codec is returned but not cached, so the next call will try encoding again.
	 */
	public byte[] encode(VideoCodec codec)
	{
		byte[] buffer = null;
		
		Holder<byte[]> h = new Holder<byte[]>(buffer);
		boolean gotEncoded = HashMapExtensions.tryGetValue(__encodedData, codec.getKey(), h);
		buffer = h.getValue();
		
		if (!gotEncoded)
		{
			buffer = codec.encodeInternal(this);
	
			if (buffer != null)
			{
				// Only non-null results are stored, which lets a later call retry a failed encode.
				HashMapExtensions.getItem(__encodedData).put(codec.getKey(), buffer);
			}
		}
		
		return buffer;
	}
	
	/**
	 * Maps a known format to its FourCC code. Any other format, including Custom and null, yields
	 * 0.
	 */
	public static long fourCCFromFormat(VideoFormat format)
	{
		if (Global.equals(format, VideoFormat.RGB))
		{
			return 544694642;
		}
		else if (Global.equals(format, VideoFormat.BGR))
		{
			return 1195521074;
		}
		else if (Global.equals(format, VideoFormat.NV12))
		{
			return 842094158;
		}
		else if (Global.equals(format, VideoFormat.NV21))
		{
			return 825382478;
		}
		else if (Global.equals(format, VideoFormat.I420))
		{
			return 808596553;
		}
		else if (Global.equals(format, VideoFormat.YV12))
		{
			return 842094169;
		}
		else if (Global.equals(format, VideoFormat.ARGB))
		{
			return 1111970369;
		}
		else if (Global.equals(format, VideoFormat.ABGR))
		{
			return 1380401729;
		}
		else if (Global.equals(format, VideoFormat.RGBA))
		{
			return 1094862674;
		}
		else if (Global.equals(format, VideoFormat.BGRA))
		{
			return 1095911234;
		}
	
		return 0;
	}
	
	private boolean _encoded;
	public boolean getEncoded()
	{
		return _encoded;
	}
	public void setEncoded(boolean value)
	{
		_encoded = value;
	}
	
	/**
	 * Looks up a cached encoding by codec key without encoding; returns null when nothing is
	 * cached for that key.
	 */
	byte[] getEncodedData(String key)
	{
		byte[] buffer = null;
	
		Holder<byte[]> h = new Holder<byte[]>(buffer);
		boolean success = HashMapExtensions.tryGetValue(__encodedData, key, h);
		buffer = h.getValue();
		
		if (!success)
		{
			// Forces null on a miss so the result does not depend on what the holder contains
			// after a failed lookup.
			buffer = null;
		}
		
		return buffer;
	}
	
	private VideoFormat _format;
	/**
	 * Gets the video data format.
	 */
	public VideoFormat getFormat()
	{
		return _format;
	}
	/**
	 * Sets the video data format.
	 * @param value The value.
	 */
	public void setFormat(VideoFormat value)
	{
		_format = value;
	}
	
	public long getFourCC()
	{
		return VideoBuffer.fourCCFromFormat(getFormat());
	}
	
	private int _height;
	/**
	 * Get the video height.
	 */
	public int getHeight()
	{
		return _height;
	}
	/**
	 * Set the video height.
	 * @param value The value.
	 */
	public void setHeight(int value)
	{
		_height = value;
	}
	
	private VideoPlane[] __planes;
	/**
	 * Get the first plane of video data, if it exists.
	 */
	public VideoPlane getPlane()
	{
		// Returns null rather than throwing when planes were never set or the array is empty.
		if (__planes == null || __planes.length == 0)
		{
			return null;
		}
	
		return __planes[0];
	}
	/**
	 * Sets the first plane of data.
	 * @param value The value.
	 */
	public void setPlane(VideoPlane value)
	{
		// A null value is ignored and leaves the current planes unchanged, unlike setPlanes, which
		// accepts null.
		if (value != null)
		{
			__planes = new VideoPlane[] { value };
		}
	}
	/**
	 * Get the planes of video data.
	 */
	public VideoPlane[] getPlanes()
	{
		return __planes;
	}
	/**
	 * Set the planes of video data.
	 */
	public void setPlanes(VideoPlane[] value)
	{
		__planes = value;
	}
	
	private long _presentationTimestamp;
	/**
	 * Gets the presentation timestamp.
	 */
	public long getPresentationTimestamp()
	{
		return _presentationTimestamp;
	}
	/**
	 * Sets the presentation timestamp.
	 */
	public void setPresentationTimestamp(long value)
	{
		_presentationTimestamp = value;
	}
	
	private VideoBuffer[] _previousBuffers;
	/**
	 * Gets the previous buffer, if it exists.
	 */
	public VideoBuffer getPreviousBuffer()
	{
		// Null and an empty array are both treated as having no previous buffer.
		if (getPreviousBuffers() == null || 
			getPreviousBuffers().length == 0)
		{
			return null;
		}
	
		return getPreviousBuffers()[0];
	}
	/**
	 * Sets the previous buffer.
	 * @param value The value.
	 */
	public void setPreviousBuffer(VideoBuffer value)
	{
		// Null clears the whole previous-buffers array rather than storing a one-element array
		// holding null.
		if (value == null)
		{
			setPreviousBuffers(null);
		}
		else
		{
			setPreviousBuffers(new VideoBuffer[] { value });
		}
	}
	/**
	 * Gets the previous buffers, if they exist.
	 */
	public VideoBuffer[] getPreviousBuffers()
	{
		return _previousBuffers;
	}
	/**
	 * Sets the previous buffers.
	 * @param value The value.
	 */
	public void setPreviousBuffers(VideoBuffer[] value)
	{
		_previousBuffers = value;
	}
	
	private boolean _resetKeyFrame;
	/**
	 * Gets whether to reset the key frame.
	 */
	public boolean getResetKeyFrame()
	{
		return _resetKeyFrame;
	}
	/**
	 * Sets whether to reset the key frame.
	 * @param value The value.
	 */
	public void setResetKeyFrame(boolean value)
	{
		_resetKeyFrame = value;
	}
	
	private int _rotate;
	/**
	 * Gets the amount to rotate the video by.
	 */
	public int getRotate()
	{
		return _rotate;
	}
	/**
	 * Sets the amount to rotate the video by.
	 * @param value The value.
	 */
	public void setRotate(int value)
	{
		_rotate = value;
	}
	
	private int _width;
	/**
	 * Gets the video width.
	 */
	public int getWidth()
	{
		return _width;
	}
	/**
	 * Sets the video width.
	 * @param value The value.
	 */
	public void setWidth(int value)
	{
		_width = value;
	}
	
	/**
	 * Create a new video buffer.
	 * @param width The width.
	 * @param height The height.
	 * @param planes The byte planes of the video data.
	 */
	public VideoBuffer(int width, int height, VideoPlane[] planes)
	{
		this(width, height, 0, planes, VideoFormat.Custom);
	}
	
	/**
	 * Create a new video buffer.
	 * @param width The width.
	 * @param height The height.
	 * @param plane The bytes of the video data.
	 * @param format The video data format.
	 */
	public VideoBuffer(int width, int height, VideoPlane plane, VideoFormat format)
	{
		this(width, height, 0, new VideoPlane[] { plane }, format);
	}
	
	/**
	 * Create a new video buffer.
	 * @param width The width.
	 * @param height The height.
	 * @param rotate The amount to rotate the video by.
	 * @param planes The byte planes of the video data.
	 */
	public VideoBuffer(int width, int height, int rotate, VideoPlane[] planes)
	{
		this(width, height, rotate, planes, VideoFormat.Custom);
	}
	
	/**
	 * Create a new video buffer.
	 * @param width The width.
	 * @param height The height.
	 * @param rotate The amount to rotate the video by.
	 * @param plane The bytes of the video data.
	 */
	public VideoBuffer(int width, int height, int rotate, VideoPlane plane)
	{
		this(width, height, rotate, plane, VideoFormat.Custom);
	}
	
	/**
	 * Create a new video buffer.
	 * @param width The width.
	 * @param height The height.
	 * @param planes The byte planes of the video data.
	 * @param format The video data format.
	 */
	public VideoBuffer(int width, int height, VideoPlane[] planes, VideoFormat format)
	{
		this(width, height, 0, planes, format);
	}
	
	/**
	 * Create a new video buffer.
	 * @param width The width.
	 * @param height The height.
	 * @param plane The bytes of the video data.
	 */
	public VideoBuffer(int width, int height, VideoPlane plane)
	{
		this(width, height, plane, VideoFormat.Custom);
	}
	
	/**
	 * Create a new video buffer.
	 * @param width The width.
	 * @param height The height.
	 * @param rotate The amount to rotate the video by.
	 * @param planes The byte planes of the video data.
	 * @param format The video data format.
	 */
	public VideoBuffer(int width, int height, int rotate, VideoPlane[] planes, VideoFormat format)
	{
		this.setWidth(width);
		this.setHeight(height);
		this.setRotate(rotate);
		this.setPlanes(planes);
		this.setFormat(format);
		this.setEncoded(false);
		// A timestamp of -1 is the initial value for a buffer with no presentation time set;
		// encoded starts false so raiseFrame may substitute the muted frame.
		this.setPresentationTimestamp(-1);
	}
	
	/**
	 * Create a new video buffer.
	 * @param width The width.
	 * @param height The height.
	 * @param rotate The amount to rotate the video by.
	 * @param plane The bytes of the video data.
	 * @param format The video data format.
	 */
	public VideoBuffer(int width, int height, int rotate, VideoPlane plane, VideoFormat format)
	{
		// The single plane is wrapped in a one-element array, so getPlane returns it as the first
		// plane.
		this(width, height, rotate, new VideoPlane[] { plane }, format);
	}
}
