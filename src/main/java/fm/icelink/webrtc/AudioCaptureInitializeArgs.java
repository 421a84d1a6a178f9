package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Options for initializing an audio capture provider.
 */
public class AudioCaptureInitializeArgs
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
	
	/**
	 * False unless set, so by default only audio is captured.
	 */
	private boolean _video;
	/**
	 * Gets whether video is captured too.
	 */
	public boolean getVideo()
	{
		return _video;
	}
	/**
	 * Sets whether video is captured too.
	 */
	public void setVideo(boolean value)
	{
		_video = value;
	}
	
	/**
	 * Starts as a new NullableInteger rather than null, though the setter accepts null.
	 */
	private NullableInteger _videoDeviceNumber = new NullableInteger();
	/**
	 * Gets the requested video device number.
	 */
	public NullableInteger getVideoDeviceNumber()
	{
		return _videoDeviceNumber;
	}
	/**
	 * Sets the requested video device number.
	 */
	public void setVideoDeviceNumber(NullableInteger value)
	{
		_videoDeviceNumber = value;
	}
	
	/**
	 * The width, height and frame rate stay 0 until set; nothing here checks their range.
	 */
	private int _videoWidth;
	/**
	 * Gets the requested video width.
	 */
	public int getVideoWidth()
	{
		return _videoWidth;
	}
	/**
	 * Sets the requested video width.
	 */
	public void setVideoWidth(int value)
	{
		_videoWidth = value;
	}
	
	private int _videoHeight;
	/**
	 * Gets the requested video height.
	 */
	public int getVideoHeight()
	{
		return _videoHeight;
	}
	/**
	 * Sets the requested video height.
	 */
	public void setVideoHeight(int value)
	{
		_videoHeight = value;
	}
	
	private int _videoFrameRate;
	/**
	 * Gets the requested video frame rate.
	 */
	public int getVideoFrameRate()
	{
		return _videoFrameRate;
	}
	/**
	 * Sets the requested video frame rate.
	 */
	public void setVideoFrameRate(int value)
	{
		_videoFrameRate = value;
	}
	
	/**
	 * Like the video device number, this starts as a new NullableInteger rather than null.
	 */
	private NullableInteger _deviceNumber = new NullableInteger();
	/**
	 * Gets the requested audio device number.
	 */
	public NullableInteger getDeviceNumber()
	{
		return _deviceNumber;
	}
	/**
	 * Sets the requested audio device number.
	 */
	public void setDeviceNumber(NullableInteger value)
	{
		_deviceNumber = value;
	}
	
	/**
	 * The clock rate and channel count stay 0 until set and are not checked against AudioCodec's
	 * capture constants.
	 */
	private int _clockRate;
	/**
	 * Gets the clock rate to capture at.
	 */
	public int getClockRate()
	{
		return _clockRate;
	}
	/**
	 * Sets the clock rate to capture at.
	 */
	public void setClockRate(int value)
	{
		_clockRate = value;
	}
	
	private int _channels;
	/**
	 * Gets the channel count to capture.
	 */
	public int getChannels()
	{
		return _channels;
	}
	/**
	 * Sets the channel count to capture.
	 */
	public void setChannels(int value)
	{
		_channels = value;
	}
}
