package fm.icelink.webrtc;

import fm.Delegate;
import fm.LockedRandomizer;
import fm.SingleAction;

/**
 * Provides a base class for building an object to render video.
 */
public abstract class VideoRenderProvider
{
	private boolean __initialized = false;
	/**
	 * Volatile because renderInternal reads it without taking __destroyedLock.
	 */
	private volatile boolean __destroyed = false;
	/**
	 * Volatile because renderInternal and getIsMuted read it without taking __mutedLock.
	 */
	private volatile boolean __muted = false;
	private Object __initializedLock = new Object();
	private Object __destroyedLock = new Object();
	private Object __mutedLock = new Object();
	
	/**
	 * Both fields start null, meaning no handler; mute and unmute check for that.
	 */
	private SingleAction<VideoRenderMutedArgs> _onMuted;
	private SingleAction<VideoRenderUnmutedArgs> _onUnmuted;
	
	/**
	 * Initializes a new video render provider.
	 */
	protected VideoRenderProvider()
	{
	}
	
	public SingleAction<VideoRenderMutedArgs> addOnMuted(SingleAction<VideoRenderMutedArgs> value)
	{
		_onMuted = (SingleAction<VideoRenderMutedArgs>)Delegate.combine(_onMuted, value);
		// The handler is returned so the caller can keep it for the matching remove.
		return value;
	}
	
	public void removeOnMuted(SingleAction<VideoRenderMutedArgs> value)
	{
		_onMuted = (SingleAction<VideoRenderMutedArgs>)Delegate.remove(_onMuted, value);
	}
	
	public SingleAction<VideoRenderUnmutedArgs> addOnUnmuted(SingleAction<VideoRenderUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<VideoRenderUnmutedArgs>)Delegate.combine(_onUnmuted, value);
		return value;
	}
	
	public void removeOnUnmuted(SingleAction<VideoRenderUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<VideoRenderUnmutedArgs>)Delegate.remove(_onUnmuted, value);
	}
	
	/**
	 * Gets the control that displays the video, if any.
	 */
	public abstract Object getControl();
	
	/**
	 * Initializes the video render provider.
	 */
	public abstract void initialize(VideoRenderInitializeArgs renderArgs) throws Exception;
	
	/**
	 * Runs initialize at most once; later calls return false. The flag is set before initialize
	 * runs, so an initialize that throws still leaves the provider marked initialized.
	 */
	boolean initializeInternal(VideoRenderInitializeArgs renderArgs) throws Exception
	{
		synchronized (__initializedLock)
		{
			if (__initialized)
			{
				return false;
			}
	
			__initialized = true;
	
			initialize(renderArgs);
	
			return true;
		}
	}
	
	/**
	 * Destroys the video render provider.
	 */
	public abstract void destroy() throws Exception;
	
	/**
	 * Runs destroy at most once; later calls return false.
	 */
	boolean destroyInternal() throws Exception
	{
		synchronized (__destroyedLock)
		{
			if (__destroyed)
			{
				return false;
			}
	
			// Set before destroy runs, so a destroy that throws is not run again.
			__destroyed = true;
	
			destroy();
	
			return true;
		}
	}
	
	/**
	 * Renders a video frame.
	 */
	public abstract void render(VideoBuffer frame) throws Exception;
	
	/**
	 * Renders the frame unless the provider is muted or destroyed.
	 */
	void renderInternal(VideoBuffer frame) throws Exception
	{
		// Read without a lock, so a frame already past this check may still render after a mute or
		// destroy.
		if (__muted || __destroyed)
		{
			return;
		}
	
		render(frame);
	}
	
	/**
	 * Gets whether the video render is muted.
	 */
	public boolean getIsMuted()
	{
		return __muted;
	}
	
	/**
	 * Mutes the video render. Only a real change raises the muted event; a second mute returns
	 * false.
	 */
	public boolean mute()
	{
		synchronized (__mutedLock)
		{
			if (__muted)
			{
				return false;
			}
			// The lock is released before the event, so handlers do not run while __mutedLock is
			// held.
			__muted = true;
		}
	
		// Copied to a local so a concurrent remove cannot change the field between the check and
		// the call.
		SingleAction<VideoRenderMutedArgs> onMuted = _onMuted;
		if (onMuted != null)
		{
			VideoRenderMutedArgs args = new VideoRenderMutedArgs();
			args.setRenderProvider(this);
	
			onMuted.invoke(args);
		}
	
		return true;
	}
	
	/**
	 * Unmutes the video render. Only a real change raises the unmuted event; a second unmute
	 * returns false.
	 */
	public boolean unmute()
	{
		synchronized (__mutedLock)
		{
			if (!__muted)
			{
				return false;
			}
			__muted = false;
		}
	
		// Copied to a local so a concurrent remove cannot change the field between the check and
		// the call.
		SingleAction<VideoRenderUnmutedArgs> onUnmuted = _onUnmuted;
		if (onUnmuted != null)
		{
			VideoRenderUnmutedArgs args = new VideoRenderUnmutedArgs();
			args.setRenderProvider(this);
	
			onUnmuted.invoke(args);
		}
	
		return true;
	}
	
	/**
	 * Decides by chance whether to drop a packet.
	 * @param dropPacketProbability The chance of a drop, 0 (never) to 100 (always) per cent.
	 */
	protected boolean shouldDropPacket(int dropPacketProbability)
	{
		// E.g. 25 drops about one packet in four.
		return LockedRandomizer.next(100) < dropPacketProbability;
	}
	
	/**
	 * Decides by chance whether to delay a packet.
	 * @param delayPacketProbability The chance of a delay, 0 (never) to 100 (always) per cent.
	 */
	protected boolean shouldDelayPacket(int delayPacketProbability)
	{
		return LockedRandomizer.next(100) < delayPacketProbability;
	}
	
	/**
	 * Picks a packet delay by chance.
	 * @param delayPacketMaximum The longest delay, in milliseconds.
	 * @return A delay from 0 to the maximum, in milliseconds.
	 */
	protected int getPacketDelay(int delayPacketMaximum)
	{
		// The +1 makes the maximum itself reachable; e.g. 50 gives 0 to 50 ms.
		return LockedRandomizer.next(delayPacketMaximum + 1);
	}
}
