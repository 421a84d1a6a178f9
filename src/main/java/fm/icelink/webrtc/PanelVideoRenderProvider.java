package fm.icelink.webrtc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Renders video into a Swing panel, scaled by its layout scale and optionally mirrored. Unless
 * disabled, a right-click menu on the panel chooses the scale.
 */
public class PanelVideoRenderProvider extends VideoRenderProvider
{
	private JPanel _panel;
	/**
	 * Volatile because render and the setters may run off the Swing thread while paintComponent
	 * reads these fields on it.
	 */
	private volatile LayoutScale _scale;
	private volatile boolean _mirror;
	private volatile BufferedImage _image;

	public PanelVideoRenderProvider()
	{
		this(false, LayoutScale.Contain);
	}

	public PanelVideoRenderProvider(LayoutScale scale)
	{
		this(false, scale);
	}

	public PanelVideoRenderProvider(boolean disableContextMenu)
	{
		this(disableContextMenu, LayoutScale.Contain);
	}

	public PanelVideoRenderProvider(boolean disableContextMenu, LayoutScale scale)
	{
		_scale = scale;
		_panel = new JPanel()
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				// Paints the black background first, so letterbox bars and a cleared image show
				// black.
				super.paintComponent(g);
				paintImage(g);
			}
		};
		_panel.setBackground(Color.BLACK);

		if (!disableContextMenu)
		{
			JPopupMenu menu = new JPopupMenu();
			for (final LayoutScale value : LayoutScale.values())
			{
				JMenuItem item = new JMenuItem(value.name());
				// Each listener captures its own final value, so every item sets its own scale.
				item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { setScale(value); }});
				menu.add(item);
			}
			_panel.setComponentPopupMenu(menu);
		}
	}

	/**
	 * Gets how the image is scaled into the panel.
	 */
	public LayoutScale getScale()
	{
		return _scale;
	}

	/**
	 * Repaints so the new scale shows without waiting for the next frame.
	 */
	public void setScale(LayoutScale value)
	{
		_scale = value;
		_panel.repaint();
	}

	/**
	 * Gets whether the image is flipped left to right, as a camera preview usually is.
	 */
	public boolean getMirror()
	{
		return _mirror;
	}

	public void setMirror(boolean value)
	{
		_mirror = value;
		_panel.repaint();
	}

	/**
	 * Gets the JPanel that shows the video.
	 */
	@Override
	public Object getControl()
	{
		return _panel;
	}

	@Override
	public void initialize(VideoRenderInitializeArgs renderArgs) throws Exception
	{
		// Nothing to prepare: the panel exists from construction.
	}

	@Override
	public void destroy() throws Exception
	{
		// With no image, the next paint shows only the black background.
		_image = null;
		_panel.repaint();
	}

	@Override
	public void render(VideoBuffer frame) throws Exception
	{
		render(ImageUtility.bufferToBufferedImage(frame));
	}

	/**
	 * Shows an image; the panel repaints on the Swing thread.
	 */
	public void render(BufferedImage image) throws Exception
	{
		_image = image;
		_panel.repaint();
	}

	private void paintImage(Graphics g)
	{
		// Read once into a local, so a render during the paint cannot swap the image or null it
		// after the check.
		BufferedImage image = _image;
		if (image == null)
		{
			return;
		}

		int panelWidth = _panel.getWidth();
		int panelHeight = _panel.getHeight();
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		// Contain fits the whole image (bars), Cover fills the panel (cropped), Stretch ignores
		// the aspect ratio. The image is centred.
		int width = panelWidth;
		int height = panelHeight;
		if (_scale != LayoutScale.Stretch)
		{
			// Panel 640x360 and image 320x240 give ratios 2 and 1.5. Contain takes 1.5 for 480x360
			// at x=80. Cover takes 2 for 640x480 at y=-60, so the top and bottom are cropped.
			double widthRatio = (double)panelWidth / imageWidth;
			double heightRatio = (double)panelHeight / imageHeight;
			double ratio = (_scale == LayoutScale.Cover) ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
			width = (int)Math.round(imageWidth * ratio);
			height = (int)Math.round(imageHeight * ratio);
		}
		int x = (panelWidth - width) / 2;
		int y = (panelHeight - height) / 2;

		if (_mirror)
		{
			// Giving the destination's right edge first flips the image left to right.
			g.drawImage(image, x + width, y, x, y + height, 0, 0, imageWidth, imageHeight, null);
		}
		else
		{
			g.drawImage(image, x, y, x + width, y + height, 0, 0, imageWidth, imageHeight, null);
		}
	}
}
