package fm.icelink.webrtc;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Converts between AWT images and BGR video buffers, three bytes a pixel, as
 * VideoBuffer.createCustom makes them.
 */
public class ImageUtility
{
	/**
	 * Converts an image of any type to a BGR video buffer of the same size. A 3-byte BGR image
	 * already holds those bytes, so they are copied as they are.
	 */
	public static VideoBuffer bufferedImageToBuffer(BufferedImage image) throws Exception
	{
		int width = image.getWidth();
		int height = image.getHeight();
		if (image.getType() == BufferedImage.TYPE_3BYTE_BGR)
		{
			byte[] source = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
			// Copies just width * height * 3 bytes, so the buffer does not share the raster's
			// array.
			return new VideoBuffer(width, height, new VideoPlane(java.util.Arrays.copyOf(source, width * height * 3)), VideoFormat.BGR);
		}
		// One packed ARGB int a pixel, rows of width.
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		byte[] data = new byte[pixels.length * 3];
		for (int i = 0, p = 0; i < pixels.length; i++)
		{
			// The low byte is blue, then green, then red; alpha is dropped.
			data[p++] = (byte)pixels[i];
			data[p++] = (byte)(pixels[i] >> 8);
			data[p++] = (byte)(pixels[i] >> 16);
		}
		return new VideoBuffer(width, height, new VideoPlane(data), VideoFormat.BGR);
	}

	/**
	 * Converts a BGR video buffer to an image, so that a renderer can draw it.
	 */
	public static BufferedImage bufferToBufferedImage(VideoBuffer buffer) throws Exception
	{
		if (buffer.getFormat() != VideoFormat.BGR)
		{
			throw new Exception("Could not convert video buffer to image. The format must be BGR.");
		}
		BufferedImage image = new BufferedImage(buffer.getWidth(), buffer.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		byte[] target = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
		// Copies width * height * 3 bytes, as many as the image holds; a shorter plane throws.
		System.arraycopy(buffer.getPlane().getData(), 0, target, 0, target.length);
		return image;
	}
}
