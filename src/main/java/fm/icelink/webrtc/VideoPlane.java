package fm.icelink.webrtc;

/**
 * One plane of video data.
 */
public class VideoPlane
{
	private byte[] _data;
	/**
	 * Gets the bytes of the plane.
	 */
	public byte[] getData()
	{
		return _data;
	}
	
	/**
	 * Creates a video plane.
	 * @param data The bytes of the plane.
	 */
	public VideoPlane(byte[] data)
	{
		// Keeps the array itself, not a copy; null is accepted.
		_data = data;
	}
}
