package fm.icelink.webrtc;

/**
 * Arguments for the audio capture unmuted event.
 */
public class AudioCaptureUnmutedArgs
{
	/**
	 * Null until set; handlers read it to tell which provider was unmuted.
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
