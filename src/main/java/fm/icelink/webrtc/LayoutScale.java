package fm.icelink.webrtc;

/**
 * How a video image is scaled into the area of its view.
 */
public enum LayoutScale
{
	/**
	 * The whole image is shown at its aspect ratio; the view may have empty bars.
	 */
	Contain,
	/**
	 * The view is filled at the image's aspect ratio; the image may be cropped.
	 */
	Cover,
	/**
	 * The image is stretched to fill the view, ignoring its aspect ratio.
	 */
	Stretch
}
