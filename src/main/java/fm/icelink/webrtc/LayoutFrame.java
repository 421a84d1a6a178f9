package fm.icelink.webrtc;

/**
 * The position and size of one video control in a layout, in pixels from the top-left corner.
 */
public class LayoutFrame
{
	private int _x;
	private int _y;
	private int _width;
	private int _height;

	/**
	 * There are no setters, so a frame never changes after construction; values are stored
	 * unchecked.
	 */
	public LayoutFrame(int x, int y, int width, int height)
	{
		_x = x;
		_y = y;
		_width = width;
		_height = height;
	}

	public int getX()
	{
		return _x;
	}

	public int getY()
	{
		return _y;
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}
}
