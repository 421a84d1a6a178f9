package fm.video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

/**
 * Shows a camera's preview on a TextureView. The camera gets the view's surface texture as soon as
 * both exist, so setCamera may run before the view has one. View changes are posted to the view's
 * thread, because the capturer calls in from its own threads.
 */
public class AndroidPreview {

    private TextureView _view;
    private Scale _scale;
    private Camera _camera;
    private boolean _previewing;
    private boolean _muted;
    private int _rotation;
    private int _frameWidth;
    private int _frameHeight;

    public AndroidPreview(Context context, Scale scale, TextureView view) {
        _scale = scale;
        _view = view;
        _view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // A texture that was missing when setCamera ran arrives here and starts the
                // preview.
                startPreview(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // The frame size is the same, but the view size the scale works from has changed.
                applyScale();
            }

            // The texture goes away with the view, so the camera must stop drawing into it.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                stopPreview();
                // True lets the view release the texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Returns the TextureView.
     */
    public Object getControl() {
        return _view;
    }

    /**
     * Stops the preview of the previous camera, if another, and starts this one's on the view's
     * surface texture, or once the texture is available. Null only stops the preview.
     */
    public synchronized void setCamera(Camera camera) {
        // Only a different camera stops the old preview; the same camera again just retries the
        // start.
        if (camera != _camera) {
            stopPreview();
            _camera = camera;
        }
        // With no texture yet, startPreview returns and the listener starts the preview later.
        startPreview(_view.getSurfaceTexture());
    }

    /**
     * The clockwise rotation of the picture. The camera itself turns the picture it draws
     * (setDisplayOrientation), so the view is not turned again: the rotation tells the scale
     * which way the picture lies, 90 and 270 swapping its width and height.
     */
    public synchronized void setCameraRotation(int rotation) {
        _rotation = rotation;
        applyScale();
    }

    /**
     * Hides the view while muted and shows it again when unmuted.
     */
    public synchronized void setMuted(boolean muted) throws Exception {
        if (muted == _muted) {
            return;
        }
        _muted = muted;

        // INVISIBLE, unlike GONE, keeps the view's place in the layout.
        final int visibility = muted ? View.INVISIBLE : View.VISIBLE;
        _view.post(new Runnable() {
            public void run() {
                _view.setVisibility(visibility);
            }
        });
    }

    private synchronized void startPreview(SurfaceTexture texture) {
        // _previewing keeps a second texture or setCamera call from restarting a running preview.
        if (_camera == null || texture == null || _previewing) {
            return;
        }
        try {
            _camera.setPreviewTexture(texture);
            _camera.startPreview();
            _previewing = true;
        } catch (Exception e) {
            Log.e("AndroidPreview", "Could not start camera preview.", e);
            // _previewing stays false, so a later setCamera or texture callback tries again.
            return;
        }

        // The frame size is read once the preview runs; the scale is worked out from it.
        Camera.Size size = _camera.getParameters().getPreviewSize();
        _frameWidth = size.width;
        _frameHeight = size.height;
        applyScale();
    }

    private synchronized void stopPreview() {
        if (_camera != null && _previewing) {
            _camera.stopPreview();
        }
        // Cleared even without a camera, so the next camera's preview can start.
        _previewing = false;
    }

    /**
     * The view stretches the picture to its bounds. Contain and Cover scale it back about the
     * view's centre, so it keeps its aspect ratio and just fits inside or just covers the view.
     */
    private synchronized void applyScale() {
        // Other scales keep the stretched picture; nothing is done until a frame size is known.
        if ((_scale != Scale.Contain && _scale != Scale.Cover) || _frameWidth == 0 || _frameHeight == 0) {
            return;
        }

        final boolean cover = _scale == Scale.Cover;
        // E.g. rotation 90 on a 640x480 preview makes the picture 480 wide and 640 high.
        final boolean turned = _rotation % 180 != 0;
        // Read here under the lock, so the posted code does not touch the fields on the view's
        // thread.
        final float frameWidth = turned ? _frameHeight : _frameWidth;
        final float frameHeight = turned ? _frameWidth : _frameHeight;
        _view.post(new Runnable() {
            public void run() {
                float viewWidth = _view.getWidth();
                float viewHeight = _view.getHeight();
                // Before layout the view reports zero size; a later size change calls in again.
                if (viewWidth == 0 || viewHeight == 0) {
                    return;
                }

                // E.g. picture 480x640 in a 1080x1920 view: Contain fits by 2.25 to 1080x1440,
                // Cover by 3 to 1440x1920.
                float fit = cover
                        ? Math.max(viewWidth / frameWidth, viewHeight / frameHeight)
                        : Math.min(viewWidth / frameWidth, viewHeight / frameHeight);
                Matrix matrix = new Matrix();
                // Each axis is the fitted picture size over the view size, about the centre; e.g.
                // Contain above gives 1 and 0.75.
                matrix.setScale(frameWidth * fit / viewWidth, frameHeight * fit / viewHeight, viewWidth / 2, viewHeight / 2);
                _view.setTransform(matrix);
            }
        });
    }
}
