package fm.icelink.webrtc;

/**
 * Arguments for the audio frame encoded event.
 */
public class AudioFrameEncodedArgs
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
	
	private AudioBuffer _buffer;
	/**
	 * Gets the captured audio buffer.
	 */
	public AudioBuffer getBuffer()
	{
		return _buffer;
	}
	/**
	 * Sets the captured audio buffer.
	 */
	public void setBuffer(AudioBuffer value)
	{
		_buffer = value;
	}
	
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
	
	/**
	 * The codec's key tells which encoding the frames are in, matching the key under which
	 * AudioBuffer caches them.
	 */
	private AudioCodec _codec;
	/**
	 * Gets the codec that encoded the buffer.
	 */
	public AudioCodec getCodec()
	{
		return _codec;
	}
	/**
	 * Sets the codec that encoded the buffer.
	 */
	public void setCodec(AudioCodec value)
	{
		_codec = value;
	}
	
	/**
	 * Same shape as AudioCodec.encodeInternal returns: one entry per encoded frame, which
	 * encodeInternal makes a single one.
	 */
	private byte[][] _encodedFrames;
	/**
	 * Gets the encoded frames.
	 */
	public byte[][] getEncodedFrames()
	{
		return _encodedFrames;
	}
	/**
	 * Sets the encoded frames.
	 */
	public void setEncodedFrames(byte[][] value)
	{
		_encodedFrames = value;
	}
}
