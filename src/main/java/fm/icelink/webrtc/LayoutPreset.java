package fm.icelink.webrtc;

/**
 * Describes how video controls are laid out: the remote videos share the whole area in a grid,
 * and the local video is an inset in the corner of the origin.
 */
public class LayoutPreset
{
	private int _localPercent;
	private int _localMargin;

	/**
	 * Gets the size of the local inset, as a percentage of the area's width and height.
	 */
	public int getLocalPercent()
	{
		return _localPercent;
	}

	public void setLocalPercent(int value)
	{
		_localPercent = value;
	}

	/**
	 * Gets the distance in pixels from the local inset to the edges of the origin's corner.
	 */
	public int getLocalMargin()
	{
		return _localMargin;
	}

	public void setLocalMargin(int value)
	{
		_localMargin = value;
	}

	/**
	 * Gets a preset like a Facetime call: remote videos over the whole area, the local video a
	 * small inset.
	 */
	public static LayoutPreset getFacetime()
	{
		LayoutPreset preset = new LayoutPreset();
		preset.setLocalPercent(20);
		preset.setLocalMargin(10);
		return preset;
	}

	/**
	 * Copies the values of this preset to another.
	 */
	public void copyToPreset(LayoutPreset preset)
	{
		preset.setLocalPercent(getLocalPercent());
		preset.setLocalMargin(getLocalMargin());
	}

	/**
	 * Calculates the local and remote frames for an area. Remote frames fill a grid of nearly
	 * square shape (4 remotes give 2x2, 5 give 3x2), row by row from the origin.
	 */
	public Layout calculateLayout(int layoutWidth, int layoutHeight, int remoteCount, LayoutOrigin origin) throws Exception
	{
		boolean right = (origin == LayoutOrigin.TopRight || origin == LayoutOrigin.BottomRight);
		boolean bottom = (origin == LayoutOrigin.BottomLeft || origin == LayoutOrigin.BottomRight);

		// A count of 0 gives an empty array; a negative count throws.
		LayoutFrame[] remoteFrames = new LayoutFrame[remoteCount];
		if (remoteCount > 0)
		{
			// columns = ceil(sqrt(n)), rows = ceil(n / columns): 5 remotes give 3 by 2, 10 give 4
			// by 3.
			int columns = (int)Math.ceil(Math.sqrt(remoteCount));
			int rows = (remoteCount + columns - 1) / columns;
			// Integer division can leave up to columns - 1 pixels unused; 1001 wide in 3 columns
			// gives cells of 333.
			int cellWidth = layoutWidth / columns;
			int cellHeight = layoutHeight / rows;
			for (int i = 0; i < remoteCount; i++)
			{
				int x = (i % columns) * cellWidth;
				int y = (i / columns) * cellHeight;
				// Right and bottom origins mirror the cells, counting from that edge.
				remoteFrames[i] = new LayoutFrame(right ? layoutWidth - x - cellWidth : x, bottom ? layoutHeight - y - cellHeight : y, cellWidth, cellHeight);
			}
		}

		// 20 percent of 640x480 gives a 128x96 inset.
		int localWidth = layoutWidth * getLocalPercent() / 100;
		int localHeight = layoutHeight * getLocalPercent() / 100;
		int margin = getLocalMargin();

		Layout layout = new Layout();
		// Margin 10 and origin TopRight in a 640-wide area give x = 640 - 10 - 128 = 502.
		layout.setLocalFrame(new LayoutFrame(right ? layoutWidth - margin - localWidth : margin, bottom ? layoutHeight - margin - localHeight : margin, localWidth, localHeight));
		layout.setRemoteFrames(remoteFrames);
		return layout;
	}
}
