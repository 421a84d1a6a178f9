package fm.icelink.webrtc;

/**
 * Arguments for the layout complete event, raised after a layout has been applied.
 */
public class LayoutCompleteArgs
{
	/**
	 * Null until setLayoutManager is called.
	 */
	private BaseLayoutManager _layoutManager;

	/**
	 * Gets the layout manager that raised the event.
	 */
	public BaseLayoutManager getLayoutManager()
	{
		return _layoutManager;
	}

	public void setLayoutManager(BaseLayoutManager value)
	{
		_layoutManager = value;
	}
}
