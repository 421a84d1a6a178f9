/*
 * Checks the facetime preset's geometry for 0, 1 and 4 remote videos, and how BaseLayoutManager
 * turns batches of control changes into layouts, events and error reports. The managers under test
 * keep their controls in a list and run UI-thread actions inline, so every event has already been
 * raised when the add or remove call returns. The event lists filled by the handlers are then
 * compared with the expected counts and contents.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.DoubleAction;
import fm.SingleAction;
import fm.icelink.UnhandledExceptionArgs;

import java.awt.Rectangle;
import java.util.ArrayList;

import org.junit.Test;

public class LayoutTest
{
	@Test
	public void facetimeFillsTheAreaWithRemotesAndInsetsTheLocalVideo() throws Exception
	{
		Rectangle area = new Rectangle(640, 480);
		// With n = 0 only the local frame is checked, and the summed remote area must be 0.
		for (int n : new int[] { 0, 1, 4 })
		{
			Layout layout = LayoutPreset.getFacetime().calculateLayout(640, 480, n, LayoutOrigin.TopLeft);
			Rectangle local = rectangle(layout.getLocalFrame());
			// The local inset must lie inside the area, be narrower than half its width, and start
			// in the top-left quarter.
			assertTrue(area.contains(local) && local.width < 320 && local.x < 320 && local.y < 240);
			assertEquals(n, layout.getRemoteFrames().length);
			int covered = 0;
			for (int i = 0; i < n; i++)
			{
				Rectangle remote = rectangle(layout.getRemoteFrames()[i]);
				assertTrue(area.contains(remote));
				for (int j = 0; j < i; j++)
				{
					// Compares each remote frame with every earlier one, so no two remote frames
					// overlap.
					assertFalse(remote.intersects(rectangle(layout.getRemoteFrames()[j])));
				}
				covered += remote.width * remote.height;
			}
			// Because each remote frame lies inside the area and none overlap, a sum of 640 * 480
			// means they tile it exactly; for 4 remotes, four 320 by 240 quarters would pass.
			assertEquals(n == 0 ? 0 : 640 * 480, covered);
		}
	}

	@Test
	public void managerLaysOutOncePerBatchAndReportsLayoutErrors() throws Exception
	{
		final ArrayList<Object> container = new ArrayList<Object>();
		final ArrayList<LayoutArgs> layouts = new ArrayList<LayoutArgs>();
		final ArrayList<Object> completes = new ArrayList<Object>();
		final ArrayList<Exception> unhandled = new ArrayList<Exception>();
		// applyLayout asks getLayout for the current remote count; the test relies on that call
		// raising OnLayout.
		BaseLayoutManager manager = new BaseLayoutManager()
		{
			public void addToContainer(Object control) { container.add(control); }
			public void removeFromContainer(Object control) { container.remove(control); }
			public void runOnUIThread(DoubleAction<Object, Object> action, Object obj1, Object obj2) { action.invoke(obj1, obj2); }
			public void applyLayout()
			{
				// The checked exception is wrapped so it can leave applyLayout and reach the
				// manager's error handling.
				try { getLayout(640, 480, getRemoteVideoControls().length); }
				catch (Exception ex) { throw new RuntimeException(ex); }
			}
		};
		manager.setOnLayout(new SingleAction<LayoutArgs>() { public void invoke(LayoutArgs e) { layouts.add(e); }});
		manager.setOnLayoutComplete(new SingleAction<LayoutCompleteArgs>() { public void invoke(LayoutCompleteArgs e) { completes.add(e.getLayoutManager()); }});

		// Three controls added in one call give one OnLayout with three remote frames, not three
		// layouts.
		manager.addRemoteVideoControls(new String[] { "a", "b", "c" }, new Object[] { "A", "B", "C" });
		assertEquals(1, layouts.size());
		assertEquals(3, layouts.get(0).getLayout().getRemoteFrames().length);
		// Removing two controls in one call adds just one more layout, leaving "B" as the only
		// control and "b" as the only peer.
		manager.removeRemoteVideoControls(new String[] { "a", "c" });
		assertEquals(2, layouts.size());
		assertArrayEquals(new Object[] { "B" }, container.toArray());
		assertArrayEquals(new String[] { "b" }, manager.getPeerIds());
		assertEquals(1, layouts.get(1).getRemoteCount());
		assertEquals(2, completes.size());
		assertSame(manager, completes.get(1));

		final RuntimeException thrown = new RuntimeException("layout failed");
		// From here OnLayout throws, and the next checks expect that exact exception to reach
		// OnUnhandledException.
		manager.setOnLayout(new SingleAction<LayoutArgs>() { public void invoke(LayoutArgs e) { throw thrown; }});
		// Marking the exception handled lets removeRemoteVideoControl return normally; the control
		// is still removed and OnLayoutComplete is still raised a third time.
		manager.addOnUnhandledException(new SingleAction<UnhandledExceptionArgs>() { public void invoke(UnhandledExceptionArgs e) { unhandled.add(e.getException()); e.setHandled(true); }});
		manager.removeRemoteVideoControl("b");
		assertSame(thrown, unhandled.get(0));
		assertTrue(container.isEmpty());
		assertEquals(3, completes.size());
	}

	@Test
	public void aFailedBatchStillLetsLaterChangesLayOutAndRemoveAllTakesEveryControl() throws Exception
	{
		final ArrayList<Object> container = new ArrayList<Object>();
		final int[] layouts = new int[1];
		BaseLayoutManager manager = new BaseLayoutManager()
		{
			public void addToContainer(Object control) { container.add(control); }
			public void removeFromContainer(Object control) { container.remove(control); }
			public void runOnUIThread(DoubleAction<Object, Object> action, Object obj1, Object obj2) { action.invoke(obj1, obj2); }
			// Here applyLayout only counts calls, so the counter shows how many batches were laid
			// out.
			public void applyLayout() { layouts[0]++; }
		};

		// The null peer ID fails the batch after "A1" is in.
		manager.addRemoteVideoControls(new String[] { "a", null }, new Object[] { "A1", "X" });
		// The failed batch lays nothing out, but "A1" is left in the container.
		assertEquals(0, layouts[0]);
		// The next change lays out once, and both "A1" and "A2" are held under peer "a".
		manager.addRemoteVideoControl("a", "A2");
		assertEquals(1, layouts[0]);
		assertArrayEquals(new Object[] { "A1", "A2" }, container.toArray());

		// The no-argument form removes every control, including the one left by the failed batch.
		manager.removeRemoteVideoControls();
		assertTrue(container.isEmpty());
		assertEquals(0, manager.getPeerIds().length);
	}

	/**
	 * Converts a LayoutFrame to an AWT Rectangle so that contains and intersects can be used.
	 */
	private static Rectangle rectangle(LayoutFrame frame)
	{
		return new Rectangle(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
	}
}
