package fm.icelink.webrtc;

/**
 * Where local video comes from.
 */
public enum VideoSource
{
	/**
	 * A camera.
	 */
	Camera,
	/**
	 * The screen.
	 */
	Screen
}
