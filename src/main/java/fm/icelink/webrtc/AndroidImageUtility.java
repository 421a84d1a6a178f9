package fm.icelink.webrtc;

import android.graphics.Bitmap;

/**
 * Converts between Android bitmaps and BGR video buffers, three bytes a pixel, as
 * VideoBuffer.createCustom makes them.
 */
public class AndroidImageUtility
{
	/**
	 * Converts a bitmap of any configuration to a BGR video buffer of the same size.
	 */
	public static VideoBuffer bitmapToBuffer(Bitmap bitmap) throws Exception
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// getPixels fills one packed ARGB int per pixel, row by row, with a stride of width.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] data = new byte[pixels.length * 3];
		for (int i = 0, p = 0; i < pixels.length; i++)
		{
			// Blue is the low byte, then green, then red; alpha is dropped. For example,
			// 0xFF336699 gives the bytes 0x99, 0x66, 0x33.
			data[p++] = (byte)pixels[i];
			data[p++] = (byte)(pixels[i] >> 8);
			data[p++] = (byte)(pixels[i] >> 16);
		}
		return new VideoBuffer(width, height, new VideoPlane(data), VideoFormat.BGR);
	}

	/**
	 * Converts a BGR video buffer to an opaque bitmap, so that a renderer can show it.
	 */
	public static Bitmap bufferToBitmap(VideoBuffer buffer) throws Exception
	{
		if (buffer.getFormat() != VideoFormat.BGR)
		{
			throw new Exception("Could not convert video buffer to bitmap. The format must be BGR.");
		}
		byte[] data = buffer.getPlane().getData();
		// Reads width * height * 3 bytes from the start of the plane's data.
		int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
		for (int i = 0, p = 0; i < pixels.length; i++, p += 3)
		{
			// The & 0xFF stops bytes above 127 from sign-extending, and alpha is forced to 0xFF so
			// every pixel is opaque.
			pixels[i] = 0xFF000000 | ((data[p + 2] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p] & 0xFF);
		}
		return Bitmap.createBitmap(pixels, buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
	}
}
