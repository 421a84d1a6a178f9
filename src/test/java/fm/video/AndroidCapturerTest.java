/*
 * Runs the Android camera capturer against Robolectric shadow cameras. Checks device naming and
 * selection, the preview size and frame rate chosen, that the preview waits for the view's surface
 * texture, and the buffers built from preview callbacks. Also checks that early frames are
 * dropped, that muted frames are blanked, and that stop releases the camera.
 */
package fm.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AndroidCapturerTest {

    @Test
    public void capturesCameraFrames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera 1's orientation of 270 comes back below as the buffer's rotation.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

        TextureView view = new TextureView(app);
        AndroidCapturer capturer = new AndroidCapturer(app, Scale.Contain, view);
        // Names follow the camera ids, so the rear camera is number 0 and the front camera number
        // 1.
        assertArrayEquals(new String[] { "Rear Camera", "Front Camera" }, capturer.getDeviceNames());
        assertEquals(1, capturer.getFrontDeviceNumber());
        assertEquals(0, capturer.getRearDeviceNumber());

        // The camera offers 320x240 and 640x480, and 15-15 and 10-30 fps.
        final LinkedBlockingQueue<Buffer> buffers = new LinkedBlockingQueue<Buffer>();
        capturer.setDesiredDeviceNumber(-1);
        capturer.setDesiredWidth(600);
        capturer.setDesiredHeight(400);
        capturer.setDesiredFrameRate(15);
        capturer.initialize(new CaptureEvent() {
            public void onBufferCaptured(Buffer buffer) { buffers.add(buffer); }
            public void onCameraParameters(Camera.Parameters parameters) { }
            public void onInfoMessageLogged(String message) { }
            public void onWarnMessageLogged(String message) { }
            public void onErrorMessageLogged(String message) { }
        });
        assertTrue(capturer.start());
        // With device number -1, the capturer opened camera 1, the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters parameters = capturer.getCamera().getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        // For a desired 600x400, the capturer chose 640x480 of the two sizes on offer.
        assertEquals(480, parameters.getPreviewSize().height);
        int[] range = new int[2];
        parameters.getPreviewFpsRange(range);
        // The range is given in thousandths of a frame per second, so 15 fps becomes a fixed 15000
        // to 15000 rather than the wider range.
        assertArrayEquals(new int[] { 15000, 15000 }, range);

        // The preview starts once the view has its surface texture.
        ShadowCamera camera = shadowOf(capturer.getCamera());
        assertFalse(camera.isPreviewing());
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        assertTrue(camera.isPreviewing());

        // 460800 bytes: 640 × 480, plus half that again.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte)0x55);
        camera.invokePreviewCallback(frame);
        Buffer buffer = buffers.poll(5, TimeUnit.SECONDS);
        // The buffer holds the callback's own array, not a copy.
        assertSame(frame, buffer.getPlanes()[0].getData());
        assertEquals(640, buffer.getWidth());
        assertEquals(480, buffer.getHeight());
        assertEquals(270, buffer.getRotate());
        assertEquals(0x3132564e, buffer.getFourCC());

        // At 15 fps a frame 40 ms after the last one is dropped, one 70 ms after is kept, blanked
        // while muted.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        camera.invokePreviewCallback(frame.clone());
        // At 15 fps frames are about 66.7 ms apart, so a frame 40 ms after the last one is dropped
        // and the poll times out empty.
        assertNull(buffers.poll(200, TimeUnit.MILLISECONDS));
        capturer.setIsMuted(true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        camera.invokePreviewCallback(frame);
        byte[] blank = new byte[frame.length];
        // Muted output is expected to have its first 640 × 480 bytes zero and the rest 0x80.
        Arrays.fill(blank, 640 * 480, blank.length, (byte)0x80);
        assertArrayEquals(blank, buffers.poll(5, TimeUnit.SECONDS).getPlanes()[0].getData());

        capturer.stop();
        assertFalse(camera.isPreviewing());
        assertTrue(camera.isReleased());
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
