package fm.icelink.webrtc;

/**
 * Arguments for the video render muted event.
 */
public class VideoRenderMutedArgs
{
	/**
	 * Null until whoever raises the event sets it.
	 */
	private VideoRenderProvider _renderProvider;
	/**
	 * Gets the video render provider that raised the event.
	 */
	public VideoRenderProvider getRenderProvider()
	{
		return _renderProvider;
	}
	/**
	 * Sets the video render provider that raised the event.
	 */
	public void setRenderProvider(VideoRenderProvider value)
	{
		_renderProvider = value;
	}
}
