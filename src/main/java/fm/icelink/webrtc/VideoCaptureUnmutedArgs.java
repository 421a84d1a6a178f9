package fm.icelink.webrtc;

/**
 * Arguments for the video capture unmuted event.
 */
public class VideoCaptureUnmutedArgs
{
	/**
	 * Null until the raiser of the event sets it.
	 */
	private VideoCaptureProvider _captureProvider;
	/**
	 * Gets the video capture provider that raised the event.
	 */
	public VideoCaptureProvider getCaptureProvider()
	{
		return _captureProvider;
	}
	/**
	 * Sets the video capture provider that raised the event.
	 */
	public void setCaptureProvider(VideoCaptureProvider value)
	{
		_captureProvider = value;
	}
}
