package fm.icelink.webrtc;

/**
 * The kind of media a track carries.
 */
public enum MediaStreamTrackKind
{
	/**
	 * An audio track.
	 */
	Audio,
	/**
	 * A video track.
	 */
	Video
}
