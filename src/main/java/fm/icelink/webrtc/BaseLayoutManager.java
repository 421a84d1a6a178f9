/*
 * Keeps a layout of one optional local video control and any number of remote controls grouped by
 * peer ID, and hands placement and threading to subclasses. Public add, remove, set and unset
 * calls check their arguments on the caller's thread and then queue the matching UI method through
 * runOnUIThread. Those UI methods change the peer table under _remoteVideoControlsLock, call
 * addToContainer or removeFromContainer, and then call doLayout. doLayout runs applyLayout and
 * then the layout-complete handler, while getLayout computes sizes from the inherited preset and
 * lets an onLayout handler see the result.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.DoubleAction;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.SingleAction;
import fm.icelink.UnhandledExceptionArgs;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseLayoutManager extends LayoutPreset
{
	/**
	 * When true, the single-control UI methods skip doLayout, so a batch of N adds or removes lays
	 * out once at the end instead of N times; it is only written while _remoteVideoControlsLock is
	 * held.
	 */
	private boolean _inBatch;

	public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(final SingleAction<UnhandledExceptionArgs> value)
	{
		// Combines with any handlers already registered rather than replacing them, and returns
		// the same handler so the caller can pass it to removeOnUnhandledException later.
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>) Delegate.combine(_onUnhandledException, value);
		return value;
	}

	/**
	 * Handler chain asked by raiseUnhandledException whether an exception from the onLayout
	 * handler was handled.
	 */
	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;

	/**
	 * At most one local control is held; setLocalVideoControl refuses a second one while this is
	 * non-null.
	 */
	private Object _localVideoControl;

	/**
	 * Maps each peer ID to its controls ordered newest first; a key is dropped once its last
	 * control is removed, so getPeerIds lists only peers that still have controls.
	 */
	private HashMap<String, Object[]> _remoteVideoControlsTable = new HashMap<String, Object[]>();

	public BaseLayoutManager()
	{
		this(null);
	}

	public BaseLayoutManager(LayoutPreset preset)
	{
		// The lock is created here rather than at its declaration; every method that reads or
		// writes the peer table synchronizes on it.
		_remoteVideoControlsLock = new Object();
		_inBatch = false;
		if (preset == null)
		{
			preset = LayoutPreset.getFacetime();
		}
		// Passes this manager, itself a LayoutPreset, to the chosen preset's copyToPreset; with no
		// preset given the Facetime preset is used.
		preset.copyToPreset(this);
		setLayoutOrigin(LayoutOrigin.TopLeft);
	}

	// region Methods - Video Controls

	public boolean addRemoteVideoControl(String peerId, Object remoteVideoControl) throws Exception
	{
		if (peerId == null)
		{
			Log.warn("Could not add remote video control. The peer ID cannot be null.");
			return false;
		}

		if (remoteVideoControl == null)
		{
			Log.warn("Could not add remote video control. The remote video control cannot be null.");
			return false;
		}

		try
		{
			final BaseLayoutManager outer = this;
			// Work is queued through runOnUIThread and the method returns true even if that call
			// throws. Exceptions inside the queued action are logged there, so true means only that
			// the arguments passed the checks.
			this.runOnUIThread(new DoubleAction<Object, Object>()
			{
				public void invoke(Object peerId, Object remoteVideoControl)
				{
					try
					{
						outer.addRemoteVideoControlUI(peerId, remoteVideoControl);
					}
					catch (Exception ex)
					{
						Log.error("Could not add remote video control.", ex);
					}
				}
			}, peerId, remoteVideoControl);
		}
		catch (Exception ex)
		{
			Log.error("Could not add remote video control.", ex);
		}

		return true;
	}

	public boolean addRemoteVideoControls(String[] peerIds, Object[] remoteVideoControls) throws Exception
	{
		if (peerIds == null)
		{
			Log.warn("Could not add remote video controls. The peer IDs cannot be null.");
			return false;
		}

		if (remoteVideoControls == null)
		{
			Log.warn("Could not add remote video controls. The remote video controls cannot be null.");
			return false;
		}

		// Lengths must match because the UI loop pairs entries by index; for example 2 peer IDs
		// and 3 controls return false and nothing is queued.
		if (ArrayExtensions.getLength(peerIds) != ArrayExtensions.getLength(remoteVideoControls))
		{
			Log.warn("Could not add remote video controls. The number of peer IDs and remote video controls must match.");
			return false;
		}

		try
		{
			final BaseLayoutManager outer = this;
			this.runOnUIThread(new DoubleAction<Object, Object>()
			{
				public void invoke(Object peerIds, Object remoteVideoControls)
				{
					try
					{
						outer.addRemoteVideoControlsUI(peerIds, remoteVideoControls);
					}
					catch (Exception ex)
					{
						Log.error("Could not add remote video controls.", ex);
					}
				}
			}, peerIds, remoteVideoControls);
		}
		catch (Exception ex)
		{
			Log.error("Could not add remote video controls.", ex);
		}

		return true;
	}

	private void addRemoteVideoControlsUI(final Object peerIdsObj, final Object remoteVideoControlsObj) throws Exception
	{
		String[] peerIds = (String[])(peerIdsObj);
		Object[] remoteVideoControls = (Object[])(remoteVideoControlsObj);
		// Java locks are reentrant, so the nested addRemoteVideoControlUI calls can take the same
		// lock again without blocking.
		synchronized (_remoteVideoControlsLock)
		{
			_inBatch = true;
			try
			{
				for (int i = 0; i < ArrayExtensions.getLength(peerIds); i++)
				{
					this.addRemoteVideoControlUI(peerIds[i], remoteVideoControls[i]);
				}
			}
			finally
			{
				// Cleared in finally so that a failing add cannot leave every later single add
				// skipping its layout.
				_inBatch = false;
			}
			doLayout(); // if in batch, we didn't lay out before, so lay out now
		}
	}

	private void addRemoteVideoControlUI(final Object peerIdObj, final Object remoteVideoControl) throws Exception
	{
		String peerId = (String)(peerIdObj);
		synchronized (_remoteVideoControlsLock)
		{
			// The new control goes first and the existing ones follow; for example with [B, A]
			// stored, adding C stores [C, B, A]. Adding the same control twice for one peer stores
			// it twice.
			ArrayList<Object> remoteVideoControls = new ArrayList<Object>();
			remoteVideoControls.add(remoteVideoControl);
			Object[] remoteVideoControlsInternal = this.getRemoteVideoControlsInternal(peerId);
			if (remoteVideoControlsInternal != null)
			{
				ArrayListExtensions.addRange(remoteVideoControls, remoteVideoControlsInternal);
			}
			this.addToContainer(remoteVideoControl);
			HashMapExtensions.getItem(_remoteVideoControlsTable).put(peerId, remoteVideoControls.toArray(new Object[0]));
			if (!_inBatch)
			{
				doLayout();
			}
		}
	}

	private Object _remoteVideoControlsLock;

	public abstract void addToContainer(Object videoControl);

	public abstract void applyLayout();

	/**
	 * Called while _remoteVideoControlsLock is held in the add and remove UI paths, so the
	 * layout-complete handler runs inside that lock there.
	 */
	public void doLayout()
	{
		applyLayout();
		SingleAction<LayoutCompleteArgs> onLayoutComplete = getOnLayoutComplete();
		if (onLayoutComplete != null)
		{

			LayoutCompleteArgs layoutCompleteArgs = new LayoutCompleteArgs();
			layoutCompleteArgs.setLayoutManager(this);
			onLayoutComplete.invoke(layoutCompleteArgs);
		}
	}

	/**
	 * Calculate a layout based on this layout manager.
	 */
	public Layout getLayout(int layoutWidth, int layoutHeight, int remoteCount) throws Exception
	{
		// Uses the preset settings inherited from LayoutPreset together with the current origin;
		// the onLayout handler receives this same Layout object, which is then returned.
		Layout layout = super.calculateLayout(layoutWidth, layoutHeight, remoteCount, getLayoutOrigin());
		SingleAction<LayoutArgs> onLayoutAction = getOnLayout();
		if (onLayoutAction != null)
		{
			try
			{

				LayoutArgs onLayoutArgs = new LayoutArgs();
				onLayoutArgs.setLayout(layout);
				onLayoutArgs.setLayoutWidth(layoutWidth);
				onLayoutArgs.setLayoutHeight(layoutHeight);
				onLayoutArgs.setRemoteCount(remoteCount);
				onLayoutArgs.setLayoutManager(this);
				onLayoutAction.invoke(onLayoutArgs);
			}
			catch (Exception ex)
			{
				// asyncThrow is reached only when no unhandled-exception handler is registered or
				// none marks the exception as handled.
				if (!this.raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "BaseLayoutManager -> OnLayout");
				}
			}
		}
		return layout;
	}

	private LayoutOrigin _layoutOrigin;

	/**
	 * Get the initial placement position of the video controls.
	 */
	public LayoutOrigin getLayoutOrigin()
	{
		return _layoutOrigin;
	}

	/**
	 * Get the local video control (if any).
	 */
	public Object getLocalVideoControl()
	{
		return _localVideoControl;
	}

	private Object getNewestRemoteVideoControl(final String peerId) throws Exception
	{
		Object[] remoteVideoControlsInternal = this.getRemoteVideoControlsInternal(peerId);
		if (remoteVideoControlsInternal == null)
		{
			return null;
		}
		// Index 0 holds the most recently added control because addRemoteVideoControlUI puts new
		// controls at the front.
		return remoteVideoControlsInternal[0];
	}

	private Object getOldestRemoteVideoControl(final String peerId) throws Exception
	{
		Object[] remoteVideoControlsInternal = this.getRemoteVideoControlsInternal(peerId);
		if (remoteVideoControlsInternal == null)
		{
			return null;
		}
		// The last index holds the earliest control; with [C, B, A] this returns A.
		return remoteVideoControlsInternal[ArrayExtensions.getLength(remoteVideoControlsInternal) - 1];
	}

	// endregion

	// region Properties - Raised Events

	public SingleAction<LayoutArgs> getOnLayout()
	{
		return _onLayout;
	}

	public SingleAction<LayoutCompleteArgs> getOnLayoutComplete()
	{
		return _onLayoutComplete;
	}

	/**
	 * Unlike the unhandled-exception chain, these two handlers are replaced by their setters, not
	 * combined.
	 */
	private SingleAction<LayoutArgs> _onLayout;

	private SingleAction<LayoutCompleteArgs> _onLayoutComplete;

	// endregion

	// region Properties - State

	public String[] getPeerIds()
	{
		ArrayList<String> peerIds = new ArrayList<String>();
		synchronized (_remoteVideoControlsLock)
		{
			// Copies the keys while holding the lock, so the returned array is a snapshot that
			// later adds and removes do not change.
			for (String peerId : HashMapExtensions.getKeys(_remoteVideoControlsTable))
			{
				peerIds.add(peerId);
			}
		}
		return peerIds.toArray(new String[0]);
	}

	/**
	 * Get the remote video control associated with the peerId.
	 */
	public Object getRemoteVideoControl(final String peerId) throws Exception
	{
		// Throws on a null ID, whereas the add and remove methods log a warning and return false.
		if (peerId == null)
		{
			throw new Exception("Could not get remote video control. The peer ID cannot be null.");
		}

		return this.getNewestRemoteVideoControl(peerId);
	}

	/**
	 * Get the remote video controls associated with the peerIds.
	 */
	public Object[] getRemoteVideoControls(final String[] peerIds) throws Exception
	{
		if (peerIds == null)
		{
			throw new Exception("Could not get remote video controls. The peer IDs cannot be null.");
		}

		ArrayList<Object> remoteVideoControls = new ArrayList<Object>();
		synchronized (_remoteVideoControlsLock)
		{
			for (String peerId : peerIds) {
				// Each entry is the peer's newest control or null for an unknown peer, so the
				// result stays index-aligned with peerIds; a null ID inside the array throws.
				remoteVideoControls.add(this.getRemoteVideoControl(peerId));
			}
		}
		return remoteVideoControls.toArray(new Object[0]);
	}

	/**
	 * Get all remote video controls.
	 */
	public Object[] getRemoteVideoControls() throws Exception
	{
		return this.getRemoteVideoControls(getPeerIds());
	}

	private Object[] getRemoteVideoControlsInternal(final String peerId) throws Exception
	{
		if (peerId == null)
		{
			throw new Exception("The peer ID cannot be null.");
		}

		Object[] remoteVideoControls = null;
		synchronized (_remoteVideoControlsLock)
		{
			Holder<Object[]> remoteVideoControlsHolder = new Holder<Object[]>(remoteVideoControls);
			// tryGetValue reports presence separately from the value written into the holder, and
			// a missing key always yields null here.
			boolean found = HashMapExtensions.tryGetValue(_remoteVideoControlsTable, peerId, remoteVideoControlsHolder);
			remoteVideoControls = remoteVideoControlsHolder.getValue();
			if (!found)
			{
				remoteVideoControls = null;
			}
		}
		return remoteVideoControls;
	}

	private boolean raiseUnhandledException(Exception ex) throws Exception
	{
		// Reads the field once, so a handler removed on another thread during this call cannot
		// turn the reference null between the check and the invoke.
		SingleAction<UnhandledExceptionArgs> onUnhandledExceptionAction = _onUnhandledException;
		if (onUnhandledExceptionAction != null)
		{

			UnhandledExceptionArgs unhandledExceptionArgs = new UnhandledExceptionArgs();
			unhandledExceptionArgs.setException(ex);
			{
				try
				{
					onUnhandledExceptionAction.invoke(unhandledExceptionArgs);
				}
				catch (Exception ex2)
				{
					// An exception thrown by a handler is rethrown asynchronously, but whatever
					// Handled flag was set before it is still returned.
					AsyncException.asyncThrow(ex2, "BaseLayoutManager -> OnUnhandledException");
				}
			}
			return unhandledExceptionArgs.getHandled();
		}
		return false;
	}

	public abstract void removeFromContainer(Object videoControl);

	public void removeOnUnhandledException(final SingleAction<UnhandledExceptionArgs> value)
	{
		// Removes only the given handler from the combined chain and leaves the others registered.
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>) Delegate.remove(_onUnhandledException, value);
	}

	public boolean removeRemoteVideoControl(final String peerId) throws Exception
	{
		if (peerId == null)
		{
			Log.warn("Could not remove remote video control. The peer ID cannot be null.");
			return false;
		}

		// Only the oldest control of the peer is removed per call; for an unknown peer nothing is
		// queued, yet the method still returns true.
		Object remoteVideoControl = this.getOldestRemoteVideoControl(peerId);
		if (remoteVideoControl != null)
		{
			try
			{
				final BaseLayoutManager outer = this;
				this.runOnUIThread(new DoubleAction<Object, Object>()
				{
					public void invoke(Object peerId, Object remoteVideoControl)
					{
						try
						{
							outer.removeRemoteVideoControlUI(peerId, remoteVideoControl);
						}
						catch (Exception ex)
						{
							Log.error("Could not remove remote video control.", ex);
						}
					}
				}, peerId, remoteVideoControl);
			}
			catch (Exception ex)
			{
				Log.error("Could not remove remote video control.", ex);
			}
		}

		return true;
	}

	/**
	 * Remove all remote video controls.
	 */
	public void removeRemoteVideoControls() throws Exception
	{
		this.removeRemoteVideoControls(getPeerIds());
	}

	public boolean removeRemoteVideoControls(final String[] peerIds) throws Exception
	{
		if (peerIds == null)
		{
			Log.warn("Could not remove remote video controls. The peer IDs cannot be null.");
			return false;
		}

		try
		{
			// Every control of each peer goes, not only its newest.
			ArrayList<Object[]> remoteVideoControls = new ArrayList<Object[]>();
			for (String peerId : peerIds)
			{
				// The controls are captured before queuing, so the UI step removes only controls
				// that existed at this moment; unknown peers contribute a null entry.
				remoteVideoControls.add(this.getRemoteVideoControlsInternal(peerId));
			}
			final BaseLayoutManager outer = this;
			this.runOnUIThread(new DoubleAction<Object, Object>()
			{
				public void invoke(Object peerIds, Object remoteVideoControls)
				{
					try
					{
						outer.removeRemoteVideoControlsUI(peerIds, remoteVideoControls);
					}
					catch (Exception ex)
					{
						Log.error("Could not remove remote video controls.", ex);
					}
				}
			}, peerIds, remoteVideoControls.toArray(new Object[0][]));
		}
		catch (Exception ex)
		{
			Log.error("Could not remove remote video controls.", ex);
		}

		return true;
	}

	private void removeRemoteVideoControlsUI(final Object peerIdsObj, final Object remoteVideoControlsObj) throws Exception
	{
		String[] peerIds = (String[])(peerIdsObj);
		Object[][] remoteVideoControls = (Object[][])(remoteVideoControlsObj);
		synchronized (_remoteVideoControlsLock)
		{
			_inBatch = true;
			try
			{
				for (int i = 0; i < ArrayExtensions.getLength(peerIds); i++)
				{
					// The null check skips peers that had no entry when their controls were
					// captured.
					for (int j = 0; remoteVideoControls[i] != null && j < ArrayExtensions.getLength(remoteVideoControls[i]); j++)
					{
						this.removeRemoteVideoControlUI(peerIds[i], remoteVideoControls[i][j]);
					}
				}
			}
			finally
			{
				_inBatch = false;
			}
			doLayout(); // if in batch, we didn't lay out before, so lay out now
		}
	}

	private void removeRemoteVideoControlUI(final Object peerIdObj, final Object remoteVideoControl) throws Exception
	{
		String peerId = (String)(peerIdObj);
		synchronized (_remoteVideoControlsLock)
		{
			ArrayList<Object> remoteVideoControls = new ArrayList<Object>();
			Object[] remoteVideoControlsInternal = this.getRemoteVideoControlsInternal(peerId);
			if (remoteVideoControlsInternal != null)
			{
				ArrayListExtensions.addRange(remoteVideoControls, remoteVideoControlsInternal);
			}
			// ArrayList.remove drops only the first matching entry, so a control stored twice
			// needs two removals.
			remoteVideoControls.remove(remoteVideoControl);
			removeFromContainer(remoteVideoControl);
			// An empty list removes the key instead of storing an empty array, which keeps
			// getOldestRemoteVideoControl from indexing an empty array at -1.
			if (ArrayListExtensions.getCount(remoteVideoControls) == 0)
			{
				HashMapExtensions.remove(_remoteVideoControlsTable, peerId);
			}
			else
			{
				HashMapExtensions.getItem(_remoteVideoControlsTable).put(peerId, remoteVideoControls.toArray(new Object[0]));
			}
			if (!_inBatch)
			{
				doLayout();
			}
		}
	}

	// endregion

	public void reset() throws Exception
	{
		// Remote controls are queued for removal first, then the local control; both return values
		// are ignored, and with no local control the unset call just logs a warning.
		this.removeRemoteVideoControls();
		this.unsetLocalVideoControl();
	}

	/**
	 * Run an action on the UI thread.
	 */
	public abstract void runOnUIThread(final DoubleAction<Object, Object> action, final Object obj1, final Object obj2) throws Exception;

	protected void setLayoutOrigin(LayoutOrigin value)
	{
		// The constructor sets TopLeft; subclasses can change it through this protected setter.
		_layoutOrigin = value;
	}

	/**
	 * Set the local video control.
	 */
	public boolean setLocalVideoControl(final Object localVideoControl)
	{
		if (localVideoControl == null)
		{
			Log.warn("Could not set local video control. The local video control cannot be null.");
			return false;
		}

		if (getLocalVideoControl() != null)
		{
			Log.warn("Could not set local video control. A local video control already exists.");
			return false;
		}

		if (localVideoControl != null)
		{
			try
			{
				final BaseLayoutManager outer = this;
				this.runOnUIThread(new DoubleAction<Object, Object>()
				{
					// The second argument is the null passed to runOnUIThread below.
					public void invoke(Object localVideoControl, Object obj2)
					{
						try
						{
							outer.setLocalVideoControlUI(localVideoControl, obj2);
						}
						catch (Exception ex)
						{
							Log.error("Could not set local video control.", ex);
						}
					}
				}, localVideoControl, null);
			}
			catch (Exception ex)
			{
				Log.error("Could not set local video control.", ex);
			}
		}

		return true;
	}

	private void setLocalVideoControlUI(final Object localVideoControl, final Object obj2)
	{
		// The field is assigned only when this queued action runs, and the control is stored
		// before it joins the container so that doLayout can see it.
		_localVideoControl = localVideoControl;
		addToContainer(localVideoControl);
		doLayout();
	}

	public void setOnLayout(SingleAction<LayoutArgs> value)
	{
		_onLayout = value;
	}

	public void setOnLayoutComplete(SingleAction<LayoutCompleteArgs> value)
	{
		_onLayoutComplete = value;
	}

	// region Methods - Video Control Helpers

	public boolean unsetLocalVideoControl()
	{
		// The control is read now and passed to the queued action, which removes that same object
		// from the container.
		final Object localVideoControl = getLocalVideoControl();
		if (localVideoControl == null)
		{
			Log.warn("Could not unset local video control. A local video control does not exist.");
			return false;
		}

		try
		{
			final BaseLayoutManager outer = this;
			this.runOnUIThread(new DoubleAction<Object, Object>()
			{
				public void invoke(Object localVideoControl, Object obj2)
				{
					try
					{
						outer.unsetLocalVideoControlUI(localVideoControl, obj2);
					}
					catch (Exception ex)
					{
						Log.error("Could not unset local video control.", ex);
					}
				}
			}, localVideoControl, null);
		}
		catch (Exception ex)
		{
			Log.error("Could not unset local video control.", ex);
		}

		return true;
	}

	private void unsetLocalVideoControlUI(final Object localVideoControl, final Object obj2)
	{
		// The field is cleared before the container removal and layout, so applyLayout no longer
		// sees a local control.
		_localVideoControl = null;
		removeFromContainer(localVideoControl);
		doLayout();
	}

	// endregion
}
