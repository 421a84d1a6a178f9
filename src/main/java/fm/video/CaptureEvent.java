package fm.video;

import android.hardware.Camera;

/**
 * Receives what an AndroidCapturer produces: each accepted camera frame, the camera parameters
 * before they are applied, and the capturer's log messages.
 */
public interface CaptureEvent {

    /**
     * The plane's array is the camera's own, so copy the data before returning to keep it.
     */
    void onBufferCaptured(Buffer buffer);

    /**
     * Called once per start() with the chosen size, frame-rate range and focus mode. Changes made
     * here are applied to the camera.
     */
    void onCameraParameters(Camera.Parameters parameters);

    /**
     * The capturer's log output, one method per severity.
     */
    void onInfoMessageLogged(String message);
    void onWarnMessageLogged(String message);
    void onErrorMessageLogged(String message);
}
