package fm.icelink.webrtc;

import fm.Delegate;
import fm.LockedRandomizer;
import fm.MathAssistant;
import fm.SingleAction;

/**
 * Provides a base class for building an object to render audio.
 */
public abstract class AudioRenderProvider
{
	/**
	 * Only read under its lock, so it needs no volatile; the destroyed and muted flags are
	 * volatile because renderInternal reads them without a lock.
	 */
	private boolean __initialized = false;
	private volatile boolean __destroyed = false;
	private volatile boolean __muted = false;
	private Object __initializedLock = new Object();
	private Object __destroyedLock = new Object();
	private Object __mutedLock = new Object();
	
	private SingleAction<AudioRenderMutedArgs> _onMuted;
	private SingleAction<AudioRenderUnmutedArgs> _onUnmuted;
	
	/**
	 * Initializes a new audio render provider.
	 */
	protected AudioRenderProvider()
	{
	}
	
	public SingleAction<AudioRenderMutedArgs> addOnMuted(SingleAction<AudioRenderMutedArgs> value)
	{
		// The handler is returned so the caller can keep it and pass it to removeOnMuted later.
		_onMuted = (SingleAction<AudioRenderMutedArgs>)Delegate.combine(_onMuted, value);
		return value;
	}
	
	public void removeOnMuted(SingleAction<AudioRenderMutedArgs> value)
	{
		_onMuted = (SingleAction<AudioRenderMutedArgs>)Delegate.remove(_onMuted, value);
	}
	
	public SingleAction<AudioRenderUnmutedArgs> addOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<AudioRenderUnmutedArgs>)Delegate.combine(_onUnmuted, value);
		return value;
	}
	
	public void removeOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<AudioRenderUnmutedArgs>)Delegate.remove(_onUnmuted, value);
	}
	
	/**
	 * Initializes the audio render provider.
	 */
	public abstract void initialize(AudioRenderInitializeArgs renderArgs) throws Exception;
	
	/**
	 * Runs initialize at most once; later calls return false. The flag is set before initialize
	 * runs, so an initialize that throws still leaves the provider marked initialized.
	 */
	boolean initializeInternal(AudioRenderInitializeArgs renderArgs) throws Exception
	{
		synchronized (__initializedLock)
		{
			if (__initialized)
			{
				return false;
			}
	
			__initialized = true;
	
			// initialize runs while the lock is held, so a second caller waits until it finishes
			// and then gets false.
			initialize(renderArgs);
	
			return true;
		}
	}
	
	/**
	 * Destroys the audio render provider.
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
	
			__destroyed = true;
	
			// destroy runs while the lock is held, so a concurrent caller waits until it finishes
			// and then gets false.
			destroy();
	
			return true;
		}
	}
	
	/**
	 * Renders a audio frame.
	 */
	public abstract void render(AudioBuffer frame) throws Exception;
	
	/**
	 * Renders the frame unless the provider is muted or destroyed.
	 */
	void renderInternal(AudioBuffer frame) throws Exception
	{
		// Unlocked reads: a mute or destroy that lands after this check does not stop the frame
		// already passing.
		if (__muted || __destroyed)
		{
			return;
		}
	
		render(frame);
	}
	
	private float __volume = 1.0F;
	/**
	 * Gets the volume at which the provider plays the audio, 1 for unchanged.
	 */
	public float getVolume()
	{
		return __volume;
	}
	/**
	 * Sets the volume at which the provider plays the audio. Negative volumes are raised to 0.
	 */
	public void setVolume(float value)
	{
		// Only the lower bound is enforced: -0.5 becomes 0, while values above 1 pass through
		// unchanged.
		__volume = MathAssistant.max(value, 0.0F);
	}
	
	/**
	 * Gets whether the audio render is muted.
	 */
	public boolean getIsMuted()
	{
		return __muted;
	}
	
	/**
	 * Mutes the audio render. Only a real change raises the muted event; a second mute returns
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
			// Handlers run after the lock is released, so a slow handler does not hold up other
			// mute or unmute calls; by then the state may already have changed again.
			__muted = true;
		}
	
		// The field is read once into a local, so a handler removed concurrently cannot leave a
		// null to be invoked.
		SingleAction<AudioRenderMutedArgs> onMuted = _onMuted;
		if (onMuted != null)
		{
			AudioRenderMutedArgs args = new AudioRenderMutedArgs();
			args.setRenderProvider(this);
	
			onMuted.invoke(args);
		}
	
		return true;
	}
	
	/**
	 * Unmutes the audio render. Only a real change raises the unmuted event; a second unmute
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
	
		SingleAction<AudioRenderUnmutedArgs> onUnmuted = _onUnmuted;
		if (onUnmuted != null)
		{
			AudioRenderUnmutedArgs args = new AudioRenderUnmutedArgs();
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
		// For example, 25 drops about one packet in four.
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
		// The + 1 lets the maximum itself be picked; 200 gives a delay of 0 to 200 ms.
		return LockedRandomizer.next(delayPacketMaximum + 1);
	}
}
