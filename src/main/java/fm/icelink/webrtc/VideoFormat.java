package fm.icelink.webrtc;

/**
 * The layout of the pixel data in a video buffer.
 */
public enum VideoFormat
{
	/**
	 * A format without a FourCC code.
	 */
	Custom,
	/**
	 * Packed red, green, blue; three bytes a pixel.
	 */
	RGB,
	/**
	 * Packed blue, green, red; three bytes a pixel.
	 */
	BGR,
	/**
	 * Planar Y, then interleaved U and V.
	 */
	NV12,
	/**
	 * Planar Y, then interleaved V and U.
	 */
	NV21,
	/**
	 * Planar Y, then U, then V.
	 */
	I420,
	/**
	 * Planar Y, then V, then U.
	 */
	YV12,
	/**
	 * Packed alpha, red, green, blue; four bytes a pixel.
	 */
	ARGB,
	/**
	 * Packed alpha, blue, green, red; four bytes a pixel.
	 */
	ABGR,
	/**
	 * Packed red, green, blue, alpha; four bytes a pixel.
	 */
	RGBA,
	/**
	 * Packed blue, green, red, alpha; four bytes a pixel.
	 */
	BGRA
}
