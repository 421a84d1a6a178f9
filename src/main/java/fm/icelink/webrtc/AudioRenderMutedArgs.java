package fm.icelink.webrtc;

/**
 * Arguments for the audio render muted event.
 */
public class AudioRenderMutedArgs
{
	/**
	 * mute() sets this to the provider itself before the handlers run.
	 */
	private AudioRenderProvider _renderProvider;
	/**
	 * Gets the audio render provider that raised the event.
	 */
	public AudioRenderProvider getRenderProvider()
	{
		return _renderProvider;
	}
	/**
	 * Sets the audio render provider that raised the event.
	 */
	public void setRenderProvider(AudioRenderProvider value)
	{
		_renderProvider = value;
	}
}
