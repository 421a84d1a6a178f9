package fm.icelink.webrtc;

/**
 * Arguments for the video frame captured event.
 */
public class VideoFrameCapturedArgs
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
	 * Holds the caller's buffer itself, not a copy.
	 */
	private VideoBuffer _buffer;
	/**
	 * Gets the captured video buffer.
	 */
	public VideoBuffer getBuffer()
	{
		return _buffer;
	}
	/**
	 * Sets the captured video buffer.
	 */
	public void setBuffer(VideoBuffer value)
	{
		_buffer = value;
	}
	
	/**
	 * The array is stored as given, so later changes to it by the caller show through.
	 */
	private String[] _peerIds;
	/**
	 * Gets the peer IDs for whom the buffer is intended.
	 */
	public String[] getPeerIds()
	{
		return _peerIds;
	}
	/**
	 * Sets the peer IDs for whom the buffer is intended.
	 */
	public void setPeerIds(String[] value)
	{
		_peerIds = value;
	}
}
