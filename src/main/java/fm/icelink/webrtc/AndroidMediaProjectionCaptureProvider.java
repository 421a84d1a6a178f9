/*
 * Mirrors the default display into an ImageReader through a MediaProjection virtual display, and
 * turns screen images into scaled video frames at the desired frame rate. start sizes the reader
 * from the display, creates the virtual display and launches a background thread running
 * captureLoop. onImageAvailable keeps at most one pending image in latestImage, and the loop
 * converts, scales and raises it. stop clears isCapturing, waits for the loop to set
 * doneCapturing, then releases the display and closes the reader.
 */
package fm.icelink.webrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import fm.Log;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;

import java.nio.ByteBuffer;

/**
 * Captures full-screen video from an Android MediaProjection object.
 */
@SuppressLint(value={"NewApi"})
public class AndroidMediaProjectionCaptureProvider extends VideoCaptureProvider implements ImageReader.OnImageAvailableListener {

    // Used only in start: the projection creates the virtual display and the context supplies the
    // window service.
    private MediaProjection _projection;
    private Context _context;

    // Filled from the default display on each start; the density goes to the virtual display, and
    // _size sets the reader, display and frame dimensions.
    private DisplayMetrics _metrics;
    private Point _size;

    /**
     * Create a new AndroidMediaProjectionCaptureProvider object, using an Android MediaProjection object.
     * @param projection A MediaProjection object.
     */
    public AndroidMediaProjectionCaptureProvider(MediaProjection projection)
    {
        // Falls back to the context held by DefaultProviders.
        this(projection, DefaultProviders.getAndroidContext());
    }

    /**
     * Create a new AndroidMediaProjectionCaptureProvider object, using an Android MediaProjection object.
     * @param projection A MediaProjection object.
     * @param context Context.
     */
    public AndroidMediaProjectionCaptureProvider(MediaProjection projection, Context context)
    {
        _projection = projection;
        _context = context;

        _metrics = new DisplayMetrics();
        _size = new Point();
    }

    // Empty, like destroy: every resource is made in start and freed in stop.
    public void initialize(VideoCaptureInitializeArgs captureArgs) throws Exception {
    }
    public void destroy() throws Exception {
    }
    public boolean start() throws Exception {

        // The display size is read at each start, so it stays fixed for the whole run.
        WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        d.getMetrics(_metrics);
        d.getSize(_size);

        latestImage = null;
        // Clearing latestImage first lets the listener accept this run's first image. The reader
        // holds at most two images: one can wait in latestImage while another is being acquired.
        _imageReader = ImageReader.newInstance(_size.x, _size.y, PixelFormat.RGBA_8888, 2);
        // A null handler makes Android deliver callbacks on the calling thread's looper.
        _imageReader.setOnImageAvailableListener(this, null);

        _display = _projection.createVirtualDisplay(
            "screencapture",
            _size.x, _size.y, _metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            _imageReader.getSurface(),
            null, null
        );

        // doneCapturing is reset before the thread starts, so a stop issued right away still waits
        // for the loop.
        isCapturing = true;
        doneCapturing = false;

        ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() {
            public void invoke(ManagedThread thread) {
                captureLoop(thread);
            }
        });
        thread.setIsBackground(true);
        thread.start();

        // Always reports success; failures in the calls above surface as exceptions.
        return true;

    }
    public void stop() throws Exception {
        isCapturing = false;

        // Polls in 1 ms steps until captureLoop exits, so the display and reader are not released
        // while the loop may still read an image. Without a prior start, doneCapturing is still
        // true and this returns at once.
        while (!doneCapturing) {
            ManagedThread.sleep(1);
        }

        if (_display != null) {
            _display.release();
            _display = null;
        }
        if (_imageReader != null) {
            _imageReader.close();
            _imageReader = null;
        }

    }

    public String getLabel() {
        return "Full-Screen Capture";
    }
    public Object getPreviewControl() {
        return null;
    }
    public String[] getDeviceNames() {
        return new String[] { getLabel() };
    }
    public int getFrontDeviceNumber() {
        return 0;
    }
    public int getRearDeviceNumber() {
        return 0;
    }

    private volatile boolean isCapturing = false;
    private volatile boolean doneCapturing = true;
    private ImageReader _imageReader;
    private VirtualDisplay _display;
    // A single-slot hand-off from the listener to the loop: the listener sets it only when it is
    // empty, and only the loop clears it.
    private volatile Image latestImage = null;

    public void onImageAvailable(ImageReader imageReader) {
        // An image arriving while one is still pending is closed at once, which returns its buffer
        // to the reader.
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
            if (latestImage == null) {
                latestImage = image;
            }
            else {
                image.close();
            }
        }
    }

    private void captureLoop(ManagedThread thread) {
        while (isCapturing) {

            // get screen dimensions
            int screenWidth = _size.x;
            int screenHeight = _size.y;

            // start the stopwatch
            long start = System.nanoTime();

            // make sure we have a capture size
            if (screenWidth > 0 && screenHeight > 0) {

                // set up the scaling ratios
                float ratioW = (float)this.getDesiredWidth() / screenWidth;
                // The smaller ratio fits the frame inside the desired size and keeps the aspect
                // ratio. For a 720x1280 screen and 640x480 desired, the ratios are about 0.889 and
                // 0.375, giving 270x480.
                float ratioH = (float)this.getDesiredHeight() / screenHeight;
                float ratio = ratioW < ratioH ? ratioW : ratioH;
                int frameWidth = (int)(screenWidth * ratio);
                int frameHeight = (int)(screenHeight * ratio);

                // ensure size is an even number
                while (frameWidth % 2 != 0) {
                    // Odd dimensions lose one pixel, so a computed 271 becomes 270.
                    frameWidth--;
                }
                while (frameHeight % 2 != 0) {
                    frameHeight--;
                }

                try {
                    VideoBuffer frame = null;
                    // When muted, black frames at the scaled size keep the stream going without
                    // reading the screen.
                    if (this.getIsMuted()) {

                        // generate a black buffer
                        frame = VideoBuffer.createBlack(frameWidth, frameHeight);
                    }
                    else {
                        Image image = latestImage;
                        if (image != null) {
                            try {

                                // get data and row stride
                                Image.Plane[] planes = image.getPlanes();
                                // Only a single-plane image, as RGBA_8888 gives, is converted;
                                // otherwise no frame is raised, but the image is still closed.
                                if (planes != null && planes.length == 1) {
                                    Image.Plane plane = planes[0];
                                    ByteBuffer buffer = plane.getBuffer();
                                    // The row stride in pixels can exceed the screen width because
                                    // of padding; 2944 bytes with 4-byte pixels gives 736 pixels
                                    // for a 720-wide screen.
                                    int stride = plane.getRowStride() / plane.getPixelStride();
                                    // The last row may come without its padding, so only the
                                    // pixels that the buffer holds are read.
                                    int[] data = new int[stride * screenHeight];
                                    buffer.asIntBuffer().get(data, 0, MathAssistant.min(data.length, buffer.remaining() / 4));
                                    // The R, G, B, A bytes read in native (little-endian) order
                                    // give 0xAABBGGRR; setPixels wants 0xAARRGGBB.
                                    for (int i = 0; i < data.length; i++) data[i] = (data[i] & 0xFF00FF00) | ((data[i] & 0xFF) << 16) | ((data[i] >> 16) & 0xFF);

                                    // create a bitmap
                                    Bitmap screenBitmap = Bitmap.createBitmap(
                                        screenWidth, screenHeight, Bitmap.Config.ARGB_8888
                                    );
                                    // Using stride as the row step skips the padding pixels at the
                                    // end of each row.
                                    screenBitmap.setPixels(data, 0, stride, 0, 0, screenWidth, screenHeight);

                                    // scale the bitmap
                                    Bitmap frameBitmap = Bitmap.createScaledBitmap(
                                        screenBitmap, frameWidth, frameHeight, true
                                    );

                                    // write to buffer
                                    frame = AndroidImageUtility.bitmapToBuffer(frameBitmap);
                                }

                            }
                            finally {
                                // Runs even if conversion throws, and frees the slot so
                                // onImageAvailable can store the next image.
                                image.close();
                                latestImage = null;
                            }
                        }
                    }

                    // raise a frame
                    if (frame != null) {
                        raiseFrame(frame);
                    }

                }
                catch (Exception ex) {
                    Log.error("Could not raise screen image.", ex);
                }
            }

            // stop the stopwatch
            long finish = System.nanoTime();

            // sleep for desired frame duration
            try {
                // Sleeps for the rest of the frame period, never a negative time. At 30 fps the
                // period is about 33.3 ms, so 20 ms of work leaves a 13 ms sleep.
                ManagedThread.sleep(MathAssistant.max(0, (int)(1000d / this.getDesiredFrameRate() - (finish - start) / 1000000L)));
            }
            catch (Exception ex) { }

        }
        // Tells stop that the loop has ended and the display and reader may be released.
        doneCapturing = true;
    }

}
