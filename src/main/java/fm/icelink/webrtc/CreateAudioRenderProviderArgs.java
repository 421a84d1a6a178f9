package fm.icelink.webrtc;

/**
 * Arguments for creating an audio render provider for a remote peer.
 */
public class CreateAudioRenderProviderArgs
{
	/**
	 * This is filled from the link-init event in AudioStream.onStreamLinkInit before the factory
	 * runs.
	 */
	private String _peerId;
	/**
	 * Gets the ID of the remote peer.
	 */
	public String getPeerId()
	{
		return _peerId;
	}
	/**
	 * Sets the ID of the remote peer.
	 */
	public void setPeerId(String value)
	{
		_peerId = value;
	}
	
	/**
	 * The value is opaque here and passed through to the factory unchanged.
	 */
	private Object _peerState;
	/**
	 * Gets the state of the remote peer.
	 */
	public Object getPeerState()
	{
		return _peerState;
	}
	/**
	 * Sets the state of the remote peer.
	 */
	public void setPeerState(Object value)
	{
		_peerState = value;
	}
}
