/*
 * Renders a 2x1 frame through the panel provider, paints the panel into a 64x48 image, and checks
 * pixels for stretch, for mirroring and for the Contain scale chosen from the panel's popup menu,
 * whose items are looked up by LayoutScale ordinal.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PanelVideoRenderProviderTest
{
	@Test
	public void rendersScaledAndMirroredAndTheMenuChoosesTheScale() throws Exception
	{
		// A 2x1 frame, red on the left and blue on the right.
		VideoBuffer frame = new VideoBuffer(2, 1, new VideoPlane(new byte[] { 0, 0, (byte)255, (byte)255, 0, 0 }), VideoFormat.BGR);
		PanelVideoRenderProvider provider = new PanelVideoRenderProvider(LayoutScale.Stretch);
		JPanel panel = (JPanel)provider.getControl();
		provider.render(frame);
		BufferedImage image = paint(panel);
		// Stretched to 64 wide, each source pixel covers 32 columns, so x 8 falls in the left
		// pixel and x 56 in the right one.
		assertEquals(Color.RED.getRGB(), image.getRGB(8, 4));
		assertEquals(Color.BLUE.getRGB(), image.getRGB(56, 4));

		provider.setMirror(true);
		assertEquals(Color.BLUE.getRGB(), paint(panel).getRGB(8, 4));

		// Contain fits the 2:1 frame into 64x48 with bars above and below.
		((JMenuItem)panel.getComponentPopupMenu().getComponent(LayoutScale.Contain.ordinal())).doClick();
		// The frame scales to 64x32, which leaves 8-row bars, so row 4 lies in the top bar.
		assertEquals(Color.BLACK.getRGB(), paint(panel).getRGB(8, 4));
		assertNull(((JPanel)new PanelVideoRenderProvider(true).getControl()).getComponentPopupMenu());
	}

	private static BufferedImage paint(final JPanel panel) throws Exception
	{
		final BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			panel.setSize(64, 48);
			panel.paint(image.getGraphics());
		}});
		return image;
	}
}
