package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Options for initializing a video capture provider.
 */
public class VideoCaptureInitializeArgs
{
	private LocalMediaStream _localStream;
	/**
	 * Gets the local media stream that owns the capture.
	 */
	public LocalMediaStream getLocalStream()
	{
		return _localStream;
	}
	/**
	 * Sets the local media stream that owns the capture.
	 */
	public void setLocalStream(LocalMediaStream value)
	{
		_localStream = value;
	}
	
	private boolean _audio;
	/**
	 * Gets whether audio is captured too.
	 */
	public boolean getAudio()
	{
		return _audio;
	}
	/**
	 * Sets whether audio is captured too.
	 */
	public void setAudio(boolean value)
	{
		_audio = value;
	}
	
	/**
	 * Starts as a default NullableInteger, not null; the setter can still store null.
	 */
	private NullableInteger _audioDeviceNumber = new NullableInteger();
	/**
	 * Gets the requested audio device number.
	 */
	public NullableInteger getAudioDeviceNumber()
	{
		return _audioDeviceNumber;
	}
	/**
	 * Sets the requested audio device number.
	 */
	public void setAudioDeviceNumber(NullableInteger value)
	{
		_audioDeviceNumber = value;
	}
	
	/**
	 * Starts as a default NullableInteger, not null; the setter can still store null.
	 */
	private NullableInteger _deviceNumber = new NullableInteger();
	/**
	 * Gets the requested video device number.
	 */
	public NullableInteger getDeviceNumber()
	{
		return _deviceNumber;
	}
	/**
	 * Sets the requested video device number.
	 */
	public void setDeviceNumber(NullableInteger value)
	{
		_deviceNumber = value;
	}
	
	/**
	 * Zero until set; no range is checked here.
	 */
	private int _width;
	/**
	 * Gets the requested width.
	 */
	public int getWidth()
	{
		return _width;
	}
	/**
	 * Sets the requested width.
	 */
	public void setWidth(int value)
	{
		_width = value;
	}
	
	private int _height;
	/**
	 * Gets the requested height.
	 */
	public int getHeight()
	{
		return _height;
	}
	/**
	 * Sets the requested height.
	 */
	public void setHeight(int value)
	{
		_height = value;
	}
	
	/**
	 * Zero until set; nothing here checks it against the device.
	 */
	private int _frameRate;
	/**
	 * Gets the requested frame rate.
	 */
	public int getFrameRate()
	{
		return _frameRate;
	}
	/**
	 * Sets the requested frame rate.
	 */
	public void setFrameRate(int value)
	{
		_frameRate = value;
	}
	
	/**
	 * Zero until set; captured video runs at VideoCodec.getCaptureClockRate, 90000.
	 */
	private int _clockRate;
	/**
	 * Gets the clock rate of the captured video.
	 */
	public int getClockRate()
	{
		return _clockRate;
	}
	/**
	 * Sets the clock rate of the captured video.
	 */
	public void setClockRate(int value)
	{
		_clockRate = value;
	}
}
