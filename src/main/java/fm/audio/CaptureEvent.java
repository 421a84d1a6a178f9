package fm.audio;

/**
 * Receives what an AndroidCapturer produces: each captured buffer and the capturer's log
 * messages, by level.
 */
public interface CaptureEvent {

	/**
	 * The buffer's array is reused by the next read, so copy the data before returning to keep it.
	 */
	void onBufferCaptured(Buffer buffer);

	/**
	 * Log callbacks, one per level from debug to fatal; each gets only the message text.
	 */
	void onDebugMessageLogged(String message);
	void onInfoMessageLogged(String message);
	void onWarnMessageLogged(String message);
	void onErrorMessageLogged(String message);
	void onFatalMessageLogged(String message);
}
