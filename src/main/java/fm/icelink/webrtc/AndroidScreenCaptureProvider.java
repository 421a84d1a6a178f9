package fm.icelink.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import fm.EmptyAction;
import fm.Log;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;

/**
 * Captures video from an Android View.
 */
public class AndroidScreenCaptureProvider extends VideoCaptureProvider {

    private View _view;
    /**
     * Property: The View being captured.
     */
    public View getView() {
        return _view;
    }
    public void setView(View value) {
        _view = value;
    }

    private ImageViewVideoRenderProvider _preview;

    /**
     * Create a new AndroidScreenCaptureProvider object, using an Android view.
     * @param view An Android view.
     */
    public AndroidScreenCaptureProvider(View view)
    {
        // Uses a default image-view preview.
        this(view, new ImageViewVideoRenderProvider());
    }

    /**
     * Create a new AndroidScreenCaptureProvider object, using an Android view.
     * @param view An Android view.
     * @param context Context.
     */
    public AndroidScreenCaptureProvider(View view, Context context)
    {
        this(view, new ImageViewVideoRenderProvider(context));
    }

    /**
     * Create a new AndroidScreenCaptureProvider object, using an Android view.
     * @param view An Android view.
     * @param context Context.
     * @param previewScale Scale of the preview.
     */
    public AndroidScreenCaptureProvider(View view, Context context, LayoutScale previewScale)
    {
        this(view, new ImageViewVideoRenderProvider(context, previewScale));
    }

    /**
     * Create a new AndroidScreenCaptureProvider object, using an Android view and render provider.
     * @param view An Android view.
     * @param preview An ImageViewVideoRenderProvider object.
     */
    public AndroidScreenCaptureProvider(View view, ImageViewVideoRenderProvider preview)
    {
        _view = view;
        _preview = preview;
    }

    /**
     * The preview shares the capture's clock rate and local stream. Nothing is initialized when
     * there is no preview.
     */
    public void initialize(final VideoCaptureInitializeArgs captureArgs) throws Exception {
        if (_preview != null) {

            _preview.initialize(new VideoRenderInitializeArgs() {
                {
                    setClockRate(captureArgs.getClockRate());
                    setLocalStream(captureArgs.getLocalStream());
                }
            });

        }
    }
    public void destroy() throws Exception {
        if (_preview != null) {
            _preview.destroy();
        }
    }
    public boolean start() throws Exception {

        ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() {
            public void invoke(ManagedThread thread) {
                captureLoop(thread);
            }
        });
        thread.setIsBackground(true);
        captureThread = thread;
        thread.start();

        return true;

    }
    /**
     * Only clears the run's thread and returns without waiting; a frame in progress may still be raised.
     */
    public void stop() throws Exception {
        captureThread = null;
    }

    public String getLabel() {
        return _view.toString();
    }
    public Object getPreviewControl() {
        if (_preview != null) {
            return _preview.getControl();
        }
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

    /**
     * The thread of the current run. Volatile so a loop sees stop or a later start called from
     * another thread.
     */
    private volatile ManagedThread captureThread;
    private Bitmap blackPreviewImage;
    private Canvas blackPreviewCanvas;
    private Bitmap previewImage;
    private Canvas previewCanvas;
    private Bitmap image;
    private Canvas canvas;
    private Rect screenRect;
    private Rect frameRect;
    private Paint paint;

    private void captureLoop(ManagedThread thread) {

        while (captureThread == thread) {

            // The view is read once per pass, so a concurrent setView cannot change it partway
            // through a frame.
            final View view = _view;

            // get screen view dimensions
            int screenWidth = view.getMeasuredWidth();
            int screenHeight = view.getMeasuredHeight();

            // start the stopwatch
            long start = System.nanoTime();

            // make sure we have a capture size
            if (screenWidth > 0 && screenHeight > 0) {

                try {

                    // enable the drawing cache on the UI thread
                    DefaultProviders.runOnAndroidUIThread(true, new EmptyAction() {
                        public void invoke() {
                            view.setDrawingCacheEnabled(true);
                            view.buildDrawingCache();
                        }
                    });

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // set up the scaling ratios
                float ratioW = (float)this.getDesiredWidth() / screenWidth;
                float ratioH = (float)this.getDesiredHeight() / screenHeight;
                float ratio = ratioW < ratioH ? ratioW : ratioH;
                int frameWidth = (int)(screenWidth * ratio);
                int frameHeight = (int)(screenHeight * ratio);

                // ensure size is an even number
                while (frameWidth % 2 != 0) {
                    frameWidth--;
                }
                while (frameHeight % 2 != 0) {
                    frameHeight--;
                }

                // if the preview is muted, update the black preview image
                if (this.getIsPreviewMuted()) {
                    // The black preview is rebuilt only when the view size changes.
                    if (blackPreviewImage == null ||
                        blackPreviewImage.getWidth() != screenWidth ||
                        blackPreviewImage.getHeight() != screenHeight) {

                        // create a new black preview image
                        blackPreviewImage = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                        blackPreviewCanvas = new Canvas(blackPreviewImage);

                        // create a black background
                        blackPreviewCanvas.drawColor(Color.BLACK);

                    }
                }

                // create a bitmap for preview and render the view to it
                if (!this.getIsMuted() || !this.getIsPreviewMuted()) {
                    if (previewImage == null ||
                        previewImage.getWidth() != screenWidth ||
                        previewImage.getHeight() != screenHeight) {

                        // create a new preview image
                        previewImage = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                        previewCanvas = new Canvas(previewImage);

                    }
                    view.draw(previewCanvas);
                }

                try {
                    VideoBuffer frame = null;
                    if (this.getIsMuted()) {

                        // generate a black buffer
                        frame = VideoBuffer.createBlack(frameWidth, frameHeight);

                    }
                    else {

                        // create a bitmap, with auto-scaling if necessary
                        if (image == null ||
                            image.getWidth() != frameWidth ||
                            image.getHeight() != frameHeight) {

                            // create a new frame
                            image = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                            canvas = new Canvas(image);

                        }

                        // create the render rects
                        if (screenRect == null ||
                            screenRect.right != screenWidth ||
                            screenRect.bottom != screenHeight) {

                            screenRect = new Rect(0, 0, screenWidth, screenHeight);

                        }
                        if (frameRect == null ||
                            frameRect.right != frameWidth ||
                            frameRect.bottom != frameHeight) {

                            frameRect = new Rect(0, 0, frameWidth, frameHeight);

                        }
                        // Filtering smooths the downscale from screen size to frame size.
                        if (paint == null) {
                            paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);
                            
                        }

                        // scale the bitmap and render it
                        canvas.drawBitmap(previewImage, screenRect, frameRect, paint);

                        // generate a buffer
                        frame = AndroidImageUtility.bitmapToBuffer(image);

                    }

                    if (_preview != null) {

                        // render to the preview surface
                        _preview.render(this.getIsPreviewMuted() ? blackPreviewImage : previewImage);

                    }

                    // raise a frame
                    raiseFrame(frame);

                }
                catch (Exception ex) {
                    Log.error("Could not raise screen image.", ex);
                }
            }

            // stop the stopwatch
            long finish = System.nanoTime();

            // sleep for desired frame duration
            try {
                // Sleeps for the rest of the frame period, clamped at 0. For example, at 15 fps
                // (66.6 ms), a 20 ms pass sleeps 46 ms.
                ManagedThread.sleep(MathAssistant.max(0, (int)(1000d / this.getDesiredFrameRate() - (finish - start) / 1000000L)));
            }
            catch (Exception ex) { }

        }
    }

}
