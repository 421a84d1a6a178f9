package fm.icelink.webrtc;

public abstract class AudioCaptureProvider extends CaptureProvider {
	private boolean __initialized = false;
	private boolean __running = false;
	private boolean __destroyed = false;
	private Object __mutedLock = new Object();
	private Object __initializedLock = new Object();
	private Object __runningLock = new Object();
	private Object __destroyedLock = new Object();
	private volatile boolean __wasRunning;
	private volatile boolean __resetTimestamp;
	private boolean __muted;
	private float __volume = 1.0F;
	private String[] __targetPeerIds = null;
	private int __deviceNumber;
	private fm.NullableInteger __desiredDeviceNumber = new fm.NullableInteger();
	private int __desiredClockRate;
	private int __desiredChannels;

	/**
	 * Initializes a new instance of the audio capture provider.
	 */
	protected AudioCaptureProvider() {
	}

	/**
	 * Amount of volume which should be applied to the captured audio.
	 */
	public float getVolume() {
		return __volume;
	}
	public void setVolume(float value) {
		// Negative volumes are raised to 0. There is no upper bound, so values above 1 amplify and
		// rely on the clamp in raiseFrame.
		__volume = fm.MathAssistant.max(value, 0.0F);
	}

	/**
	 * Raised when the capture has levels.
	 */
	private fm.SingleAction<AudioCaptureLevelArgs> _onLevel;
	public fm.SingleAction<AudioCaptureLevelArgs> addOnLevel(fm.SingleAction<AudioCaptureLevelArgs> value) {
		_onLevel = (fm.SingleAction) fm.Delegate.combine(_onLevel, value);
		return value;
	}
	public void removeOnLevel(fm.SingleAction<AudioCaptureLevelArgs> value) {
		_onLevel = (fm.SingleAction) fm.Delegate.remove(_onLevel, value);
	}

	/**
	 * Determines if the audio capture provider is destroyed.
	 */
	public boolean getIsDestroyed() {
		synchronized (__destroyedLock) {
			return __destroyed;
		}
	}

	/**
	 * Raised when the audio capture device is disconnected.
	 */
	private fm.SingleAction<AudioCaptureDisconnectedArgs> _onDisconnected;
	public fm.SingleAction<AudioCaptureDisconnectedArgs> addOnDisconnected(fm.SingleAction<AudioCaptureDisconnectedArgs> value) {
		_onDisconnected = (fm.SingleAction) fm.Delegate.combine(_onDisconnected, value);
		return value;
	}
	public void removeOnDisconnected(fm.SingleAction<AudioCaptureDisconnectedArgs> value) {
		_onDisconnected = (fm.SingleAction) fm.Delegate.remove(_onDisconnected, value);
	}

	public abstract void destroy() throws Exception;
	/**
	 * This runs at most once. The flag is set before the subclass destroy() runs, so an exception
	 * from destroy() still leaves the provider marked destroyed. The disconnected event is raised
	 * outside the lock, so handlers may call back into the provider.
	 */
	boolean destroyInternal() throws Exception {
		synchronized (__destroyedLock) {
			if (__destroyed) {
				return false;
			}

			__destroyed = true;

			this.destroy();
		}

		fm.SingleAction<AudioCaptureDisconnectedArgs> onDisconnected = _onDisconnected;
		if (onDisconnected != null) {
			AudioCaptureDisconnectedArgs e = new AudioCaptureDisconnectedArgs();
			e.setCaptureProvider(this);
			onDisconnected.invoke(e);
		}

		return true;
	}

	/**
	 * Names of the capture devices which are attached to the system.
	 */
	public abstract String[] getDeviceNames();

	/**
	 * Number of the current capture device.
	 */
	public int getDeviceNumber() {
		return __deviceNumber;
	}

	/**
	 * Desired number of the current capture device.
	 */
	public fm.NullableInteger getDesiredDeviceNumber() {
		return __desiredDeviceNumber;
	}

	/**
	 * Desired channel count.
	 */
	public int getDesiredChannels() {
		return __desiredChannels;
	}

	/**
	 * Desired number of samples captured per second.
	 */
	public int getDesiredClockRate() {
		return __desiredClockRate;
	}

	/**
	 * Raised when the audio capture device number changes.
	 */
	private fm.SingleAction<AudioDeviceNumberChangedArgs> _onDeviceNumberChanged;
	public fm.SingleAction<AudioDeviceNumberChangedArgs> addOnDeviceNumberChanged(fm.SingleAction<AudioDeviceNumberChangedArgs> value) {
		_onDeviceNumberChanged = (fm.SingleAction) fm.Delegate.combine(_onDeviceNumberChanged, value);
		return value;
	}
	public void removeOnDeviceNumberChanged(fm.SingleAction<AudioDeviceNumberChangedArgs> value) {
		_onDeviceNumberChanged = (fm.SingleAction) fm.Delegate.remove(_onDeviceNumberChanged, value);
	}

	/**
	 * Raised when a audio capture frame is captured.
	 */
	private fm.SingleAction<AudioFrameCapturedArgs> _onFrame;
	public fm.SingleAction<AudioFrameCapturedArgs> addOnFrame(fm.SingleAction<AudioFrameCapturedArgs> value) {
		_onFrame = (fm.SingleAction) fm.Delegate.combine(_onFrame, value);
		return value;
	}
	public void removeOnFrame(fm.SingleAction<AudioFrameCapturedArgs> value) {
		_onFrame = (fm.SingleAction) fm.Delegate.remove(_onFrame, value);
	}

	/**
	 * A human readable name for the capture provider.
	 */
	public abstract String getLabel();

	/**
	 * Determines if the audio capture provider is initialized.
	 */
	public boolean getIsInitialized() {
		synchronized (__initializedLock) {
			return __initialized;
		}
	}

	/**
	 * Determines if audio capture is muted.
	 */
	public boolean getIsMuted() {
		return __muted;
	}

	/**
	 * Raised when the audio capture is muted.
	 */
	private fm.SingleAction<AudioCaptureMutedArgs> _onMuted;
	public fm.SingleAction<AudioCaptureMutedArgs> addOnMuted(fm.SingleAction<AudioCaptureMutedArgs> value) {
		_onMuted = (fm.SingleAction) fm.Delegate.combine(_onMuted, value);
		return value;
	}
	public void removeOnMuted(fm.SingleAction<AudioCaptureMutedArgs> value) {
		_onMuted = (fm.SingleAction) fm.Delegate.remove(_onMuted, value);
	}

	/**
	 * Raised when the audio capture is unmuted.
	 */
	private fm.SingleAction<AudioCaptureUnmutedArgs> _onUnmuted;
	public fm.SingleAction<AudioCaptureUnmutedArgs> addOnUnmuted(fm.SingleAction<AudioCaptureUnmutedArgs> value) {
		_onUnmuted = (fm.SingleAction) fm.Delegate.combine(_onUnmuted, value);
		return value;
	}
	public void removeOnUnmuted(fm.SingleAction<AudioCaptureUnmutedArgs> value) {
		_onUnmuted = (fm.SingleAction) fm.Delegate.remove(_onUnmuted, value);
	}

	/**
	 * Determines if the audio capture provider is running.
	 */
	public boolean getIsRunning() {
		synchronized (__runningLock) {
			return __running;
		}
	}

	/**
	 * Peer IDs of the targets of the audio capture.
	 */
	public String[] getTargetPeerIds() {
		return __targetPeerIds;
	}
	public void setTargetPeerIds(String[] value) {
		__targetPeerIds = value;
	}

	/**
	 * Instructs the audio capture provider to switch to the provided device number.
	 * @param deviceNumber Desired device number.
	 */
	public boolean switchToDeviceNumber(int deviceNumber) {
		// Switching to the current device number is a no-op reported as success. Otherwise a
		// running provider is restarted with the new desired number, a paused one takes it when it
		// starts, and any exception is logged and returns false.
		if (deviceNumber != __deviceNumber) {
			try {
				boolean wasRunning = this.stopInternal();
				__desiredDeviceNumber = new fm.NullableInteger(deviceNumber);
				return wasRunning ? this.startInternal() : true;
			} catch (Exception e) {
				fm.Log.error(fm.StringExtensions.format("Could not switch audio capture to device {0}.", fm.IntegerExtensions.toString(deviceNumber)), e);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Initializes the audio capture provider with the supplied options.
	 * @param captureArgs Options to use.
	 */
	public abstract void initialize(AudioCaptureInitializeArgs captureArgs) throws Exception;
	/**
	 * A second call returns false without changing the desired settings. A subclass initialize()
	 * that throws still leaves the provider marked initialized.
	 */
	boolean initializeInternal(AudioCaptureInitializeArgs captureArgs) throws Exception {
		synchronized (__initializedLock) {
			if (__initialized) {
				return false;
			}

			__initialized = true;

			__resetTimestamp = false;

			__desiredDeviceNumber = captureArgs.getDeviceNumber();
			__desiredClockRate = captureArgs.getClockRate();
			__desiredChannels = captureArgs.getChannels();

			this.initialize(captureArgs);

			return true;
		}
	}

	/**
	 * Mutes the audio capture provider.
	 */
	public boolean mute() {
		// The flag changes under the lock, but the event fires outside it. The event fires only on
		// a real transition, so repeated mute() calls raise it once.
		synchronized (__mutedLock) {
			if (__muted) {
				return false;
			}
			__muted = true;
		}

		fm.SingleAction<AudioCaptureMutedArgs> onMuted = _onMuted;
		if (onMuted != null) {
			AudioCaptureMutedArgs e = new AudioCaptureMutedArgs();
			e.setCaptureProvider(this);
			onMuted.invoke(e);
		}

		return true;
	}

	/**
	 * Sets the device number.
	 * @param value Number to set.
	 */
	protected void setDeviceNumber(int value) {
		// This event fires on every call, even when the value is unchanged.
		int lastDeviceNumber = __deviceNumber;
		__deviceNumber = value;

		fm.SingleAction<AudioDeviceNumberChangedArgs> onDeviceNumberChanged = _onDeviceNumberChanged;
		if (onDeviceNumberChanged != null) {
			AudioDeviceNumberChangedArgs e = new AudioDeviceNumberChangedArgs();
			e.setCaptureProvider(this);
			e.setLastDeviceNumber(lastDeviceNumber);
			e.setDeviceNumber(value);
			onDeviceNumberChanged.invoke(e);
		}
	}

	/**
	 * Providers should call this method to raise a audio capture frame.
	 * @param buffer Captured audio buffer.
	 */
	protected void raiseFrame(AudioBuffer buffer) {
		this.raiseFrame(buffer, this.getTargetPeerIds());
	}

	/**
	 * Providers should call this method to raise a audio capture frame.
	 * @param buffer Captured audio buffer.
	 * @param peerIds Peer IDs for whom the buffer is intended.
	 */
	protected void raiseFrame(AudioBuffer buffer, String[] peerIds) {
		// Only 16-bit PCM is touched here: encoded buffers and odd lengths skip volume, mute and
		// level, yet still reach the frame event below.
		if (!buffer.getEncoded() && (buffer.getLength() % 2 == 0)) {
			if (this.getIsMuted()) {
				buffer.mute();
			}
			else if (this.getVolume() != 1) {
				// Each sample is a 16-bit PCM short, so the loop steps two bytes at a time. The
				// product is clamped to the short range before the cast, so gain above 1 saturates
				// rather than wraps.
				for (int i = buffer.getIndex(); i < buffer.getIndex() + buffer.getLength(); i += 2) {
					float sample = SoundUtility.readPcmShort(buffer.getData(), i);
					sample *= this.getVolume();
					if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
					if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
					SoundUtility.writePcmShort((short)sample, buffer.getData(), i);
				}
			}

			fm.SingleAction<AudioCaptureLevelArgs> onLevel = _onLevel;
			if (onLevel != null) {
				double sumValue = 0;
				// The valid bytes run from the index to index + length, two bytes per sample.
				int samples = (buffer.getLength() / 2);
				for (int i = buffer.getIndex(); i < buffer.getIndex() + buffer.getLength(); i += 2) {
					float sample = AudioBuffer.floatFromShort(SoundUtility.readPcmShort(buffer.getData(), i));
					sumValue += fm.MathAssistant.pow(sample, 2.0);
				}
				// The level is the RMS of the samples as converted by floatFromShort. For
				// instance, samples of 0.5 and -0.5 give sqrt((0.25 + 0.25) / 2) = 0.5.
				double level = fm.MathAssistant.sqrt(sumValue / samples);

				AudioCaptureLevelArgs e = new AudioCaptureLevelArgs();
				e.setCaptureProvider(this);
				e.setLevel(level);
				onLevel.invoke(e);
			}
		}

		// A reset already flagged on the buffer is kept. The pending reset from a restart is
		// applied once and then cleared, so only the first frame after start carries it.
		buffer.setResetTimestamp(buffer.getResetTimestamp() || __resetTimestamp);
		__resetTimestamp = false;

		fm.SingleAction<AudioFrameCapturedArgs> onFrame = _onFrame;
		if (onFrame != null) {
			AudioFrameCapturedArgs e = new AudioFrameCapturedArgs();
			e.setCaptureProvider(this);
			e.setBuffer(buffer);
			e.setPeerIds(peerIds);
			onFrame.invoke(e);
		}
	}

	/**
	 * Starts the audio capture provider.
	 */
	public abstract boolean start() throws Exception;
	/**
	 * Starting after a previous stop requests a timestamp reset on the next raised frame. The
	 * first start never does. If start() throws, __running stays true.
	 */
	boolean startInternal() throws Exception {
		synchronized (__runningLock) {
			if (__running) {
				return false;
			}

			__running = true;

			if (__wasRunning) {
				__resetTimestamp = true;
			}

			return this.start();
		}
	}

	/**
	 * Stops the audio capture provider.
	 */
	public abstract void stop() throws Exception;
	/**
	 * __wasRunning is set only after stop() returns. If stop() throws, no reset is requested on
	 * the next start.
	 */
	boolean stopInternal() throws Exception {
		synchronized (__runningLock) {
			if (!__running) {
				return false;
			}

			__running = false;

			this.stop();

			__wasRunning = true;

			return true;
		}
	}

	/**
	 * Unmutes the audio capture provider.
	 */
	public boolean unmute() {
		// This mirrors mute(). The event fires outside the lock, and only when the state actually
		// changes.
		synchronized (__mutedLock) {
			if (!__muted) {
				return false;
			}
			__muted = false;
		}

		fm.SingleAction<AudioCaptureUnmutedArgs> onUnmuted = _onUnmuted;
		if (onUnmuted != null) {
			AudioCaptureUnmutedArgs e = new AudioCaptureUnmutedArgs();
			e.setCaptureProvider(this);
			onUnmuted.invoke(e);
		}

		return true;
	}
}
