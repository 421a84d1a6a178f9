package fm.icelink.webrtc;

/**
 * The state of a media stream track.
 */
public enum MediaStreamTrackState
{
	/**
	 * The track is producing media.
	 */
	Live,
	/**
	 * The track has ended and produces no more media.
	 */
	Ended
}
