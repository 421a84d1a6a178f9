package fm.icelink.webrtc;

/**
 * Arguments for the video device number changed event.
 */
public class VideoDeviceNumberChangedArgs
{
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
	
	/**
	 * A plain int, unlike the nullable device number in VideoCaptureInitializeArgs; zero until
	 * set.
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
	
	/**
	 * Nothing here requires it to differ from the last device number.
	 */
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
