/*
 * Captures one screen on a background loop, scales each grab to fit inside the desired width and
 * height with even dimensions, and raises it as a video frame, while an optional preview panel
 * gets the full-size grab or a black image. initialize must run before start, because the loop
 * uses the screen device and Robot it sets up. start and stop share only the volatile
 * captureThread field, and a loop keeps running only while that field still holds its own thread.
 * Each pass sleeps for whatever remains of one frame interval after its capture work.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ScreenCaptureProvider extends VideoCaptureProvider
{
	private PanelVideoRenderProvider preview;
	private GraphicsDevice graphicsDevice;
	private Robot robot;
	private volatile ManagedThread captureThread;
	
	public ScreenCaptureProvider()
	{
		this(new PanelVideoRenderProvider());
	}
	
	public ScreenCaptureProvider(LayoutScale previewScale)
	{
		this(new PanelVideoRenderProvider(previewScale));
	}
	
	public ScreenCaptureProvider(boolean disablePreviewContextMenu)
	{
		this(new PanelVideoRenderProvider(disablePreviewContextMenu));
	}
	
	public ScreenCaptureProvider(boolean disablePreviewContextMenu, LayoutScale previewScale)
	{
		this(new PanelVideoRenderProvider(disablePreviewContextMenu, previewScale));
	}
	
	/**
	 * The other constructors all delegate here; a null preview is accepted, and each later use of
	 * the preview checks for null first.
	 */
	public ScreenCaptureProvider(PanelVideoRenderProvider preview)
	{
		super();
		this.preview = preview;
		
		if (this.preview != null)
		{				
			this.preview.setMirror(false);
		}
	}
	
	@Override
	public void initialize(final VideoCaptureInitializeArgs captureArgs) throws Exception 
	{
		if (preview != null)
		{
			preview.initialize(new VideoRenderInitializeArgs() { { setClockRate(captureArgs.getClockRate()); setLocalStream(captureArgs.getLocalStream()); }});
		}	
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = ge.getScreenDevices();
		
		// A desired device number at or past the end of the screen list falls back to the default
		// screen; for example, number 2 with two screens picks the default.
		if(getDesiredDeviceNumber().getHasValue() && getDesiredDeviceNumber().getValue() < devices.length)
		{
			graphicsDevice = devices[getDesiredDeviceNumber().getValue()];
		}
		else
		{
			graphicsDevice = ge.getDefaultScreenDevice();			
		}

		// Robot coordinates are those of the whole desktop, so the capture rectangle starts at this
		// screen's origin in it.
		robot = new Robot(graphicsDevice);
	}
	
	@Override
	public void destroy() throws Exception
	{
		if (preview != null) 
		{
			preview.destroy();			
		}
	}
	
	@Override
	public boolean start() throws Exception
	{
		// Each call starts a new thread for its own run. A loop exits after its current frame and
		// sleep once stop clears its thread or a later start replaces it, so a restart never leaves
		// two loops capturing.
		ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() { public void invoke(ManagedThread thread) { whileCapturing(thread); }});
		thread.setIsBackground(true);
		// The field is set before the thread starts so that the loop's first check already finds
		// its own thread current.
		captureThread = thread;
		thread.start();
		
		return true;
	}
	
	@Override
	public void stop() throws Exception
	{
		captureThread = null;
	}
	
	@Override
	public String getLabel()
	{
		// Depends on initialize having chosen graphicsDevice.
		return graphicsDevice.getIDstring();
	}
	
	@Override
	public Object getPreviewControl()
	{
		if (preview != null)
		{
			return preview.getControl();
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public String[] getDeviceNames()
	{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = ge.getScreenDevices();
		
		ArrayList<String> devicesNames = new ArrayList<String>();
		for(GraphicsDevice d: devices)
		{
			devicesNames.add(d.getIDstring());
		}
		
		return devicesNames.toArray(new String[0]);	
	}
	
	@Override
	public int getFrontDeviceNumber()
	{
		// Screens have no front or rear, so both report the first listed device.
		return 0;
	}
	
	@Override
	public int getRearDeviceNumber()
	{
		return 0;
	}
	
	private void whileCapturing(ManagedThread thread)
	{
		while (captureThread == thread)
		{
			final long captureStart = System.nanoTime();
			
			// The screen's bounds are in the desktop coordinates that Robot takes, which differ
			// from the display mode's pixels on a scaled display.
			Rectangle bounds = graphicsDevice.getDefaultConfiguration().getBounds();
			int screenWidth = bounds.width;
			int screenHeight = bounds.height;
			
			int captureWidth;
			int captureHeight;
			
			// The smaller ratio keeps the aspect ratio inside both limits: a 1920x1080 screen with
			// a desired 640x480 gives ratios 0.333 and 0.444, so 0.333 is used and the capture is
			// 640x360.
			float widthRatio = (float)getDesiredWidth() / screenWidth;
			float heightRatio = (float)getDesiredHeight() / screenHeight;
			
			float resizeRatio;
			if (widthRatio < heightRatio)
			{
				resizeRatio = widthRatio;
			}
			else
			{
				resizeRatio = heightRatio;
			}

			captureWidth = (int)(screenWidth * resizeRatio);
			captureHeight = (int)(screenHeight * resizeRatio);
				
			// Odd sizes lose one pixel so both sides are even; for example, 641 becomes 640.
			while (captureWidth % 2 != 0) { captureWidth--; }
			while (captureHeight % 2 != 0) { captureHeight--; }

			BufferedImage previewImage = null;
			BufferedImage blackImage = null;
			if (getIsPreviewMuted())
			{
				blackImage = new BufferedImage(captureWidth, captureHeight, BufferedImage.TYPE_3BYTE_BGR);
				Graphics g = blackImage.getGraphics();
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, captureWidth, captureHeight);
				g.dispose();
			}

			// The screen is grabbed only if the sent frame or the preview needs it, so
			// previewImage stays null when both are muted.
			if (!getIsMuted() || !getIsPreviewMuted())
			{	
				previewImage = robot.createScreenCapture(new Rectangle(bounds.x, bounds.y, screenWidth, screenHeight));
			}

			try
			{
				final VideoBuffer frame;
				if (getIsMuted())
				{
					frame = VideoBuffer.createBlack(captureWidth, captureHeight);
				}
				else 
				{
					BufferedImage resizedImage = new BufferedImage(captureWidth, captureHeight, BufferedImage.TYPE_3BYTE_BGR);
					Graphics g = resizedImage.getGraphics();
					g.drawImage(previewImage, 0, 0, captureWidth, captureHeight, 
							0, 0, screenWidth, screenHeight, null);
					g.dispose();
					
					frame = ImageUtility.bufferedImageToBuffer(resizedImage);
				}

				if (preview != null)
				{
					preview.render(getIsPreviewMuted() ? blackImage : previewImage);
				}

				raiseFrame(frame);
			}
			catch (Exception ex)
			{
				// A failure while building or raising one frame is logged, and the loop goes on to
				// the next pass.
				Log.error("Could not raise screen image.", ex);
			}
			
			final long captureFinish = System.nanoTime();
			final long captureElapsedMilliseconds = (captureFinish - captureStart) / 1000000;
			
			try
			{
				// At 30 fps with 12 ms of work, this sleeps 33.3 - 12, or about 21 ms. Work longer
				// than one interval clamps the sleep to 0. An exception from the sleep is ignored,
				// and the loop simply checks captureThread again.
				ManagedThread.sleep(MathAssistant.max(0, (int)((1000.0 / getDesiredFrameRate()) - captureElapsedMilliseconds)));
			}
			catch (Exception ex1)
			{
			}
		}
	}
}
