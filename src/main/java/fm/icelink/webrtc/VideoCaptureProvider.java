package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.Global;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.NullableInteger;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Provides a base class for building an object to provide video capture resources.
 */
public abstract class VideoCaptureProvider extends CaptureProvider
{
	public SingleAction<VideoDeviceNumberChangedArgs> addOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
	{
		_onDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>)Delegate.combine(_onDeviceNumberChanged, value);
		return value;
	}
	
	public SingleAction<VideoCaptureDisconnectedArgs> addOnDisconnected(SingleAction<VideoCaptureDisconnectedArgs> value)
	{
		_onDisconnected = (SingleAction<VideoCaptureDisconnectedArgs>)Delegate.combine(_onDisconnected, value);
		return value;
	}
	
	public SingleAction<VideoFrameCapturedArgs> addOnFrame(SingleAction<VideoFrameCapturedArgs> value)
	{
		_onFrame = (SingleAction<VideoFrameCapturedArgs>)Delegate.combine(_onFrame, value);
		return value;
	}
	
	public SingleAction<VideoCaptureMutedArgs> addOnMuted(SingleAction<VideoCaptureMutedArgs> value)
	{
		_onMuted = (SingleAction<VideoCaptureMutedArgs>)Delegate.combine(_onMuted, value);
		return value;
	}
	
	public SingleAction<VideoCapturePreviewMutedArgs> addOnPreviewMuted(SingleAction<VideoCapturePreviewMutedArgs> value)
	{
		_onPreviewMuted = (SingleAction<VideoCapturePreviewMutedArgs>)Delegate.combine(_onPreviewMuted, value);
		return value;
	}
	
	public SingleAction<VideoCapturePreviewUnmutedArgs> addOnPreviewUnmuted(SingleAction<VideoCapturePreviewUnmutedArgs> value)
	{
		_onPreviewUnmuted = (SingleAction<VideoCapturePreviewUnmutedArgs>)Delegate.combine(_onPreviewUnmuted, value);
		return value;
	}
	
	public SingleAction<VideoCaptureUnmutedArgs> addOnUnmuted(SingleAction<VideoCaptureUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<VideoCaptureUnmutedArgs>)Delegate.combine(_onUnmuted, value);
		return value;
	}
	
	/**
	 * Destroy the video capture provider.
	 */
	public abstract void destroy() throws Exception;
	
	/**
	 * Runs destroy at most once; later calls return false without raising the disconnected event.
	 * The event is raised outside the lock so handlers cannot block other callers of the destroyed
	 * check.
	 */
	boolean destroyInternal() throws Exception
	{
		synchronized (__destroyedLock)
		{
			if (__destroyed)
			{
				return false;
			}
	
			__destroyed = true;
	
			destroy();
		}
	
		// The handler field is copied to a local so a concurrent add or remove cannot make it null
		// between the check and the invoke.
		SingleAction<VideoCaptureDisconnectedArgs> onDisconnected = _onDisconnected;
		if (onDisconnected != null)
		{
			VideoCaptureDisconnectedArgs args = new VideoCaptureDisconnectedArgs();
			args.setCaptureProvider(this);
	
			onDisconnected.invoke(args);
		}
	
		return true;
	}
	
	/**
	 * Gets the index of the closest frame rate given the desired rate, FPS.
	 * 0 means choose whatever is best. -1 means this isn't supported.
	 * @param desiredFrameRate The desired frame rate, FPS.
	 * @param frameRates The available frame rates.
	 */
	public static int getClosestFrameRate(int desiredFrameRate, int[] frameRates)
	{
		// Returns -1 when there are no rates to choose from, and 0 (let the device choose) when no
		// positive rate is requested.
		if (frameRates == null)
		{
			return -1;
		}
	
		if (ArrayExtensions.getLength(frameRates) == 0)
		{
			return -1;
		}
	
		if (desiredFrameRate <= 0)
		{
			return 0;
		}
	
		int closestIndex = 0;
		int closestDistance = -1;
	
		for (int i = 0; i < ArrayExtensions.getLength(frameRates); i++)
		{
			int distance = VideoCaptureProvider.getFrameRateDistance(desiredFrameRate, frameRates[i]);
	
			// A distance of -1 marks an invalid rate, which is skipped. The first valid entry is
			// taken as the starting best.
			if (distance != -1 && (closestDistance == -1 || distance < closestDistance))
			{
				closestIndex = i;
				closestDistance = distance;
			}
		}
	
		return closestIndex;
	}
	
	/**
	 * Gets the index of the closest size given the desired width and height.
	 * 0 means choose whatever is best. -1 means this isn't supported.
	 * @param desiredWidth The desired width.
	 * @param desiredHeight The desired height.
	 * @param widths The available widths.
	 * @param heights The available heights.
	 */
	public static int getClosestSize(int desiredWidth, int desiredHeight, int[] widths, int[] heights)
	{
		// Returns -1 when either list is missing or empty, and 0 when the lists differ in length
		// or neither dimension is requested.
		if (widths == null || heights == null)
		{
			return -1;
		}
	
		if (ArrayExtensions.getLength(widths) == 0 || ArrayExtensions.getLength(heights) == 0)
		{
			return -1;
		}
	
		if (ArrayExtensions.getLength(widths) != ArrayExtensions.getLength(heights))
		{
			return 0;
		}
	
		if (desiredWidth <= 0 && desiredHeight <= 0)
		{
			return 0;
		}
	
		int closestIndex = 0;
		int closestDistance = -1;
	
		for (int i = 0; i < ArrayExtensions.getLength(widths); i++)
		{
			// Example: desired 640x480 against 800x600 gives 160 + 120 = 280; the lowest distance
			// wins, and on a tie the earlier index is kept.
			int distance = VideoCaptureProvider.getSizeDistance(desiredWidth, desiredHeight, widths[i], heights[i]);
	
			if (closestDistance == -1 || distance < closestDistance)
			{
				closestIndex = i;
				closestDistance = distance;
			}
		}
	
		return closestIndex;
	}
	
	private int __desiredClockRate;
	/**
	 * Get the desired clock rate.
	 */
	public int getDesiredClockRate()
	{
		return __desiredClockRate;
	}
	
	private NullableInteger __desiredDeviceNumber = new NullableInteger();
	/**
	 * Gets the desired device number.
	 */
	public NullableInteger getDesiredDeviceNumber()
	{
		return __desiredDeviceNumber;
	}
	
	private int __desiredFrameRate;
	/**
	 * Get the desired frame rate.
	 */
	public int getDesiredFrameRate()
	{
		return __desiredFrameRate;
	}
	
	private int __desiredHeight;
	/**
	 * Gets the desired height.
	 */
	public int getDesiredHeight()
	{
		return __desiredHeight;
	}
	
	private int __desiredWidth;
	/**
	 * Gets the desired width.
	 */
	public int getDesiredWidth()
	{
		return __desiredWidth;
	}
	
	/**
	 * Gets the available device names.
	 */
	public abstract String[] getDeviceNames();
	
	private int __deviceNumber;
	/**
	 * Gets the number of the device being used.
	 */
	public int getDeviceNumber()
	{
		return __deviceNumber;
	}
	
	/**
	 * Gets the distance between a desired and an available frame rate.
	 * -1 means the available frame rate isn't valid.
	 * @param frameRate1 The desired frame rate, FPS.
	 * @param frameRate2 The available frame rate.
	 */
	public static int getFrameRateDistance(int frameRate1, int frameRate2)
	{
		if (frameRate2 > 0)
		{
			return MathAssistant.abs(frameRate2 - frameRate1);
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Gets the number of the front facing device.
	 */
	public abstract int getFrontDeviceNumber();
	
	private boolean __destroyed;
	/**
	 * Gets whether or not the object is destroyed, or at least should not be used.
	 */
	public boolean getIsDestroyed()
	{
		synchronized (__destroyedLock)
		{
			return __destroyed;
		}
	}
	
	private boolean __initialized;
	/**
	 * Gets whether or not the object is initialized.
	 */
	public boolean getIsInitialized()
	{
		synchronized (__initializedLock)
		{
			return __initialized;
		}
	}
	
	private boolean __muted;
	/**
	 * Gets whether the video capture is muted.
	 */
	public boolean getIsMuted()
	{
		return __muted;
	}
	
	private boolean __previewMuted;
	/**
	 * Gets whether the video capture preview is muted.
	 */
	public boolean getIsPreviewMuted()
	{
		return __previewMuted;
	}
	
	private boolean __running;
	/**
	 * Gets whether the object is running.
	 */
	public boolean getIsRunning()
	{
		synchronized (__runningLock)
		{
			return __running;
		}
	}
	
	/**
	 * Get the label for the video provider.
	 */
	public abstract String getLabel();
	
	private VideoBuffer _mutedFrame;
	/**
	 * Get the frame used in place of the true video stream while video capture is muted.
	 */
	public VideoBuffer getMutedFrame()
	{
		return _mutedFrame;
	}
	
	/**
	 * Get a preview control for the video stream.
	 */
	public abstract Object getPreviewControl();
	
	/**
	 * Gets the number of the rear facing device.
	 */
	public abstract int getRearDeviceNumber();
	
	/**
	 * Gets the distance between a desired and an available size.
	 * @param width1 The desired width.
	 * @param height1 The desired height.
	 * @param width2 The available width.
	 * @param height2 The available height.
	 */
	public static int getSizeDistance(int width1, int height1, int width2, int height2)
	{
		// When only one dimension of the available size is positive, only that dimension is
		// compared. The final -1 branch can only be reached when neither earlier condition holds.
		if (width2 > 0 && height2 > 0)
		{
			return MathAssistant.abs(width2 - width1) +
				MathAssistant.abs(height2 - height1);
		}
		else if (width2 <= 0)
		{
			return MathAssistant.abs(height2 - height1);
		}
		else if (height2 <= 0)
		{
			return MathAssistant.abs(width2 - width1);
		}
		else
		{
			return -1;
		}
	}
	
	private String[] __targetPeerIds;
	/**
	 * Gets the target peer IDs to send to.
	 */
	public String[] getTargetPeerIds()
	{
		return __targetPeerIds;
	}
	
	/**
	 * Initialize the video capture provider.
	 */
	public abstract void initialize(VideoCaptureInitializeArgs captureArgs) throws Exception;
	
	/**
	 * Stores the requested parameters before calling initialize so subclasses can read them
	 * through the desired getters. Runs at most once; later calls return false and leave the
	 * stored values unchanged.
	 */
	boolean initializeInternal(VideoCaptureInitializeArgs captureArgs) throws Exception
	{
		synchronized (__initializedLock)
		{
			if (__initialized)
			{
				return false;
			}
	
			__initialized = true;
	
			__desiredDeviceNumber = captureArgs.getDeviceNumber();
			__desiredHeight = captureArgs.getHeight();
			__desiredWidth = captureArgs.getWidth();
			__desiredFrameRate = captureArgs.getFrameRate();
			__desiredClockRate = captureArgs.getClockRate();
	
			initialize(captureArgs);
	
			return true;
		}
	}
	
	/**
	 * Mute the video capture. While muted, the muted frame, if one is set,
	 * is raised in place of captured frames until unmute is called.
	 */
	public boolean mute()
	{
		// Only a real state change raises the muted event; a second mute returns false and raises
		// nothing. The event fires after the lock is released.
		synchronized (__mutedLock)
		{
			if (__muted)
			{
				return false;
			}
			else
			{
				__muted = true;
			}
		}
	
		SingleAction<VideoCaptureMutedArgs> onMuted = _onMuted;
		if (onMuted != null)
		{
			VideoCaptureMutedArgs args = new VideoCaptureMutedArgs();
			args.setCaptureProvider(this);
	
			onMuted.invoke(args);
		}
	
		return true;
	}
	
	/**
	 * Mutes the video capture preview.
	 */
	public boolean mutePreview()
	{
		synchronized (__previewMutedLock)
		{
			if (__previewMuted)
			{
				return false;
			}
			else
			{
				__previewMuted = true;
			}
		}
	
		SingleAction<VideoCapturePreviewMutedArgs> onPreviewMuted = _onPreviewMuted;
		if (onPreviewMuted != null)
		{
			VideoCapturePreviewMutedArgs args = new VideoCapturePreviewMutedArgs();
			args.setCaptureProvider(this);
	
			onPreviewMuted.invoke(args);
		}
	
		return true;
	}
	
	private volatile boolean _lastImageWasMuted = false;
	/**
	 * Raise a video frame.
	 */
	protected void raiseFrame(VideoBuffer buffer, String[] targetPeerIds)
	{
		// Encoded buffers are passed through unchanged even while muted; only raw frames are
		// replaced by the muted frame.
		if (!buffer.getEncoded())
		{
			if (getIsMuted() && getMutedFrame() != null)
			{
				buffer = getMutedFrame();
			}
		}
	
		boolean lastImageWasMuted = _lastImageWasMuted;
		// Compares with the current muted frame, so a frame that already is the muted frame also
		// counts as muted.
		boolean currentImageIsMuted = Global.equals(buffer, getMutedFrame());
	
		if (currentImageIsMuted)
		{
			// A fresh buffer wraps the muted frame's planes so flags set below, such as reset key
			// frame, do not stick to the shared muted frame. Its encoded-data cache starts empty.
			buffer = new VideoBuffer(
				buffer.getWidth(),
				buffer.getHeight(),
				buffer.getRotate(),
				buffer.getPlanes(),
				buffer.getFormat());
		}
	
		// A key frame is requested whenever output switches between muted and live frames, in
		// either direction, so the receiver can decode the new content.
		if (!Global.equals(lastImageWasMuted, currentImageIsMuted))
		{
			buffer.setResetKeyFrame(true);
		}
	
		SingleAction<VideoFrameCapturedArgs> onFrame = _onFrame;
		if (onFrame != null)
		{
			VideoFrameCapturedArgs args = new VideoFrameCapturedArgs();
			args.setCaptureProvider(this);
			args.setBuffer(buffer);
			args.setPeerIds(targetPeerIds);
	
			onFrame.invoke(args);
		}
	
		// Updated only after handlers run, so the next frame compares against the state that was
		// actually delivered.
		_lastImageWasMuted = currentImageIsMuted;
	}
	
	/**
	 * Raise a video frame.
	 */
	protected void raiseFrame(VideoBuffer buffer)
	{
		raiseFrame(buffer, getTargetPeerIds());
	}
	
	public void removeOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
	{
		_onDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>)Delegate.remove(_onDeviceNumberChanged, value);
	}
	
	public void removeOnDisconnected(SingleAction<VideoCaptureDisconnectedArgs> value)
	{
		_onDisconnected = (SingleAction<VideoCaptureDisconnectedArgs>)Delegate.remove(_onDisconnected, value);
	}
	
	public void removeOnFrame(SingleAction<VideoFrameCapturedArgs> value)
	{
		_onFrame = (SingleAction<VideoFrameCapturedArgs>)Delegate.remove(_onFrame, value);
	}
	
	public void removeOnMuted(SingleAction<VideoCaptureMutedArgs> value)
	{
		_onMuted = (SingleAction<VideoCaptureMutedArgs>)Delegate.remove(_onMuted, value);
	}
	
	public void removeOnPreviewMuted(SingleAction<VideoCapturePreviewMutedArgs> value)
	{
		_onPreviewMuted = (SingleAction<VideoCapturePreviewMutedArgs>)Delegate.remove(_onPreviewMuted, value);
	}
	
	public void removeOnPreviewUnmuted(SingleAction<VideoCapturePreviewUnmutedArgs> value)
	{
		_onPreviewUnmuted = (SingleAction<VideoCapturePreviewUnmutedArgs>)Delegate.remove(_onPreviewUnmuted, value);
	}
	
	public void removeOnUnmuted(SingleAction<VideoCaptureUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<VideoCaptureUnmutedArgs>)Delegate.remove(_onUnmuted, value);
	}
	
	private Object __initializedLock;
	private Object __runningLock;
	private Object __destroyedLock;
	/**
	 * Mute and preview mute have separate locks, so muting one never waits on the other. Their
	 * flags are read without these locks in the getters.
	 */
	private Object __mutedLock = new Object();
	private Object __previewMutedLock = new Object();
	
	private SingleAction<VideoDeviceNumberChangedArgs> _onDeviceNumberChanged;
	/**
	 * Sets the number of the device being used and raises the device number changed event.
	 */
	public void setDeviceNumber(int value)
	{
		// The previous value is captured first so the event can report both old and new numbers.
		// The event fires even when the value is unchanged.
		int lastDeviceNumber = __deviceNumber;
		__deviceNumber = value;
	
		SingleAction<VideoDeviceNumberChangedArgs> onDeviceNumberChanged = _onDeviceNumberChanged;
		if (onDeviceNumberChanged != null)
		{
			VideoDeviceNumberChangedArgs args = new VideoDeviceNumberChangedArgs();
			args.setCaptureProvider(this);
			args.setLastDeviceNumber(lastDeviceNumber);
			args.setDeviceNumber(value);
	
			onDeviceNumberChanged.invoke(args);
		}
	}
	
	private SingleAction<VideoCaptureDisconnectedArgs> _onDisconnected;
	private SingleAction<VideoFrameCapturedArgs> _onFrame;
	private SingleAction<VideoCaptureMutedArgs> _onMuted;
	private SingleAction<VideoCapturePreviewMutedArgs> _onPreviewMuted;
	private SingleAction<VideoCapturePreviewUnmutedArgs> _onPreviewUnmuted;
	private SingleAction<VideoCaptureUnmutedArgs> _onUnmuted;
	/**
	 * Set the frame used in place of the true video stream while video capture is muted.
	 */
	public void setMutedFrame(VideoBuffer value)
	{
		_mutedFrame = value;
	}
	
	/**
	 * Set the target peer IDs to send to.
	 */
	public void setTargetPeerIds(String[] value)
	{
		__targetPeerIds = value;
	}
	
	/**
	 * Start the video capture.
	 */
	public abstract boolean start() throws Exception;
	
	/**
	 * Calls start only when not already running. The running flag is set before start, so it stays
	 * true even if start returns false or throws.
	 */
	boolean startInternal() throws Exception
	{
		synchronized (__runningLock)
		{
			if (__running)
			{
				return false;
			}
	
			__running = true;
	
			return start();
		}
	}
	
	/**
	 * Stop the video capture.
	 */
	public abstract void stop() throws Exception;
	
	/**
	 * The running flag is cleared before stop, so it reads false even if stop throws.
	 */
	boolean stopInternal() throws Exception
	{
		synchronized (__runningLock)
		{
			if (!__running)
			{
				return false;
			}
	
			__running = false;
			stop();
	
			return true;
		}
	}
	
	/**
	 * Switch the video capture resolution.
	 */
	public boolean switchParameters(int width, int height, int frameRate)
	{
		// All zeros, or values equal to the current desired ones, are treated as no change and
		// succeed without restarting capture.
		if (
			(width == 0 && height == 0 && frameRate == 0) ||
			(width == getDesiredWidth() && height == getDesiredHeight() && frameRate == getDesiredFrameRate())
		)
		{
			return true;
		}

		try
		{
			// Capture is stopped before the desired values change and restarted after, so the new
			// parameters take effect on restart. A paused or unstarted capture stays so and takes
			// them when it starts. A zero argument keeps the current value for that parameter.
			boolean wasRunning = stopInternal();

			if (width != 0)
			{	
				__desiredWidth = width;
			}

			if (height != 0)
			{	
				__desiredHeight = height;
			}

			if (frameRate != 0)
			{
				__desiredFrameRate = frameRate;
			}

			return wasRunning ? startInternal() : true;
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not set video capture resolution to {0}x{1}.",
				IntegerExtensions.toString(width),
				IntegerExtensions.toString(height)), ex);
			return false;
		}
	}
	
	/**
	 * Switch the video capture device.
	 */
	public boolean switchToDeviceNumber(int deviceNumber)
	{
		// Compares against the device in use, not the desired one, and succeeds without restarting
		// when it is already selected.
		if (deviceNumber != __deviceNumber)
		{
			try
			{
				boolean wasRunning = stopInternal();

				__desiredDeviceNumber = new NullableInteger(deviceNumber);

				// A paused or unstarted capture takes the device when it starts.
				return wasRunning ? startInternal() : true;
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not switch video capture to device {0}.", 
					IntegerExtensions.toString(deviceNumber)),
					ex);
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Unmute the video capture.
	 */
	public boolean unmute()
	{
		// Only a real change raises the unmuted event; a second unmute returns false.
		synchronized (__mutedLock)
		{
			if (!__muted)
			{
				return false;
			}			
			else
			{
				__muted = false;
			}
		}
	
		SingleAction<VideoCaptureUnmutedArgs> onUnmuted = _onUnmuted;
		if (onUnmuted != null)
		{
			VideoCaptureUnmutedArgs args = new VideoCaptureUnmutedArgs();
			args.setCaptureProvider(this);
	
			onUnmuted.invoke(args);
		}
	
		return true;
	}
	
	/**
	 * Unmutes the video capture preview.
	 */
	public boolean unmutePreview()
	{
		synchronized (__previewMutedLock)
		{
			if (!__previewMuted)
			{
				return false;
			}
			else
			{
				__previewMuted = false;
			}
		}
	
		SingleAction<VideoCapturePreviewUnmutedArgs> onPreviewUnmuted = _onPreviewUnmuted;
		if (onPreviewUnmuted != null)
		{
			VideoCapturePreviewUnmutedArgs args = new VideoCapturePreviewUnmutedArgs();
			args.setCaptureProvider(this);
	
			onPreviewUnmuted.invoke(args);
		}
	
		return true;
	}
	
	/**
	 * Initializes a new video capture provider.
	 */
	protected VideoCaptureProvider()
	{
		// Locks are created here rather than in field initializers; they must exist before any
		// Internal method is called.
		__initialized = false;
		__running = false;
		__destroyed = false;
		__initializedLock = new Object();
		__runningLock = new Object();
		__destroyedLock = new Object();
		__targetPeerIds = null;
		_lastImageWasMuted = false;
	}
}
