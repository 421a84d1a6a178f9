package fm.icelink.webrtc;

/**
 * The corner of the layout area from which video controls are placed.
 */
public enum LayoutOrigin
{
	/**
	 * calculateLayout puts the local inset and the first remote cell in this corner.
	 */
	TopLeft,
	TopRight,
	BottomLeft,
	BottomRight
}
