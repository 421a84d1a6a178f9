package fm.icelink.webrtc;

import fm.NullableInteger;
import fm.SingleAction;

/**
 * Options for starting a local media stream.
 */
public class LocalStartArgs
{
	/**
	 * Audio and video both start false and must be set to be started.
	 */
	private boolean _audio;
	/**
	 * Gets whether audio is started.
	 */
	public boolean getAudio()
	{
		return _audio;
	}
	/**
	 * Sets whether audio is started.
	 */
	public void setAudio(boolean value)
	{
		_audio = value;
	}
	
	/**
	 * Starts as a new NullableInteger rather than null, so the getter returns null only after null
	 * is set.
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
	
	private boolean _video;
	/**
	 * Gets whether video is started.
	 */
	public boolean getVideo()
	{
		return _video;
	}
	/**
	 * Sets whether video is started.
	 */
	public void setVideo(boolean value)
	{
		_video = value;
	}
	
	/**
	 * Starts as a new NullableInteger rather than null, like the audio device number.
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
	 * Width, height and frame rate start at 0, and no setter checks its value.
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
	 * Both callbacks start null; this class never invokes them itself.
	 */
	private SingleAction<LocalStartSuccessArgs> _onSuccess;
	/**
	 * Gets the callback raised when the start succeeds.
	 */
	public SingleAction<LocalStartSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}
	/**
	 * Sets the callback raised when the start succeeds.
	 */
	public void setOnSuccess(SingleAction<LocalStartSuccessArgs> value)
	{
		_onSuccess = value;
	}
	
	private SingleAction<LocalStartFailureArgs> _onFailure;
	/**
	 * Gets the callback raised when the start fails.
	 */
	public SingleAction<LocalStartFailureArgs> getOnFailure()
	{
		return _onFailure;
	}
	/**
	 * Sets the callback raised when the start fails.
	 */
	public void setOnFailure(SingleAction<LocalStartFailureArgs> value)
	{
		_onFailure = value;
	}
}
