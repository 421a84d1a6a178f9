package fm.icelink.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import fm.EmptyAction;

/**
 * Renders video into an Android ImageView, scaled by its layout scale. The view is changed on
 * the UI thread only, so frames may come from any thread.
 */
public class ImageViewVideoRenderProvider extends VideoRenderProvider
{
	private ImageView _imageView;

	/**
	 * Creates the view with the context from DefaultProviders.getAndroidContext(), scaled to
	 * contain the whole image.
	 */
	public ImageViewVideoRenderProvider()
	{
		this(DefaultProviders.getAndroidContext());
	}

	public ImageViewVideoRenderProvider(Context context)
	{
		this(context, LayoutScale.Contain);
	}

	public ImageViewVideoRenderProvider(Context context, LayoutScale scale)
	{
		_imageView = new ImageView(context);
		// Black fills the bars that Contain leaves.
		_imageView.setBackgroundColor(Color.BLACK);

		// Contain fits the whole image (bars), Cover fills the view (cropped), Stretch ignores the
		// aspect ratio. The image is centred.
		if (scale == LayoutScale.Cover)
		{
			_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else if (scale == LayoutScale.Stretch)
		{
			_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		else
		{
			// Contain and any other value, null included, end here.
			_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}

	/**
	 * Gets the ImageView that shows the video.
	 */
	@Override
	public Object getControl()
	{
		return _imageView;
	}

	@Override
	public void initialize(VideoRenderInitializeArgs renderArgs) throws Exception
	{
		// Nothing to prepare: the view exists from construction.
	}

	@Override
	public void destroy() throws Exception
	{
		// Shows no bitmap, which empties the view.
		render((Bitmap)null);
	}

	@Override
	public void render(VideoBuffer frame) throws Exception
	{
		// The conversion runs on the calling thread; only setting the bitmap goes to the UI
		// thread.
		render(AndroidImageUtility.bufferToBitmap(frame));
	}

	/**
	 * Shows a bitmap. The view takes it on the UI thread, later; the caller does not wait.
	 */
	public void render(final Bitmap image) throws Exception
	{
		DefaultProviders.runOnAndroidUIThread(false, new EmptyAction()
		{
			public void invoke()
			{
				// image may be null, as destroy passes.
				_imageView.setImageBitmap(image);
			}
		});
	}
}
