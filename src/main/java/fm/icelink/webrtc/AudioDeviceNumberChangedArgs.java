package fm.icelink.webrtc;

/**
 * Arguments for the audio device number changed event.
 */
public class AudioDeviceNumberChangedArgs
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
	 * Plain ints rather than NullableInteger as in AudioCaptureInitializeArgs, so both numbers are
	 * always present and start at 0.
	 */
	private int _lastDeviceNumber;
	/**
	 * Gets the device number before the change.
	 */
	public int getLastDeviceNumber()
	{
		return _lastDeviceNumber;
	}
	/**
	 * Sets the device number before the change.
	 */
	public void setLastDeviceNumber(int value)
	{
		_lastDeviceNumber = value;
	}
	
	private int _deviceNumber;
	/**
	 * Gets the device number after the change.
	 */
	public int getDeviceNumber()
	{
		return _deviceNumber;
	}
	/**
	 * Sets the device number after the change.
	 */
	public void setDeviceNumber(int value)
	{
		_deviceNumber = value;
	}
}
