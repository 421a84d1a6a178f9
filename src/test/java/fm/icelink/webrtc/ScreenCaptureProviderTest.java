/*
 * Shows a full-screen blue window and captures the screen through a local media stream. Checks the
 * frames' size, aspect ratio and centre colour, the preview, the frame rate after a restart, black
 * frames while muted, and that no frames arrive while paused.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.SingleAction;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ScreenCaptureProviderTest
{
	@Test
	public void capturesTheScreenMutesAndStops() throws Exception
	{
		final GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		final JWindow window = new JWindow();
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			window.getContentPane().setBackground(Color.BLUE);
			window.setBounds(screen.getDefaultConfiguration().getBounds());
			window.setVisible(true);
		}});
		// Waiting for the event queue and sleeping briefly let the window appear on screen before
		// capture starts.
		new Robot().waitForIdle();
		Thread.sleep(300);

		final LinkedBlockingQueue<VideoBuffer> frames = new LinkedBlockingQueue<VideoBuffer>();
		ScreenCaptureProvider provider = new ScreenCaptureProvider();
		provider.addOnFrame(new SingleAction<VideoFrameCapturedArgs>() { public void invoke(VideoFrameCapturedArgs e) { frames.add(e.getBuffer()); }});
		LocalMediaStream stream = new LocalMediaStream();
		stream.setVideoCaptureProvider(provider);
		stream.initialize();
		LocalStartArgs args = new LocalStartArgs();
		args.setVideo(true);
		args.setVideoWidth(320);
		args.setVideoHeight(240);
		args.setVideoFrameRate(10);
		stream.start(args);
		assertEquals(screen.getIDstring(), provider.getDeviceNames()[0]);

		// Frames fit 320x240 at the screen's aspect ratio, even sizes, and show the blue window.
		VideoBuffer frame = frames.poll(5, TimeUnit.SECONDS);
		int width = frame.getWidth(), height = frame.getHeight();
		// Both sides must be even and fit within 320x240, and at least one must come within 4
		// pixels of its bound.
		assertTrue(width % 2 == 0 && height % 2 == 0 && width <= 320 && height <= 240 && (width > 316 || height > 236));
		assertEquals((double)screen.getDisplayMode().getWidth() / screen.getDisplayMode().getHeight(), (double)width / height, 0.02);
		byte[] data = frame.getPlane().getData();
		// Three bytes per pixel, row by row, so this is the byte offset of the centre pixel.
		int centre = (height / 2 * width + width / 2) * 3;
		assertEquals(255, data[centre] & 0xFF);
		assertEquals(0, (data[centre + 1] & 0xFF) + (data[centre + 2] & 0xFF));
		JPanel preview = (JPanel)provider.getPreviewControl();
		assertEquals(Color.BLUE.getRGB(), centreOf(preview));

		// A restart within one frame interval leaves one loop: 4 frames a second, not 8.
		stream.setVideoParameters(320, 240, 4);
		frames.clear();
		Thread.sleep(1500);
		// 1.5 s at 4 fps is six frames, so at most seven leaves room for timing but not for a
		// second loop.
		assertTrue(frames.size() + " frames", frames.size() <= 7);

		// The preview turns black, and a muted provider sends black frames of the same size.
		stream.muteVideoPreview();
		provider.mute();
		// The sleep and the clear drop frames that were captured before the mute.
		Thread.sleep(300);
		frames.clear();
		frame = frames.poll(5, TimeUnit.SECONDS);
		assertEquals(width, frame.getWidth());
		assertEquals(height, frame.getHeight());
		// An all-zero array of width × height × 3 bytes: the same size, with every byte zero.
		assertArrayEquals(new byte[width * height * 3], frame.getPlane().getData());
		assertEquals(Color.BLACK.getRGB(), centreOf(preview));

		stream.pauseVideo();
		Thread.sleep(300);
		frames.clear();
		Thread.sleep(300);
		// The first sleep lets the pause settle, then no frame may arrive during the next 300 ms.
		assertTrue(frames.isEmpty());
		stream.stop();
		window.dispose();
	}

	/**
	 * Paints the panel into a 64x48 image on the event thread and returns the pixel at its centre.
	 */
	private static int centreOf(final JPanel panel) throws Exception
	{
		final BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			panel.setSize(64, 48);
			panel.paint(image.getGraphics());
		}});
		return image.getRGB(32, 24);
	}
}
