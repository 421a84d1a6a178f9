package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

/**
 * Represents a local media stream.
 */
public class LocalMediaStream extends MediaStream {
    
	private AudioCaptureProvider __audioCaptureProvider;
	/**
	 * Gets the audio capture provider.
	 */
	public AudioCaptureProvider getAudioCaptureProvider() {
		return __audioCaptureProvider;
	}
	/**
	 * Sets the audio capture provider.
	 * @param value The value to set.
	 */
	public void setAudioCaptureProvider(AudioCaptureProvider value) {
		// The old provider is detached before the field changes, so it stops forwarding device
		// changes. Passing null detaches the current provider and attaches nothing.
		detachAudioEvents(__audioCaptureProvider);
		__audioCaptureProvider = value;
		attachAudioEvents(__audioCaptureProvider);		
	}
	
	private void attachAudioEvents(AudioCaptureProvider captureProvider) {
		if (captureProvider != null) {
			// remove first so the handler is never registered twice
			captureProvider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
			captureProvider.addOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
		}
	}
	
	private void detachAudioEvents(AudioCaptureProvider captureProvider) {
		if (captureProvider != null) {
			captureProvider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
		}
	}
	
	/**
	 * Gets the audio device names.
	 */
	public String[] getAudioDeviceNames() { 
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		if (audioCaptureProvider == null) {
			return new String[0];
		}
		else {
			return audioCaptureProvider.getDeviceNames();
		}
    }

	/**
	 * Gets the currently selected audio device number.
	 */
	public int getAudioDeviceNumber() { 
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		if (audioCaptureProvider == null) {
			// Returns 0 with no provider, the same value as the first device index, so callers
			// cannot tell the two cases apart by this value.
			return 0;	
		}
		else {
			return audioCaptureProvider.getDeviceNumber();
		}		
    }
	/**
	 * Sets the currently selected audio device number.
	 * @param audioDeviceNumber The new device number.
	 */
	public void setAudioDeviceNumber(int audioDeviceNumber) {		
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		if (audioCaptureProvider != null) {
			// This does nothing without a provider. The device change event comes from the
			// provider, not from this call.
			audioCaptureProvider.switchToDeviceNumber(audioDeviceNumber);					
		}
	}
	
	/**
	 * Gets whether the audio capture provider is paused.
	 */
	public boolean getAudioIsPaused() {
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// With no provider this reports not paused. Toggling then goes to pauseAudio, which
		// returns false.
		return audioCaptureProvider != null && !audioCaptureProvider.getIsRunning();
	}

	private SingleAction<AudioDeviceNumberChangedArgs> _onAudioDeviceNumberChanged;
	/**
	 * Raised when the audio device number is changed.
	 * @param value The event to handle.
	 */
	public SingleAction<AudioDeviceNumberChangedArgs> addOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value) {
		// The handler is returned so the caller can keep the exact instance needed later for
		// removal.
		_onAudioDeviceNumberChanged = (SingleAction<AudioDeviceNumberChangedArgs>) Delegate.combine(_onAudioDeviceNumberChanged, value);
		return value;
	}
	/**
	 * Raised when the audio device number is changed.
	 * @param value The event to handle.
	 */
	public void removeOnAudioDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value) {
		_onAudioDeviceNumberChanged = (SingleAction<AudioDeviceNumberChangedArgs>) Delegate.remove(_onAudioDeviceNumberChanged, value);
	}
	
	private SingleAction<LocalMediaStream> _onAudioPaused;
	/**
	 * Raised on successful pause of the audio capture provider.
	 * @param value The event to handle.
	 */
	public SingleAction<LocalMediaStream> addOnAudioPaused(SingleAction<LocalMediaStream> value) {
		_onAudioPaused = (SingleAction<LocalMediaStream>) Delegate.combine(_onAudioPaused, value);
		return value;
	}
	/**
	 * Raised on successful pause of the audio capture provider.
	 * @param value The event to handle.
	 */
	public void removeOnAudioPaused(SingleAction<LocalMediaStream> value) {
		_onAudioPaused = (SingleAction<LocalMediaStream>) Delegate.remove(_onAudioPaused, value);
	}
	
	private SingleAction<LocalMediaStream> _onAudioResumed;
	/**
	 * Raised on successful resume of the audio capture provider.
	 * @param value The event to handle.
	 */
	public SingleAction<LocalMediaStream> addOnAudioResumed(SingleAction<LocalMediaStream> value) {
		_onAudioResumed = (SingleAction<LocalMediaStream>) Delegate.combine(_onAudioResumed, value);
		return value;
	}
	/**
	 * Raised on successful resume of the audio capture provider.
	 * @param value The event to handle.
	 */
	public void removeOnAudioResumed(SingleAction<LocalMediaStream> value) {
		_onAudioResumed = (SingleAction<LocalMediaStream>) Delegate.remove(_onAudioResumed, value);
	}	
    
	/**
	 * Gets the target peer IDs, or null if this media stream is sending to all peers.
	 */
	public String[] getAudioTargetPeerIds() {
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		if (audioCaptureProvider != null) {
			return audioCaptureProvider.getTargetPeerIds();
		}
		// Null here means there is no provider. It is the same value that means "all peers" when a
		// provider exists.
		return null;
    }

	/**
	 * Sets the target peer IDs, or null to make the capture provider send to all peers.
	 * @param value The value to set.
	 */
	public void setAudioTargetPeerIds(String[] value) {        
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		if (audioCaptureProvider != null) {
			audioCaptureProvider.setTargetPeerIds(value);					
		}
    }
	
	private SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> _createAudioRenderProvider;
	/**
	 * Gets the create audio renderer callback.
	 */
	public SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> getCreateAudioRenderProvider() {
		return _createAudioRenderProvider;
	}
	/**
	 * Sets the create audio renderer callback.
	 * @param value The value to set.
	 */
	public void setCreateAudioRenderProvider(SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> value) {
		_createAudioRenderProvider = value;
	}
	
	private SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> _createVideoRenderProvider;
	/**
	 * Gets the create video renderer callback.
	 */
	public SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> getCreateVideoRenderProvider() {
		return _createVideoRenderProvider;
	}
	/**
	 * Sets the create video renderer callback.
	 * @param value The value to set.
	 */
	public void setCreateVideoRenderProvider(SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> value) {
		_createVideoRenderProvider = value;
	}
    
	private LayoutScale _defaultVideoPreviewScale;
	/**
	 * Gets the default local video preview scale.
	 */
	public LayoutScale getDefaultVideoPreviewScale() {
		return _defaultVideoPreviewScale;
	}
	/**
	 * Sets the default local video preview scale.
	 * @param value The value to set.
	 */
	public void setDefaultVideoPreviewScale(LayoutScale value) {
		_defaultVideoPreviewScale = value;
	}
	
	private LayoutScale _defaultVideoScale;
	/**
	 * Gets the default remote video scale.
	 */
	public LayoutScale getDefaultVideoScale() {
		return _defaultVideoScale;
	}
	/**
	 * Sets the default remote video scale.
	 * @param value The value to set.
	 */
	public void setDefaultVideoScale(LayoutScale value) {
		_defaultVideoScale = value;
	}
	
	private VideoSource _defaultVideoSource;
	/**
	 * Gets the default video source.
	 */
	public VideoSource getDefaultVideoSource() {
		return _defaultVideoSource;
	}
	/**
	 * Sets the default video source.
	 * @param value The value to set.
	 */
	public void setDefaultVideoSource(VideoSource value) {
		_defaultVideoSource = value;
	}
	
	/**
	 * Gets the front video device number.
	 */
	public int getFrontVideoDeviceNumber() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null) {
			// Returns 0 when there is no video provider.
			return 0;
		}
		else {
			return videoCaptureProvider.getFrontDeviceNumber();
		}
    }
    
	/**
	 * Gets the frame shown while the video preview is muted.
	 */
	public VideoBuffer getMutedVideoFrame() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
		    return videoCaptureProvider.getMutedFrame();
		}
		return null;
    }
	/**
	 * Sets the frame shown while the video preview is muted.
	 * @param value The value to set.
	 */
	public void setMutedVideoFrame(VideoBuffer value) {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
			videoCaptureProvider.setMutedFrame(value);
		}
	}
    
	/**
	 * Gets the rear video device number.
	 */
	public int getRearVideoDeviceNumber() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null) {
			// Returns 0 when there is no video provider.
			return 0;
		}
		else {
			return videoCaptureProvider.getRearDeviceNumber();
		}
    }

	private VideoCaptureProvider __videoCaptureProvider;
	/**
	 * Gets the video capture provider.
	 */
	public VideoCaptureProvider getVideoCaptureProvider() {
		return __videoCaptureProvider;
	}
	/**
	 * Sets the video capture provider.
	 * @param value The value to set.
	 */
	public void setVideoCaptureProvider(VideoCaptureProvider value) {
		// The old provider is detached before the field changes, so it stops forwarding device
		// changes. Passing null detaches the current provider and attaches nothing.
		detachVideoEvents(__videoCaptureProvider);
		__videoCaptureProvider = value;
		attachVideoEvents(__videoCaptureProvider);
	}
	
	private void attachVideoEvents(VideoCaptureProvider captureProvider) {
		if (captureProvider != null) {
			// remove first so the handler is never registered twice
			captureProvider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
			captureProvider.addOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
		}
	}
	
	private void detachVideoEvents(VideoCaptureProvider captureProvider) {
		if (captureProvider != null) {
			captureProvider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
		}
	}
	
	/**
	 * Gets the video device names.
	 */
	public String[] getVideoDeviceNames() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null) {
			return new String[0];
		}
		else {
			return videoCaptureProvider.getDeviceNames();
		}
	}
	
	/**
	 * Gets the currently selected video device number.
	 */
	public int getVideoDeviceNumber() {		
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null) {
			// Returns 0 with no provider, the same value as the first device index.
			return 0;	
		}
		else {
			return videoCaptureProvider.getDeviceNumber();
		}		
	}
	/**
	 * Sets the currently selected video device number.
	 * @param videoDeviceNumber The new device number.
	 */
	public void setVideoDeviceNumber(int videoDeviceNumber) {		
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
			// This does nothing without a provider. The device change event comes from the
			// provider, not from this call.
			videoCaptureProvider.switchToDeviceNumber(videoDeviceNumber);					
		}
	}
	
	/**
	 * Gets whether the video capture provider is paused.
	 */
	public boolean getVideoIsPaused() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// With no provider this reports not paused. Toggling then goes to pauseVideo, which
		// returns false.
		return videoCaptureProvider != null && !videoCaptureProvider.getIsRunning();
	}
	
	/**
	 * Gets whether the video preview is muted.
	 */
	public boolean getVideoPreviewIsMuted() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// With no provider the preview counts as unmuted.
		return videoCaptureProvider != null && videoCaptureProvider.getIsPreviewMuted();
	}
	
	/**
	 * Switches the video capture parameters.
	 * @param videoWidth The video width.
	 * @param videoHeight The video height.
	 */
	public void setVideoParameters(int videoWidth, int videoHeight) {
		// The frame rate is passed to the provider as 0.
		setVideoParameters(videoWidth, videoHeight, 0);
	}
	/**
	 * Switches the video capture parameters.
	 * @param videoWidth The video width.
	 * @param videoHeight The video height.
	 * @param videoFrameRate The video frame rate.
	 */
	public void setVideoParameters(int videoWidth, int videoHeight, int videoFrameRate) {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
			videoCaptureProvider.switchParameters(videoWidth, videoHeight, videoFrameRate);
		}
	}
	
	private SingleAction<VideoDeviceNumberChangedArgs> _onVideoDeviceNumberChanged;
	/**
	 * Raised when the video device number is changed.
	 * @param value The event to handle.
	 */
	public SingleAction<VideoDeviceNumberChangedArgs> addOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value) {
		// The handler is returned so the caller can keep the exact instance needed later for
		// removal.
		_onVideoDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>) Delegate.combine(_onVideoDeviceNumberChanged, value);
		return value;
	}
	/**
	 * Raised when the video device number is changed.
	 * @param value The event to handle.
	 */
	public void removeOnVideoDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value) {
		_onVideoDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>) Delegate.remove(_onVideoDeviceNumberChanged, value);
	}
	
	private SingleAction<LocalMediaStream> _onVideoPaused;
	/**
	 * Raised on successful pause of the video capture provider.
	 * @param value The event to handle.
	 */
	public SingleAction<LocalMediaStream> addOnVideoPaused(SingleAction<LocalMediaStream> value) {
		_onVideoPaused = (SingleAction<LocalMediaStream>) Delegate.combine(_onVideoPaused, value);
		return value;
	}
	/**
	 * Raised on successful pause of the video capture provider.
	 * @param value The event to handle.
	 */
	public void removeOnVideoPaused(SingleAction<LocalMediaStream> value) {
		_onVideoPaused = (SingleAction<LocalMediaStream>) Delegate.remove(_onVideoPaused, value);
	}
	
	private SingleAction<LocalMediaStream> _onVideoPreviewMuted;
	/**
	 * Raised on successful mute of the video preview.
	 * @param value The event to handle.
	 */
	public SingleAction<LocalMediaStream> addOnVideoPreviewMuted(SingleAction<LocalMediaStream> value) {
		_onVideoPreviewMuted = (SingleAction<LocalMediaStream>) Delegate.combine(_onVideoPreviewMuted, value);
		return value;
	}
	/**
	 * Raised on successful mute of the video preview.
	 * @param value The event to handle.
	 */
	public void removeOnVideoPreviewMuted(SingleAction<LocalMediaStream> value) {
		_onVideoPreviewMuted = (SingleAction<LocalMediaStream>) Delegate.remove(_onVideoPreviewMuted, value);
	}
	
	private SingleAction<LocalMediaStream> _onVideoPreviewUnmuted;
	/**
	 * Raised on successful unmute of the video preview.
	 * @param value The event to handle.
	 */
	public SingleAction<LocalMediaStream> addOnVideoPreviewUnmuted(SingleAction<LocalMediaStream> value) {
		_onVideoPreviewUnmuted = (SingleAction<LocalMediaStream>) Delegate.combine(_onVideoPreviewUnmuted, value);
		return value;
	}
	/**
	 * Raised on successful unmute of the video preview.
	 * @param value The event to handle.
	 */
	public void removeOnVideoPreviewUnmuted(SingleAction<LocalMediaStream> value) {
		_onVideoPreviewUnmuted = (SingleAction<LocalMediaStream>) Delegate.remove(_onVideoPreviewUnmuted, value);
	}
	
	private SingleAction<LocalMediaStream> _onVideoResumed;
	/**
	 * Raised on successful resume of the video capture provider.
	 * @param value The event to handle.
	 */
	public SingleAction<LocalMediaStream> addOnVideoResumed(SingleAction<LocalMediaStream> value) {
		_onVideoResumed = (SingleAction<LocalMediaStream>) Delegate.combine(_onVideoResumed, value);
		return value;
	}
	/**
	 * Raised on successful resume of the video capture provider.
	 * @param value The event to handle.
	 */
	public void removeOnVideoResumed(SingleAction<LocalMediaStream> value) {
		_onVideoResumed = (SingleAction<LocalMediaStream>) Delegate.remove(_onVideoResumed, value);
	}
    
	/**
	 * Gets the target peer ids, or null if this media stream is sending to all peers.
	 */
	public String[] getVideoTargetPeerIds() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
			return videoCaptureProvider.getTargetPeerIds();
		}
		// Null here means there is no provider. It is the same value that means "all peers" when a
		// provider exists.
		return null;
    }

	/**
	 * Sets the target peer ids, or null to make the capture provider send to all peers.
	 * @param value The value to set.
	 */
	public void setVideoTargetPeerIds(String[] value) {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null) {
			videoCaptureProvider.setTargetPeerIds(value);					
		}
    }
	
	public LocalMediaStream() {
	}
	
	private boolean _initialized = false;
	/**
	 * Initializes this instance.
	 */
	public void initialize() {
		initialize(null);
	}
	/**
	 * Initializes this instance.
	 * @param onComplete The callback to fire when the initialize process completes.
	 */
	public void initialize(SingleAction<LocalMediaStream> onComplete) {
		// The flag is set before onComplete runs, so the callback may call start right away.
		_initialized = true;
		if (onComplete != null) {
		    onComplete.invoke(this);
		}
	}
	
	/** 
	 * Mutes video preview for the local media stream.
	 */
	public boolean muteVideoPreview() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// The muted event fires only when the provider reports that the mute took effect.
		if (videoCaptureProvider != null && videoCaptureProvider.mutePreview()) {
			if (_onVideoPreviewMuted != null) { _onVideoPreviewMuted.invoke(this); }
		    return true;
		}
		return false;
	}
	
	/** 
	 * Pauses the audio of the local media stream.
	 */
	public boolean pauseAudio() {
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// Pausing an already paused stream, or a stream with no provider, returns false without
		// calling the provider.
		if (audioCaptureProvider != null && !getAudioIsPaused()) {
		    boolean result = false;
		    try {
		        // A thrown exception is logged and treated as a false result, so callers only ever
		        // see a boolean. The paused event fires only on true.
		        result = audioCaptureProvider.stopInternal();
		    }
		    catch (Exception ex) {
		        Log.error("Could not pause audio.", ex);
		    }
		    if (result) {
		    	if (_onAudioPaused != null) { _onAudioPaused.invoke(this); }
		    }
		    return result;
        } 
        return false;	
	}
	
	/** 
	 * Pauses the video of the local media stream.
	 */
	public boolean pauseVideo() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// Pausing an already paused stream, or a stream with no provider, returns false without
		// calling the provider.
		if (videoCaptureProvider != null && !getVideoIsPaused()) {
			boolean result = false;
			try {
				// A thrown exception is logged and treated as a false result. The paused event
				// fires only on true.
				result = videoCaptureProvider.stopInternal();
			}
			catch (Exception ex) {
				Log.error("Could not pause video.", ex);
			}
			if (result) {
				if (_onVideoPaused != null) { _onVideoPaused.invoke(this); }
			}
			return result;
		}
		return false;	
	}
	
	/**
	 * Exceptions from listeners are logged here so that a failing subscriber never propagates
	 * back into the capture provider that raised the change.
	 */
	private SingleAction<AudioDeviceNumberChangedArgs> _raiseOnAudioDeviceNumberChangedEvent = new SingleAction<AudioDeviceNumberChangedArgs>() { public void invoke(AudioDeviceNumberChangedArgs e) {
		try {
		raiseOnAudioDeviceNumberChanged(e);
		} catch (Exception ex) { Log.error("Could not raise audio device number change.", ex); } } };
	private void raiseOnAudioDeviceNumberChanged(AudioDeviceNumberChangedArgs e) {
		if (_onAudioDeviceNumberChanged != null) { _onAudioDeviceNumberChanged.invoke(e); }
	}
	
	/**
	 * Exceptions from listeners are logged here so that a failing subscriber never propagates
	 * back into the capture provider that raised the change.
	 */
	private SingleAction<VideoDeviceNumberChangedArgs> _raiseOnVideoDeviceNumberChangedEvent = new SingleAction<VideoDeviceNumberChangedArgs>() { public void invoke(VideoDeviceNumberChangedArgs e) {
		try {
		raiseOnVideoDeviceNumberChanged(e);
		} catch (Exception ex) { Log.error("Could not raise video device number change.", ex); } } };
	private void raiseOnVideoDeviceNumberChanged(VideoDeviceNumberChangedArgs e) {
		if (_onVideoDeviceNumberChanged != null) { _onVideoDeviceNumberChanged.invoke(e); }
	}
	
	private void raiseStartFailure(LocalStartArgs args, Exception reason) {
		SingleAction<LocalStartFailureArgs> onFailure = args.getOnFailure();
		if (onFailure != null) {
			// The failure args copy every requested setting, so the handler sees what was
			// attempted along with the cause.
			LocalStartFailureArgs failureArgs = new LocalStartFailureArgs();
			failureArgs.setAudio(args.getAudio());
			failureArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
			failureArgs.setVideo(args.getVideo());
			failureArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
			failureArgs.setVideoWidth(args.getVideoWidth());
			failureArgs.setVideoHeight(args.getVideoHeight());
			failureArgs.setVideoFrameRate(args.getVideoFrameRate());
			failureArgs.setLocalStream(this);
			failureArgs.setException(reason);
			// A failing handler is logged, so the failure is not reported again as the handler's.
			try {
				onFailure.invoke(failureArgs);
			}
			catch (Exception ex) {
				Log.error("Could not raise local media start failure.", ex);
			}
		}
	}
	
	private void raiseStartSuccess(LocalStartArgs args) {
		SingleAction<LocalStartSuccessArgs> onSuccess = args.getOnSuccess();
		if (onSuccess != null) {
			LocalStartSuccessArgs successArgs = new LocalStartSuccessArgs();
			successArgs.setAudio(args.getAudio());
			successArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
			successArgs.setVideo(args.getVideo());
			successArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
			successArgs.setVideoWidth(args.getVideoWidth());
			successArgs.setVideoHeight(args.getVideoHeight());
			successArgs.setVideoFrameRate(args.getVideoFrameRate());
			successArgs.setLocalStream(this);
			// A failing handler is logged, so a start that succeeded is not then reported failed.
			try {
				onSuccess.invoke(successArgs);
			}
			catch (Exception ex) {
				Log.error("Could not raise local media start success.", ex);
			}
		}
	}
	
	/** 
	 * Resumes the audio of the local media stream.
	 */
	public boolean resumeAudio() {
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// Resume only acts when a provider exists and is not running. Otherwise it returns false.
		if (audioCaptureProvider != null && getAudioIsPaused()) {
		    boolean result = false;
		    try {
		        // An exception is logged and counts as failure. The resumed event fires only when
		        // startInternal returns true.
		        result = audioCaptureProvider.startInternal();
		    }
		    catch (Exception ex) {
		        Log.error("Could not resume audio.", ex);
		    }
		    if (result) {
		    	if (_onAudioResumed != null) { _onAudioResumed.invoke(this); }
		    }
		    return result;
		}
		return false;
	}
	
	/** 
	 * Resumes the video of the local media stream.
	 */
	public boolean resumeVideo() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null && getVideoIsPaused()) {
			boolean result = false;
			try {
				// An exception is logged and counts as failure. The resumed event fires only when
				// startInternal returns true.
				result = videoCaptureProvider.startInternal();
			}
			catch (Exception ex) {
				Log.error("Could not resume video.", ex);
			}
			if (result) {
				if (_onVideoResumed != null) { _onVideoResumed.invoke(this); }
			}
			return result;
		}
		return false;
	}
	
	/**
	 * Starts the local media stream.
	 * @param args Arguments describing how to start the local media stream.
	 */
	public void start(final LocalStartArgs args) throws Exception {		
		// Start only runs after initialize. Stop has the same guard, and the failure paths call
		// stop, so this also keeps that stop call from throwing here.
		if (!_initialized) {
			throw new Exception("Local media stream must be initialized using Initialize before calling Start.");
		}		
			
		// Audio is always started first. Video is started from startAudioSuccess only after audio
		// succeeds, so a failed audio start never attempts video and reports one failure.
		if (args.getAudio()) {
			startAudio(args);
		}
		else if (args.getVideo()) {
			startVideo(args);
		}
		else {
			// When neither audio nor video is requested, success is raised at once and no provider
			// is touched.
			raiseStartSuccess(args);	
		}
	}
	
	/**
	 * Start the audio capture.
	 */
	private void startAudio(final LocalStartArgs args) throws Exception {
		try {
			// Initialize audio capture.
			AudioCaptureInitializeArgs audioInitializeArgs = new AudioCaptureInitializeArgs();
			audioInitializeArgs.setLocalStream(this);
			audioInitializeArgs.setVideo(args.getVideo());
			audioInitializeArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
			audioInitializeArgs.setVideoWidth(args.getVideoWidth());
			audioInitializeArgs.setVideoHeight(args.getVideoHeight());
			audioInitializeArgs.setVideoFrameRate(args.getVideoFrameRate());
			audioInitializeArgs.setDeviceNumber(args.getAudioDeviceNumber());
			// The clock rate and channel count come from AudioCodec, not from the start args.
			audioInitializeArgs.setClockRate(AudioCodec.getCaptureClockRate());
			audioInitializeArgs.setChannels(AudioCodec.getCaptureChannels());		
			// This dereferences the provider without a null check. A missing provider throws here,
			// and that lands in the catch and is reported through the failure callback.
			getAudioCaptureProvider().initializeInternal(audioInitializeArgs);
			super.addAudioTrack(MediaStreamTrack.fromAudioCapture(getAudioCaptureProvider(), true));
			// The track is added before startInternal, so a failed start leaves a track behind.
			// The failure path's stop call ends the stream that holds it.
			if (getAudioCaptureProvider().startInternal()) {
				startAudioSuccess(args);				
			}
			else {
				startAudioFailure(args, new Exception("Audio device is unavailable."));		
			}						
		}
		catch(Exception ex) {
			startAudioFailure(args, ex);				
		}
	}	
	private void startAudioFailure(LocalStartArgs args, Exception reason) throws Exception {
		try {
			// Stop ends the stream and drops both providers. Its exception is ignored so that
			// raiseStartFailure is still reached.
			stop(); // release audio that was just started
		}
		catch (Exception ignore) {			
		}
		// The original exception is kept as the cause, and its message is appended after the fixed
		// prefix.
		raiseStartFailure(args, new Exception(StringExtensions.format("Could not access audio device. {0}", reason.getMessage()), reason));
	}
	private void startAudioSuccess(LocalStartArgs args) throws Exception {
		if (args.getVideo()) {
			startVideo(args);
		}
		else {
			raiseStartSuccess(args);			
		}
	}
	
	/**
	 * Start the video capture.
	 */
	private void startVideo(final LocalStartArgs args) throws Exception {
		try {	
			// Initialize video capture.
			VideoCaptureInitializeArgs videoInitializeArgs = new VideoCaptureInitializeArgs();
			videoInitializeArgs.setLocalStream(this);
			videoInitializeArgs.setAudio(args.getAudio());
			videoInitializeArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());		
			videoInitializeArgs.setDeviceNumber(args.getVideoDeviceNumber());
			videoInitializeArgs.setWidth(args.getVideoWidth());
			videoInitializeArgs.setHeight(args.getVideoHeight());
			videoInitializeArgs.setFrameRate(args.getVideoFrameRate());		
			// The clock rate comes from VideoCodec. Width, height and frame rate are passed
			// through unchanged from the start args.
			videoInitializeArgs.setClockRate(VideoCodec.getCaptureClockRate());
			getVideoCaptureProvider().initializeInternal(videoInitializeArgs);		
			super.addVideoTrack(MediaStreamTrack.fromVideoCapture(getVideoCaptureProvider(), true));
			if (getVideoCaptureProvider().startInternal()) {
				startVideoSuccess(args);				
			}
			else {
				startVideoFailure(args, new Exception("Video device is unavailable."));				
			}			
		}
        catch(Exception ex) {        	
            startVideoFailure(args, ex);				
        }		
	}
	private void startVideoFailure(LocalStartArgs args, Exception reason) throws Exception {
        try {
        	// Stop ends the whole stream and clears both providers, so an audio track started
        	// earlier in the same start call is released too. Any error from stop is swallowed so
        	// the failure callback always runs.
        	stop(); // release audio/video that was just started
        }
        catch (Exception ignore) {        	
        }
	    raiseStartFailure(args, new Exception(StringExtensions.format("Could not access video device. {0}", reason.getMessage()), reason));           
	}
	private void startVideoSuccess(LocalStartArgs args) {	
		raiseStartSuccess(args);
	}
	
	/**
	 * Stops the local media stream.
	 */
	public void stop() throws Exception {
		if (!_initialized) {
			throw new Exception("Local media stream must be initialized using Initialize before calling Stop.");
		}
	    
	    // Release resources held by the media stream.
	    super.end();
	    
	    // Release extra resources.
	    setAudioCaptureProvider(null);
	    setVideoCaptureProvider(null);
	    setCreateAudioRenderProvider(null);
	    setCreateVideoRenderProvider(null);
	    
	    // Clean up event handlers.
	    _raiseOnAudioDeviceNumberChangedEvent = null;
	    _raiseOnVideoDeviceNumberChangedEvent = null;
	}
	
	/** 
	 * Toggles pause on the audio of the local media stream.
	 */
	public boolean toggleAudioPause() {
		if (getAudioIsPaused()) {
			return resumeAudio();
		} 
		else {
			return pauseAudio();
		}
	}
	
	/** 
	 * Toggles pause on the video of the local media stream.
	 */
	public boolean toggleVideoPause() {
		if (getVideoIsPaused()) {
			return resumeVideo();
		} 
		else {
			return pauseVideo();
		}
	}
	
	/** 
	 * Toggles mute on the video preview of the local media stream, when supported.
	 */
	public boolean toggleVideoPreviewMute() {
		if (getVideoPreviewIsMuted()) {
			return unmuteVideoPreview();
		} 
		else {
			return muteVideoPreview();
		}		
	}
	
	/** 
	 * Unmutes video preview for the local media stream.
	 */
	public boolean unmuteVideoPreview() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// The unmuted event fires only when the provider reports that the unmute took effect.
		if (videoCaptureProvider != null && videoCaptureProvider.unmutePreview()) {
			if (_onVideoPreviewUnmuted != null) { _onVideoPreviewUnmuted.invoke(this); }
		    return true;
		}
		return false;
	}
	
	/**
	 * Uses the front video device.
	 */
	public void useFrontVideoDevice() {
		// This is the same as setVideoDeviceNumber(0) when there is no provider, and that call
		// then does nothing.
		setVideoDeviceNumber(getFrontVideoDeviceNumber());
	}
	
	/**
	 * Uses the next audio device in the device list.
	 */
	public void useNextAudioDevice() {        
		String[] devices = getAudioDeviceNames();
		if (devices != null) {               
			int deviceCount = ArrayExtensions.getLength(devices);            
			// The next index wraps to 0 past the end. For example, with 3 devices and current
			// device 2 the next is 3, which becomes 0. With no provider the names array is empty
			// and the current number is 0, so the next is 1, which becomes 0, and the set call
			// does nothing.
			int nextDevice = getAudioDeviceNumber() + 1;            
			if (nextDevice >= deviceCount) {
				nextDevice = 0;
			}            
			setAudioDeviceNumber(nextDevice);
		}
	}
	
	/**
	 * Uses the next video device in the device list.
	 */
	public void useNextVideoDevice() {
		String[] devices = getVideoDeviceNames();
		if (devices != null) {
			int deviceCount = ArrayExtensions.getLength(devices);            
			// The next index wraps to 0 past the end. For example, with 3 devices and current
			// device 2 the next is 3, which becomes 0. With no provider the names array is empty
			// and the current number is 0, so the next is 1, which becomes 0, and the set call
			// does nothing.
			int nextDevice = getVideoDeviceNumber() + 1;            
			if (nextDevice >= deviceCount) {
				nextDevice = 0;
			}            
			setVideoDeviceNumber(nextDevice);
		}		
	}
	
	/**
	 * Uses the rear video device.
	 */
	public void useRearVideoDevice() {		
		setVideoDeviceNumber(getRearVideoDeviceNumber());		
	}
	
}
