package fm.icelink.webrtc;

/**
 * Arguments for the audio capture disconnected event.
 */
public class AudioCaptureDisconnectedArgs
{
	/**
	 * Null until the raiser calls setCaptureProvider; nothing here fills it in.
	 */
	private AudioCaptureProvider _captureProvider;
	/**
	 * Gets the audio capture provider that raised the event.
	 */
	public AudioCaptureProvider getCaptureProvider()
	{
		return _captureProvider;
	}
	/**
	 * Sets the audio capture provider that raised the event.
	 */
	public void setCaptureProvider(AudioCaptureProvider value)
	{
		_captureProvider = value;
	}
}
