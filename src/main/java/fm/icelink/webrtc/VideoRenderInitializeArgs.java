package fm.icelink.webrtc;

/**
 * Options for initializing a video render provider.
 */
public class VideoRenderInitializeArgs
{
	private LocalMediaStream _localStream;
	/**
	 * Gets the local media stream.
	 */
	public LocalMediaStream getLocalStream()
	{
		return _localStream;
	}
	/**
	 * Sets the local media stream.
	 */
	public void setLocalStream(LocalMediaStream value)
	{
		_localStream = value;
	}
	
	/**
	 * Null until set, since a render may have no remote stream.
	 */
	private MediaStream _remoteStream;
	/**
	 * Gets the remote media stream that is rendered, if any.
	 */
	public MediaStream getRemoteStream()
	{
		return _remoteStream;
	}
	/**
	 * Sets the remote media stream that is rendered, if any.
	 */
	public void setRemoteStream(MediaStream value)
	{
		_remoteStream = value;
	}
	
	/**
	 * Zero until set.
	 */
	private int _clockRate;
	/**
	 * Gets the clock rate of the rendered video.
	 */
	public int getClockRate()
	{
		return _clockRate;
	}
	/**
	 * Sets the clock rate of the rendered video.
	 */
	public void setClockRate(int value)
	{
		_clockRate = value;
	}
}
