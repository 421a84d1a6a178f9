package fm.icelink.webrtc;

/**
 * A calculated layout: the frame of the local video control and the frames of the remote ones.
 */
public class Layout
{
	private LayoutFrame _localFrame;
	/**
	 * One entry per remote; calculateLayout stores an empty array, not null, for no remotes.
	 */
	private LayoutFrame[] _remoteFrames;

	/**
	 * Gets the frame of the local video control.
	 */
	public LayoutFrame getLocalFrame()
	{
		return _localFrame;
	}

	public void setLocalFrame(LayoutFrame value)
	{
		_localFrame = value;
	}

	/**
	 * Gets the frames of the remote video controls, one per remote.
	 */
	public LayoutFrame[] getRemoteFrames()
	{
		return _remoteFrames;
	}

	public void setRemoteFrames(LayoutFrame[] value)
	{
		_remoteFrames = value;
	}
}
