/*
 * Captures frames from an Android camera through the legacy Camera API and hands them to a
 * CaptureEvent delegate as Buffer objects. start opens the chosen device and picks the preview
 * size, frame-rate range and focus mode closest to the desired values. The preview callback drops
 * frames that arrive too soon, then passes the newest frame to a worker thread through one
 * lock-guarded slot. The worker wraps the frame in a single-plane Buffer with rotation and FourCC,
 * blanks it when muted, and raises onBufferCaptured. Set the desired values, call initialize, then
 * start; stop releases the camera, and destroy turns off rotation tracking.
 */
package fm.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AndroidCapturer 
{

	public Camera getCamera() {
		return camera;
	}
	
    /**
     * Null until start opens a device, and set back to null by stop after release.
     */
    private Camera camera;
    private static int nv12FourCCFormat = 0x3231564e;
    private static int nv21FourCCFormat = 0x3132564e;
    private static int i420FourCCFormat = 0x30323449;
    private static int yv12FourCCFormat = 0x32315659;
    /**
     * Set in start from the camera's preview format; stays 0 when the format matches none of the
     * three checked formats.
     */
    private int cameraFourCCFormat = 0;
    /**
     * Minimum milliseconds between kept frames, computed in initialize as 1000 / desired rate, so
     * 15 fps gives about 66.7 ms. A desired rate of 0 gives positive infinity, and then only the
     * first frame passes the check.
     */
    private float desiredFrameDuration = 0;
    /**
     * elapsedRealtime of the last frame that was kept; -1 lets the first frame through unchecked.
     */
    private long lastTimestamp = -1;

    private Thread thread;
    /**
     * Volatile because the worker loop reads it outside the lock while stopThread clears it from
     * another thread.
     */
    private volatile boolean threadActive = false;
    private java.lang.Object threadLock = new java.lang.Object();
    /**
     * One-slot mailbox guarded by threadLock: the preview callback stores the newest frame and the
     * worker takes it and sets it back to null. An unconsumed frame is overwritten by a newer one,
     * so the worker always gets the latest frame and may skip some.
     */
    private byte[] threadData = null;

    private AndroidPreview preview = null;
    /**
     * Rotation in degrees stamped on every buffer by the worker; setRotation stores it before the
     * front-camera mirroring step changes the display value.
     */
    private int bufferRotate = 0;
    private OrientationEventListener orientationEventListener;
    private Display defaultDisplay;

    /* Begin public properties */

    private int _deviceNumber;
    private boolean _isMuted;
    public boolean getIsMuted() {
        return _isMuted;
    }
    private boolean _isPreviewMuted;
    public boolean getIsPreviewMuted() {
        return _isPreviewMuted;
    }
    private String _label;
	
    private int _desiredDeviceNumber;
    public int getDesiredDeviceNumber() {
        return _desiredDeviceNumber;
    }

    private int _desiredWidth;
    public int getDesiredWidth() {
        return _desiredWidth;
    }

    private int _desiredHeight;
    public int getDesiredHeight() {
        return _desiredHeight;
    }

    private int _desiredFrameRate;
    public int getDesiredFrameRate() {
        return _desiredFrameRate;
    }

    public void setIsMuted(boolean value) {
        _isMuted = value;
    }
    public void setIsPreviewMuted(boolean value) {
        // Applied at once if the preview exists; the worker also reapplies this flag on every
        // captured frame.
        _isPreviewMuted = value;
        if (preview != null) {
            try {
                preview.setMuted(_isPreviewMuted);
            } catch (Exception e) {
                delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Could not mute or unmute preview. %s", e.getMessage()));
            }
        }
    }
    public void setDesiredDeviceNumber(int value) {
        _desiredDeviceNumber = value;
    }

    public void setDesiredWidth(int value) {
        _desiredWidth = value;
    }

    public void setDesiredHeight(int value) {
        _desiredHeight = value;
    }

    public void setDesiredFrameRate(int value) {
        _desiredFrameRate = value;
    }
    public int getDeviceNumber()
    {
        return _deviceNumber;
    }

    /**
     * Array index i is the camera id that Camera.open and getCameraInfo take, labelled only by
     * facing direction.
     */
    public String[] getDeviceNames() {
        // Get device count.
        int deviceCount = Camera.getNumberOfCameras();

        // Allocate device names.
        String[] retVal = new String[deviceCount];

        // Populate device names.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < deviceCount; i++) {
            // Get camera info.
            Camera.getCameraInfo(i, cameraInfo);

            // Set device name.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                retVal[i] = "Rear Camera";
            }
            else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                retVal[i] = "Front Camera";
            }
            else {
                retVal[i] = "Camera";
            }
        }

        return retVal;
    }

    public String getLabel()
    {
        return _label;
    }
	
	/**
	 * preview is created in the constructor.
	 */
	public Object getPreviewControl() {
		return preview.getControl();
	}

    /**
     * Returns 0 when no front camera exists, which cannot be told apart from camera 0 being the
     * front one.
     */
    public int getFrontDeviceNumber() {
        // Get attached cameras.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            // Return first front camera.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Same search as getFrontDeviceNumber for the first back-facing camera, with the same fallback
     * of 0.
     */
    public int getRearDeviceNumber() {
        // Get attached cameras.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            // Return first rear camera.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }

        return 0;
    }

    public AndroidCapturer(Context context, Scale previewScale, TextureView cameraView) throws Exception
    {
        if (context != null) {
            // Check that we have CAMERA permission.
            if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Thrown before any listener or preview is set up.
                throw new Exception("Video capture permission has not been granted. Please add " +
                        "android.permission.CAMERA to your application manifest.");
            }
        }

        // Attach the camera to the preview when the view is attached.
        cameraView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View view) {
            }

            @Override
            public void onViewAttachedToWindow(View view) {
                // Rebinds the open camera to the preview each time the view is attached again;
                // detaching does nothing.
                if (preview != null && camera != null) {
                    preview.setCamera(camera);
                }
            }
        });

        preview = new AndroidPreview(context.getApplicationContext(), previewScale, cameraView);

        WindowManager windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        defaultDisplay = windowManager.getDefaultDisplay();
        // Runs while camera is null and _deviceNumber is still 0, so only bufferRotate and the
        // preview rotation are set here; start forces a recompute for the real device.
        setRotation(defaultDisplay);

        // Created disabled; initialize enables it. Each sensor callback calls setRotation, which
        // returns early unless the display rotation has changed.
        orientationEventListener = new OrientationEventListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                setRotation(defaultDisplay);
            }
        };
    }

    private CaptureEvent delegate;

    /**
     * Must run before start: start logs through the delegate, and the preview callback uses
     * desiredFrameDuration, which is computed here from the desired frame rate, so set that rate
     * first.
     */
    public void initialize(CaptureEvent delegate) {
        this.delegate = delegate;

        desiredFrameDuration = 1000.0f / getDesiredFrameRate();

        // Set event listener.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        else {
            delegate.onErrorMessageLogged("Orientation event listener cannot detect orientation changes!");
        }
    }

    /**
     * Only turns off rotation tracking; the camera and worker are released by stop.
     */
    public void destroy() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    public boolean start() {
        // Verify required parameters have been set.
        int deviceNumber = getCameraDeviceNumber();
        if (deviceNumber == -1) {
            return false;
        }

        // Start thread.
        startThread();

        // Start camera.
        _deviceNumber = deviceNumber;
        camera = Camera.open(deviceNumber);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Find the preview size.
        Camera.Size selectedSize = null;
        int closestDistance = -1;

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        // Scores each size by summed absolute width and height error; ties keep the earlier size.
        // For a desired 640x480, 640x360 scores 120 and 800x600 scores 280, so 640x360 wins.
        for (Camera.Size size : sizes) {
            int xError = Math.abs(size.width - getDesiredWidth());
            int yError = Math.abs(size.height - getDesiredHeight());

            int distance = xError + yError;

            if (closestDistance == -1 || distance < closestDistance) {
                closestDistance = distance;
                selectedSize = size;
            }
        }

        // With no supported sizes the desired dimensions are used for the buffers without setting
        // a preview size.
        if (selectedSize == null) {
            selectedFrameWidth = getDesiredWidth();
            selectedFrameHeight = getDesiredHeight();
            delegate.onWarnMessageLogged(String.format(Locale.getDefault(), "Camera has no preview sizes! Guessing %dx%d, but this could be wrong...",
                    selectedFrameWidth, selectedFrameHeight));
        }
        else {
            selectedFrameWidth = selectedSize.width;
            selectedFrameHeight = selectedSize.height;
            delegate.onInfoMessageLogged(String.format(Locale.getDefault(), "Setting camera preview size - %dx%d",
                    selectedFrameWidth, selectedFrameHeight));
            parameters.setPreviewSize(selectedFrameWidth, selectedFrameHeight);
        }

        // Find the preview frame rate range.
        int[] selectedRange = null;
        closestDistance = -1;

        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();

        for (int[] range : ranges) {
            // Camera ranges are in thousandths of a frame per second, so a desired 30 becomes
            // 30000; [15000,30000] scores 15000 and [30000,30000] scores 0.
            int minXError = Math.abs(range[0] - getDesiredFrameRate() * 1000);
            int maxXError = Math.abs(range[1] - getDesiredFrameRate() * 1000);

            int distance = minXError + maxXError;

            if (closestDistance == -1 || distance < closestDistance) {
                closestDistance = distance;
                selectedRange = range;
            }
        }

        if (selectedRange != null) {
            delegate.onInfoMessageLogged(String.format(Locale.getDefault(), "Setting camera FPS range - min %d, max %d",
                    (int) (selectedRange[0] / 1000f), (int) (selectedRange[1] / 1000f)));
            parameters.setPreviewFpsRange(selectedRange[0], selectedRange[1]);
        }

        // Find the preferred focus mode.
        String selectedFocusMode = null;

        List<String> focusModes = parameters.getSupportedFocusModes();

        // Only the continuous-video mode is looked for; when it is absent the camera's default
        // focus mode is kept.
        for (String focusMode : focusModes) {
            // Look for continuous-video focus mode.
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                selectedFocusMode = focusMode;
            }
        }

        if (selectedFocusMode != null) {
            delegate.onInfoMessageLogged(String.format(Locale.getDefault(), "Setting camera focus mode - %s",
                    selectedFocusMode));
            parameters.setFocusMode(selectedFocusMode);
        }

        // The delegate can adjust the parameters here; the preview format is read after this call,
        // so the FourCC below follows any format change, and setParameters applies the result.
        delegate.onCameraParameters(parameters);

        // Map the preview format to its FourCC code.
        if (parameters.getPreviewFormat() == ImageFormat.NV21) {
            cameraFourCCFormat = nv21FourCCFormat;
        }
        else if (parameters.getPreviewFormat() == ImageFormat.YV12) {
            cameraFourCCFormat = yv12FourCCFormat;
        }
        else if (parameters.getPreviewFormat() == 16) {
            cameraFourCCFormat = nv12FourCCFormat;
        }
        else {
            cameraFourCCFormat = 0;
        }

        camera.setParameters(parameters);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Determine whether or not we need to drop this frame if currently over-encoding.
                long timestamp = SystemClock.elapsedRealtime();

                if (lastTimestamp != -1) {
                    // Compares against the last kept frame: with 66.7 ms and frames at 0, 33 and
                    // 67 ms, the one at 33 is dropped and the one at 67 is kept.
                    if (timestamp - lastTimestamp < desiredFrameDuration) {
                        return; // Drop the frame.
                    }
                }

                lastTimestamp = timestamp;

                synchronized (threadLock) {
                    // Frames are handed off only while the worker is active, so frames after
                    // stopThread are ignored.
                    if (threadActive) {
                        threadData = data;
                        threadLock.notify();
                    }
                }
            }
        });

        _label = camera.toString();

        preview.setCamera(camera);

        // Clearing lastRotation makes setRotation recompute for the opened device and apply the
        // orientation to the camera.
        lastRotation = -1;
        setRotation(defaultDisplay);

        return true;
    }

    /**
     * The preview is unbound and the callback cleared before release, so no new frames are queued
     * once the camera is gone; the worker is stopped last.
     */
    public void stop() {
        // Stop camera.
        preview.setCamera(null);

        if (camera != null) {
            camera.setPreviewCallback(null);

            // Release camera.
            camera.release();

            // Set reference to null.
            camera = null;
        }

        // Stop thread.
        stopThread();
    }

    private int lastRotation = -1;

    /**
     * Returns true only when the display rotation differs from the last one handled and the camera
     * and preview rotation were recomputed.
     */
    public boolean setRotation(Display display) {
        // Capture rotation direction.
        int rotation = display.getRotation();

        // Return if we haven't been rotated.
        if (rotation == lastRotation) {
            return false;
        }

        lastRotation = rotation;

        // Set rotation direction.
        final int degrees;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }

        Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(_deviceNumber, info);

        int glRotate;

        // Rotate frontal camera from 0 to 360.
        // Viewed in X-ray mode, frontal camera is like rear camera.
        // Rotate rear camera from 360 to 0.
        // Viewed in X-ray mode, rear camera is like frontal camera.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: sensor orientation 270 with display at 0 gives 270 for buffers, then
            // (360 - 270) % 360 = 90 for the display because the front image is mirrored.
            glRotate = (info.orientation + degrees) % 360;
            bufferRotate = glRotate;
            glRotate = (360 - glRotate) % 360;
        } else { // back-facing
            // Back camera: adding 360 keeps the result non-negative, so orientation 90 with
            // display at 180 gives (90 - 180 + 360) % 360 = 270.
            glRotate = (info.orientation - degrees + 360) % 360;
            bufferRotate = glRotate;
        }

        if (camera != null) {
            camera.setDisplayOrientation(glRotate);
        }

        if (preview != null) {
            preview.setCameraRotation(glRotate);
        }

        return true;
    }

    private int selectedFrameWidth = 0;
    private int selectedFrameHeight = 0;

    private void startThread()
    {
        threadActive = true;
        thread = new Thread() {
            @Override
            public void run() {
                // Raise the thread priority slightly.
                int tid = android.os.Process.myTid();
                int priority = android.os.Process.getThreadPriority(tid);
                // Raises the worker to the more-favourable priority unless it is already there.
                if (priority != android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE) // -1
                {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                }

                // Run thread.
                byte[] data = null;
                // Each pass raises the frame taken on the previous pass, then waits for the next;
                // the first pass has no data and goes straight to waiting.
                while (threadActive) {
                    // Raise buffer captured.
                    if (data != null) {
                        try {
                            // Create plane.
                            Plane plane = new Plane();
                            plane.setData(data);
                            plane.setLength(data.length);
                            // Stride is the frame width, while the one plane holds the whole frame
                            // with its chroma data included.
                            plane.setStride(selectedFrameWidth);

                            // Create buffer.
                            Buffer buffer = new Buffer();
                            buffer.setWidth(selectedFrameWidth);
                            buffer.setHeight(selectedFrameHeight);
                            buffer.setPlanes(new Plane[] { plane });

                            // Apply the preview mute state.
                            if (getIsPreviewMuted()) {
                                preview.setMuted(true);
                            } else {
                                preview.setMuted(false);
                            }

                            // Blank the frame (black luma, neutral chroma) when muted.
                            if (getIsMuted()) {
                                // Treats two thirds of the data as luma, as in a 4:2:0 frame:
                                // 640x480 NV21 is 460800 bytes, giving 307200 luma bytes set to 0
                                // and 153600 chroma bytes set to -128, which is 0x80 unsigned.
                                int yLength = 2 * data.length / 3;
                                int uvLength = data.length - yLength;
                                Arrays.fill(data, 0, yLength, (byte)0);
                                Arrays.fill(data, yLength, yLength + uvLength, (byte)-128);
                            }

                            // Set buffer data.
                            buffer.setRotate(bufferRotate);
                            buffer.setFourCC(cameraFourCCFormat);

                            // Errors from building or raising the buffer are logged and the loop
                            // continues with the next frame.
                            delegate.onBufferCaptured(buffer);
                        }
                        catch (Exception e) {
                            delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Could not raise frame. %s", e));
                        }
                    }

                    // Clear reference to data.
                    synchronized (threadLock) {
                        // Wait for data from preview stream.
                        if (threadData == null && threadActive) {
                            try {
                                threadLock.wait();
                            }
                            catch (Exception e) {
                            }
                        }

                        // Set reference to thread data.
                        data = threadData;
                        threadData = null;
                    }
                }
            }
        };

        thread.start();
    }

    private void stopThread()
    {
        // Clearing the flag and notifying under the lock wakes a waiting worker so it rechecks
        // threadActive and exits. The method returns without waiting for the worker, so a frame
        // already being processed can still reach the delegate.
        threadActive = false;
        synchronized (threadLock) {
            threadData = null;
            threadLock.notify();
        }
    }

    /**
     * A desired number other than -1 is returned if it is a valid camera id; -1 selects the first
     * front camera; every other case falls back to 0.
     */
    private int getCameraDeviceNumber() {
        int deviceCount = Camera.getNumberOfCameras();

        // Get attached cameras.
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();

        // Get front or rear device number.
        // This is set to 0 when not found.
        if (getDesiredDeviceNumber() != -1) {
            for (int i = 0; i < deviceCount; i++) {
                if (i == getDesiredDeviceNumber()) {
                    return i;
                }
            }
        }
        else {
            for (int i = 0; i < deviceCount; i++) {
                android.hardware.Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            }
        }

        return 0;
    }

}// end class
