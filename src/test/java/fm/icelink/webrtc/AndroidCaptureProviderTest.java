package fm.icelink.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import fm.DoubleAction;
import fm.SingleAction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class AndroidCaptureProviderTest
{
	@Test
	@Config(shadows = DeviceRates.class)
	public void microphoneFramesReachTheTrackAndAreResampledWhenTheDeviceRunsAtAnotherRate() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Every read gives stereo frames whose two samples are three times the frame's index.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try { Thread.sleep(5); } catch (InterruptedException e) { }
				System.arraycopy(ramp(size, 3), 0, data, offset, size);
				return size;
			}
		});

		// With 48000 Hz refused, the provider must fall back to another rate.
		DeviceRates.refuse = true;
		AndroidAudioCaptureProvider provider = new AndroidAudioCaptureProvider(app);
		final AtomicInteger raised = new AtomicInteger();
		provider.addOnFrame(new SingleAction<AudioFrameCapturedArgs>() { public void invoke(AudioFrameCapturedArgs e) { raised.incrementAndGet(); }});
		LocalMediaStream stream = new LocalMediaStream();
		stream.setAudioCaptureProvider(provider);
		stream.initialize();
		LocalStartArgs args = new LocalStartArgs();
		args.setAudio(true);
		stream.start(args);
		assertArrayEquals(new String[] { "Android Microphone (Voice Communication)" }, provider.getDeviceNames());

		final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
		final LinkedBlockingQueue<Double> levels = new LinkedBlockingQueue<Double>();
		MediaStreamTrack track = stream.getAudioTrack();
		track.addOnAudioCaptured(new DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs>() { public void invoke(MediaStreamTrack t, AudioFrameCapturedArgs e) {
			frames.add(Arrays.copyOfRange(e.getBuffer().getData(), e.getBuffer().getIndex(), e.getBuffer().getIndex() + e.getBuffer().getLength()));
		}});
		track.addOnAudioLevel(new DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs>() { public void invoke(MediaStreamTrack t, AudioCaptureLevelArgs e) { levels.add(e.getLevel()); }});

		// Refused 48000 Hz, the capturer runs at 32000 Hz (16000-byte reads): frames come at
		// 48000 Hz, half again as long, the ramp two thirds as steep.
		byte[] frame = frames.poll(5, TimeUnit.SECONDS);
		// A 16000-byte read at 32000 Hz is 4000 frames, or 125 ms. At 48000 Hz that is 6000
		// frames, or 24000 bytes.
		assertEquals(24000, frame.length);
		// The step falls from 3 to 2 per frame: 3 * 32000 / 48000. Only the first 1000 frames are
		// compared.
		assertArrayEquals(Arrays.copyOf(ramp(24000, 2), 4000), Arrays.copyOf(frame, 4000));

		// At 48000 Hz after a restart, frames hold the samples as read, and the level is their RMS.
		stream.pauseAudio();
		DeviceRates.refuse = false;
		// Lets the paused capture end before resuming, so the restart asks for 48000 Hz again.
		Thread.sleep(100);
		stream.resumeAudio();
		// Drops frames captured before the restart.
		frames.clear();
		levels.clear();
		frame = frames.poll(5, TimeUnit.SECONDS);
		assertArrayEquals(ramp(24000, 3), frame);
		// The samples are 3k for k = 0..5999, each twice. Their mean square is 9 * 5999 * 11999 /
		// 6, and 32768 is full scale.
		assertEquals(Math.sqrt(9.0 * 5999 * 11999 / 6) / 32768, levels.poll(5, TimeUnit.SECONDS), 0.0001);

		stream.stop();
		Thread.sleep(100);
		// After stop no further frames are raised, so the count stays fixed.
		int count = raised.get();
		Thread.sleep(200);
		assertEquals(count, raised.get());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewCaptureRaisesScaledFramesOfTheViewAndShowsItInThePreview() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		DefaultProviders.setAndroidContext(app);
		View view = new View(app);
		view.setBackgroundColor(Color.rgb(200, 100, 50));
		view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(255, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 500, 255);

		AndroidScreenCaptureProvider provider = new AndroidScreenCaptureProvider(view);
		LocalMediaStream stream = new LocalMediaStream();
		LinkedBlockingQueue<VideoBuffer> frames = startVideo(stream, provider);

		// 500x255 fits 320x240 at 320x163.2, made even.
		VideoBuffer frame = next(frames);
		assertEquals(320, frame.getWidth());
		// 163.2 is brought down to the even height 162.
		assertEquals(162, frame.getHeight());
		byte[] data = frame.getPlane().getData();
		// Middle pixel: row 81, column 160, 3 bytes a pixel. The bytes come in B, G, R order, so
		// rgb(200, 100, 50) reads 50, 100, 200.
		int centre = (81 * 320 + 160) * 3;
		assertArrayEquals(new byte[] { 50, 100, (byte)200 }, Arrays.copyOfRange(data, centre, centre + 3));

		// The preview contains the view in a square, with black bars above and below.
		Bitmap shown = drawn((ImageView)provider.getPreviewControl());
		// At 100x100 the picture is about 51 rows high and centred, so row 50 is picture and row 5
		// is the top bar.
		assertEquals(Color.rgb(200, 100, 50), shown.getPixel(50, 50));
		assertEquals(Color.BLACK, shown.getPixel(50, 5));

		// The frame rendered as a remote video, scaled to cover, fills the square.
		ImageViewVideoRenderProvider remote = new ImageViewVideoRenderProvider(app, LayoutScale.Cover);
		remote.render(frame);
		// Cover scales the picture to the full 100 rows and crops the sides, so row 5 now shows
		// the picture.
		assertEquals(Color.rgb(200, 100, 50), drawn((ImageView)remote.getControl()).getPixel(50, 5));

		// A restart within one frame interval leaves one loop: 4 frames a second, not 8.
		stream.setVideoParameters(320, 240, 4);
		frames.clear();
		int count = 0;
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) if (next(frames, 10) != null) count++;
		assertTrue(count + " frames", count <= 7);

		// Once a frame in progress is out, a muted provider sends black frames.
		provider.mute();
		// The frame after mute may be one already being captured, so it is not checked.
		next(frames);
		// 320 * 162 pixels of 3 zero bytes each: a black frame.
		assertArrayEquals(new byte[320 * 162 * 3], next(frames).getPlane().getData());
		stream.stop();
		// Keeps the UI thread's tasks running so the capture can finish after stop.
		next(frames, 300);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	@Config(qualifiers = "w640dp-h480dp", shadows = { Projection.class, RedScreen.class })
	public void screenCaptureTurnsTheProjectedScreenIntoFramesAndStopReleasesTheDisplay() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		DefaultProviders.setAndroidContext(app);
		DisplayManager displays = app.getSystemService(DisplayManager.class);
		AndroidMediaProjectionCaptureProvider provider = new AndroidMediaProjectionCaptureProvider(new MediaProjection(app, new IMediaProjection.Default()));
		LocalMediaStream stream = new LocalMediaStream();
		LinkedBlockingQueue<VideoBuffer> frames = startVideo(stream, provider);
		// Display 0 is the default one, so the capture's virtual display is at index 1.
		assertEquals("screencapture", displays.getDisplays()[1].getName());

		// The device posts a screen image to the display's surface: a red screen gives red frames.
		Projection.surface.unlockCanvasAndPost(Projection.surface.lockCanvas(null));
		VideoBuffer frame = next(frames);
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		byte[] data = frame.getPlane().getData();
		int centre = (120 * 320 + 160) * 3;
		// Red in B, G, R order.
		assertArrayEquals(new byte[] { 0, 0, (byte)255 }, Arrays.copyOfRange(data, centre, centre + 3));

		// Stop releases the display and closes the reader.
		stream.stop();
		// Only the default display remains.
		assertEquals(1, displays.getDisplays().length);
		try
		{
			// A closed ImageReader throws IllegalStateException here.
			RedScreen.reader.acquireLatestImage();
			fail("The reader is open.");
		}
		catch (IllegalStateException expected)
		{
		}
	}

	/**
	 * The device's audio formats: 48000 Hz is refused while refuse is set.
	 */
	@Implements(AudioFormat.Builder.class)
	public static class DeviceRates
	{
		static volatile boolean refuse;
		@RealObject AudioFormat.Builder builder;

		@Implementation
		protected AudioFormat.Builder setSampleRate(int rate)
		{
			// Any other rate goes to the real builder.
			if (refuse && rate == 48000) throw new IllegalArgumentException("48000 Hz is not supported.");
			return reflector(BuilderReflector.class, builder).setSampleRate(rate);
		}
	}

	@ForType(AudioFormat.Builder.class)
	public interface BuilderReflector
	{
		@Direct AudioFormat.Builder setSampleRate(int rate);
	}

	/**
	 * The system's side of the projection: it mirrors the screen into a virtual display on the
	 * given surface, which the test keeps to post images to.
	 */
	@Implements(MediaProjection.class)
	public static class Projection
	{
		static Surface surface;

		@Implementation
		protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface target, VirtualDisplay.Callback callback, Handler handler)
		{
			surface = target;
			// DisplayManager takes flags after the surface, the reverse of MediaProjection's
			// order.
			return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).createVirtualDisplay(name, width, height, dpi, target, flags, callback, handler);
		}
	}

	/**
	 * A red screen image as the device's RGBA_8888 reader holds it: R, G, B, A bytes in native
	 * order, rows padded with 8 green pixels, all but the last.
	 */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class RedScreen extends ShadowImageReader.ShadowSurfaceImage
	{
		static ImageReader reader;
		@RealObject Image image;

		@Implementation
		protected Image.Plane[] getPlanes()
		{
			reader = ReflectionHelpers.callInstanceMethod(image, "getReader");
			// Row stride in pixels: the width plus 8 padding pixels.
			final int stride = getWidth() + 8;
			// The last row has no padding, so the buffer is 8 pixels short. At 320x240 that is
			// (328 * 240 - 8) * 4 = 314848 bytes.
			final ByteBuffer buffer = ByteBuffer.allocateDirect((stride * getHeight() - 8) * 4).order(ByteOrder.nativeOrder());
			// i counts pixels. Columns at or past the width are green padding.
			for (int i = 0; buffer.hasRemaining(); i++) buffer.put(i % stride < getWidth() ? new byte[] { (byte)255, 0, 0, (byte)255 } : new byte[] { 0, (byte)255, 0, (byte)255 });
			// put() left the position at the end. The reader must start at 0.
			buffer.rewind();
			return new Image.Plane[] { new Image.Plane() {
				// Bytes per row, padding included.
				public int getRowStride() { return stride * 4; }
				public int getPixelStride() { return 4; }
				public ByteBuffer getBuffer() { return buffer; }
			}};
		}
	}

	private static LinkedBlockingQueue<VideoBuffer> startVideo(LocalMediaStream stream, VideoCaptureProvider provider) throws Exception
	{
		final LinkedBlockingQueue<VideoBuffer> frames = new LinkedBlockingQueue<VideoBuffer>();
		provider.addOnFrame(new SingleAction<VideoFrameCapturedArgs>() { public void invoke(VideoFrameCapturedArgs e) { frames.add(e.getBuffer()); }});
		stream.setVideoCaptureProvider(provider);
		stream.initialize();
		LocalStartArgs args = new LocalStartArgs();
		args.setVideo(true);
		args.setVideoWidth(320);
		args.setVideoHeight(240);
		args.setVideoFrameRate(10);
		stream.start(args);
		return frames;
	}

	private static VideoBuffer next(LinkedBlockingQueue<VideoBuffer> frames) throws Exception
	{
		VideoBuffer frame = next(frames, 5000);
		assertNotNull(frame);
		return frame;
	}

	/**
	 * Waits for a frame while running the UI thread's tasks, which the capture waits for.
	 */
	private static VideoBuffer next(LinkedBlockingQueue<VideoBuffer> frames, int timeout) throws Exception
	{
		VideoBuffer frame = null;
		// The capture waits for UI-thread tasks, so the main looper is run every 10 ms while
		// polling.
		for (long end = System.currentTimeMillis() + timeout; frame == null && System.currentTimeMillis() < end; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			frame = frames.poll(10, TimeUnit.MILLISECONDS);
		}
		return frame;
	}

	/**
	 * Runs the UI thread's tasks, then draws the view at 100x100.
	 */
	private static Bitmap drawn(ImageView view)
	{
		shadowOf(Looper.getMainLooper()).idle();
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(image));
		return image;
	}

	private static byte[] ramp(int length, int step)
	{
		byte[] data = new byte[length];
		for (int i = 0; i + 1 < length; i += 2)
		{
			// 4 bytes per stereo frame: i / 4 is the frame index, and both samples get index *
			// step.
			SoundUtility.writePcmShort((short)(i / 4 * step), data, i);
		}
		return data;
	}
}
