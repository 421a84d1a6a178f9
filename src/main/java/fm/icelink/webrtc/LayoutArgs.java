package fm.icelink.webrtc;

/**
 * Arguments for the layout event, raised when a layout has been calculated.
 */
public class LayoutArgs
{
	/**
	 * These are plain holders without checks; nothing ties the remote count to the length of the
	 * layout's remote frames, or the width and height to the layout.
	 */
	private Layout _layout;
	private int _layoutWidth;
	private int _layoutHeight;
	private int _remoteCount;
	private BaseLayoutManager _layoutManager;

	/**
	 * Gets the calculated layout.
	 */
	public Layout getLayout()
	{
		return _layout;
	}

	public void setLayout(Layout value)
	{
		_layout = value;
	}

	/**
	 * Gets the width of the layout area.
	 */
	public int getLayoutWidth()
	{
		return _layoutWidth;
	}

	public void setLayoutWidth(int value)
	{
		_layoutWidth = value;
	}

	/**
	 * Gets the height of the layout area.
	 */
	public int getLayoutHeight()
	{
		return _layoutHeight;
	}

	public void setLayoutHeight(int value)
	{
		_layoutHeight = value;
	}

	/**
	 * Gets the number of remote video controls laid out.
	 */
	public int getRemoteCount()
	{
		return _remoteCount;
	}

	public void setRemoteCount(int value)
	{
		_remoteCount = value;
	}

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
