package fm.icelink.webrtc;

/**
 * Arguments for the audio capture level event.
 */
public class AudioCaptureLevelArgs
{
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
	
	/**
	 * The setter does not clamp, so the 0 to 1 range holds only if the provider computes it that
	 * way; silence gives 0.
	 */
	private double _level;
	/**
	 * Gets the level of the captured audio, the RMS of its samples from 0 to 1.
	 */
	public double getLevel()
	{
		return _level;
	}
	/**
	 * Sets the level of the captured audio, the RMS of its samples from 0 to 1.
	 */
	public void setLevel(double value)
	{
		_level = value;
	}
}
