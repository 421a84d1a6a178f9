/*
 * Wraps one audio or video capture provider as a track and fans its frames out to render
 * providers. The factories build the track, initialize creates one handler object per provider
 * event, and setAudioCapture or setVideoCapture subscribes those handlers to the capture. Captured
 * frames then pass through onAudioFrameCaptured or onVideoFrameCaptured to listeners, to per-peer
 * encoders cached in two maps, and to each render. A local track encodes for each targeted remote
 * render, while a remote track passes buffers straight to its renders. Renders, encoders and the
 * capture are guarded by separate lock objects, and end() tears all of it down at most once.
 */
package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two kinds of callbacks live here: the public add/remove pairs hold what callers subscribe to on
 * the track, while the private handler fields are what the track itself subscribes to its capture
 * and render providers.
 */
public class MediaStreamTrack {

    /**
     * Guards only the check-and-set of _ended, so concurrent end() calls, such as a disconnect
     * event racing an explicit end, run the teardown once.
     */
    private Object _endedLock = new Object();

    /**
     * Shared by audio and video. Whichever capture raises the last mute or unmute event decides
     * the value, and only while the track is enabled.
     */
    private boolean __captureMuted;
    /**
     * Encoders created on demand by getAudioCodec, keyed by the registration key alone or by that
     * key plus ':' plus the peer id. Guarded by __audioEncodersLock and replaced with an empty map
     * by end().
     */
    private HashMap<String, AudioCodec> __audioEncoders;
    private HashMap<String, VideoCodec> __videoEncoders;
    private boolean __renderMuted;

    private boolean _local;
    private boolean _ended;
    private boolean _enabled;
    private MediaStreamTrackKind _kind;
    private String _label;
    private MediaStreamTrackState _state;

    /**
     * Caller-facing events holding a combined delegate built by the add and remove methods below.
     * The handler methods copy each one to a local before the null check and the call.
     */
    private SingleAction<MediaStreamTrack> _onEnded;
    private SingleAction<MediaStreamTrack> _onRenderMuted;
    private SingleAction<MediaStreamTrack> _onRenderUnmuted;
    private SingleAction<MediaStreamTrack> _onCaptureMuted;
    private SingleAction<MediaStreamTrack> _onCaptureUnmuted;
    private DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> _onAudioCaptured;
    /**
     * Handler objects created once in initialize and subscribed to providers. Removal from a
     * provider passes these same instances, so they must not be replaced while subscribed; end()
     * nulls them only after unsubscribing.
     */
    private SingleAction<AudioFrameCapturedArgs> _onAudioFrameCapturedEvent;
    private DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs> _onAudioLevel;
    private DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs> _onAudioEncoded;
    private DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> _onVideoCaptured;
    private SingleAction<VideoFrameCapturedArgs> _onVideoFrameCapturedEvent;
    private DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs> _onVideoEncoded;

    private SingleAction<AudioCaptureMutedArgs> _onAudioCaptureMutedEvent;
    private SingleAction<VideoCaptureMutedArgs> _onVideoCaptureMutedEvent;
    private SingleAction<AudioCaptureUnmutedArgs> _onAudioCaptureUnmutedEvent;
    private SingleAction<VideoCaptureUnmutedArgs> _onVideoCaptureUnmutedEvent;

    private SingleAction<AudioRenderMutedArgs> _onAudioRenderMutedEvent;
    private SingleAction<VideoRenderMutedArgs> _onVideoRenderMutedEvent;
    private SingleAction<AudioRenderUnmutedArgs> _onAudioRenderUnmutedEvent;
    private SingleAction<VideoRenderUnmutedArgs> _onVideoRenderUnmutedEvent;
    private SingleAction<AudioCaptureDisconnectedArgs> _onAudioDisconnectedEvent;
    private SingleAction<VideoCaptureDisconnectedArgs> _onVideoDisconnectedEvent;
    private SingleAction<AudioCaptureLevelArgs> _onAudioLevelEvent;

    public SingleAction<MediaStreamTrack> addOnCaptureMuted(SingleAction<MediaStreamTrack> value) {
        // Delegate.combine joins the handler with the existing chain; the value is returned so a
        // caller can keep it for the matching remove call.
        _onCaptureMuted = (SingleAction<MediaStreamTrack>) Delegate.combine(_onCaptureMuted, value);
        return value;
    }

    public SingleAction<MediaStreamTrack> addOnCaptureUnmuted(SingleAction<MediaStreamTrack> value) {
        _onCaptureUnmuted = (SingleAction<MediaStreamTrack>) Delegate.combine(_onCaptureUnmuted, value);
        return value;
    }

    public SingleAction<MediaStreamTrack> addOnEnded(SingleAction<MediaStreamTrack> value) {
        _onEnded = (SingleAction<MediaStreamTrack>) Delegate.combine(_onEnded, value);
        return value;
    }

    public SingleAction<MediaStreamTrack> addOnRenderMuted(SingleAction<MediaStreamTrack> value) {
        _onRenderMuted = (SingleAction<MediaStreamTrack>) Delegate.combine(_onRenderMuted, value);
        return value;
    }

    public SingleAction<MediaStreamTrack> addOnRenderUnmuted(SingleAction<MediaStreamTrack> value) {
        _onRenderUnmuted = (SingleAction<MediaStreamTrack>) Delegate.combine(_onRenderUnmuted, value);
        return value;
    }

    public DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> addOnAudioCaptured(DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> value) {
        _onAudioCaptured = (DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs>) Delegate.combine(_onAudioCaptured, value);
        return value;
    }

    public DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs> addOnAudioEncoded(DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs> value) {
        _onAudioEncoded = (DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs>) Delegate.combine(_onAudioEncoded, value);
        return value;
    }

    public DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs> addOnAudioLevel(DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs> value) {
        _onAudioLevel = (DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs>) Delegate.combine(_onAudioLevel, value);
        return value;
    }

    public DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> addOnVideoCaptured(DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> value) {
        _onVideoCaptured = (DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs>) Delegate.combine(_onVideoCaptured, value);
        return value;
    }

    public DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs> addOnVideoEncoded(DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs> value) {
        _onVideoEncoded = (DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs>) Delegate.combine(_onVideoEncoded, value);
        return value;
    }

    public void removeOnCaptureMuted(SingleAction<MediaStreamTrack> value) {
        // Delegate.remove takes the given handler out of the chain, so the same instance passed to
        // the add method must be used.
        _onCaptureMuted = (SingleAction<MediaStreamTrack>) Delegate.remove(_onCaptureMuted, value);
    }

    public void removeOnCaptureUnmuted(SingleAction<MediaStreamTrack> value) {
        _onCaptureUnmuted = (SingleAction<MediaStreamTrack>) Delegate.remove(_onCaptureUnmuted, value);
    }

    public void removeOnEnded(SingleAction<MediaStreamTrack> value) {
        _onEnded = (SingleAction<MediaStreamTrack>) Delegate.remove(_onEnded, value);
    }

    public void removeOnRenderMuted(SingleAction<MediaStreamTrack> value) {
        _onRenderMuted = (SingleAction<MediaStreamTrack>) Delegate.remove(_onRenderMuted, value);
    }

    public void removeOnRenderUnmuted(SingleAction<MediaStreamTrack> value) {
        _onRenderUnmuted = (SingleAction<MediaStreamTrack>) Delegate.remove(_onRenderUnmuted, value);
    }

    public void removeOnAudioCaptured(DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> value) {
        _onAudioCaptured = (DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs>) Delegate.remove(_onAudioCaptured, value);
    }

    public void removeOnAudioEncoded(DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs> value) {
        _onAudioEncoded = (DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs>) Delegate.remove(_onAudioEncoded, value);
    }

    public void removeOnAudioLevel(DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs> value) {
        _onAudioLevel = (DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs>) Delegate.remove(_onAudioLevel, value);
    }

    public void removeOnVideoCaptured(DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> value) {
        _onVideoCaptured = (DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs>) Delegate.remove(_onVideoCaptured, value);
    }

    public void removeOnVideoEncoded(DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs> value) {
        _onVideoEncoded = (DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs>) Delegate.remove(_onVideoEncoded, value);
    }

    /**
     * Render lists are read as array snapshots and replaced wholesale by end(), so frame delivery
     * iterates without holding the lock.
     */
    private ArrayList<AudioRenderProvider> __audioRenders;
    private ArrayList<VideoRenderProvider> __videoRenders;
    private Object __audioRendersLock;
    private Object __videoRendersLock;
    private Object __audioEncodersLock;
    private Object __videoEncodersLock;
    private AudioCaptureProvider __audioCapture;
    private VideoCaptureProvider __videoCapture;
    /**
     * Size of the most recent captured video frame. It is set for every frame even while the track
     * is disabled, and stays zero before the first frame.
     */
    private int __videoHeight;
    private int __videoWidth;

    /**
     * Stops and releases everything the track owns, then raises the ended event. The first caller
     * flips _ended under the lock and any later call returns at once, so teardown and the ended
     * event happen at most once.
     */
    void end() {
        synchronized (_endedLock) {
            if (getEnded()) {
                return;
            } else {
                // Ended and state are set before any teardown, so getEnded and getState already
                // report the end while the listeners below run.
                setEnded(true);
                setState(MediaStreamTrackState.Ended);
            }
        }

        try {
            // Passing null unsubscribes the handlers from each capture, stops and destroys it, and
            // disables the track, so no more frames reach the track during teardown. This must run
            // before the handler fields are nulled below, because unsubscribing needs the same
            // handler instances.
            setAudioCapture(null);
            setVideoCapture(null);

            synchronized (__audioRendersLock) {
                for (AudioRenderProvider audioRender : __audioRenders) {
                    audioRender.destroyInternal();
                }
                // The list is replaced after each render is destroyed, so any later frame or
                // snapshot sees no renders.
                __audioRenders = new ArrayList<AudioRenderProvider>();
            }

            synchronized (__videoRendersLock) {
                for (VideoRenderProvider videoRender : __videoRenders) {
                    videoRender.destroyInternal();
                }

                __videoRenders = new ArrayList<VideoRenderProvider>();
            }

            synchronized (__audioEncodersLock) {
                // Encoders are destroyed one by one, and the map is then replaced, so a later
                // getAudioCodec call would start from an empty cache.
                for (AudioCodec audioEncoder : HashMapExtensions.getValues(__audioEncoders)) {
                    Log.infoFormat("Destroying audio encoder: {0}", audioEncoder.getKey());
                    // Each encoder is destroyed in its own try, so one failure is logged and the
                    // remaining encoders are still destroyed.
                    try {
                        audioEncoder.destroyInternal();
                    } catch (Exception ex) {
                        Log.error(StringExtensions.format("Could not destroy audio encoder: {0}", audioEncoder.getKey()), ex);
                    }
                }

                __audioEncoders = new HashMap<String, AudioCodec>();
            }

            synchronized (__videoEncodersLock) {
                for (VideoCodec videoEncoder : HashMapExtensions.getValues(__videoEncoders)) {
                    Log.infoFormat("Destroying video encoder: {0}", videoEncoder.getKey());
                    try {
                        videoEncoder.destroyInternal();
                    } catch (Exception ex) {
                        Log.error(StringExtensions.format("Could not destroy video encoder: {0}", videoEncoder.getKey()), ex);
                    }
                }

                __videoEncoders = new HashMap<String, VideoCodec>();
            }

            // raise ended
            SingleAction<MediaStreamTrack> onEnded = _onEnded;

            // The ended event is raised only after the captures, renders and encoders have been
            // released, so listeners observe a torn-down track.
            if (onEnded != null) {
                onEnded.invoke(this);
            }

            // Handlers are cleared only here, after the captures were unsubscribed above, because
            // those removals needed the original instances.
            _onAudioFrameCapturedEvent = null;
            _onVideoFrameCapturedEvent = null;
            _onAudioCaptureMutedEvent = null;
            _onVideoCaptureMutedEvent = null;
            _onAudioCaptureUnmutedEvent = null;
            _onVideoCaptureUnmutedEvent = null;
            _onAudioRenderMutedEvent = null;
            _onVideoRenderMutedEvent = null;
            _onAudioRenderUnmutedEvent = null;
            _onVideoRenderUnmutedEvent = null;
            _onAudioDisconnectedEvent = null;
            _onVideoDisconnectedEvent = null;
            _onAudioLevelEvent = null;
        } catch (Exception ex) {
            Log.error("Could not end media track.", ex);
        }
    }

    /**
     * initialize must run before setAudioCapture, because setAudioCapture subscribes the handler
     * fields that initialize creates; in the other order null handlers would be subscribed.
     */
    static MediaStreamTrack fromAudioCapture(AudioCaptureProvider audioCapture, boolean local) throws Exception {
        MediaStreamTrack track = new MediaStreamTrack();
        track.initialize(local);
        track.setAudioCapture(audioCapture);
        return track;
    }

    /**
     * Same order as fromAudioCapture. The track's kind becomes Video and its label is taken from
     * the capture.
     */
    static MediaStreamTrack fromVideoCapture(VideoCaptureProvider videoCapture, boolean local) throws Exception {
        MediaStreamTrack track = new MediaStreamTrack();
        track.initialize(local);
        track.setVideoCapture(videoCapture);
        return track;
    }

    AudioCaptureProvider getAudioCapture() {
        return __audioCapture;
    }

    /**
     * Returns the cached encoder for this registration and peer, or creates and caches one.
     * Example: registration key k with peer id p gives key k:p, so each peer gets its own encoder,
     * while callers with no peer id share key k. Creation happens under the lock, so two frames
     * arriving together cannot both create an encoder for one key. If creation throws, the error
     * is logged, null is returned and nothing is cached, so the next frame tries again.
     */
    private AudioCodec getAudioCodec(AudioRegistration registration, Conference conference, Link link, String codecPeerId, Object codecPeerState) throws Exception {
        AudioCodec codec = null;

        synchronized (__audioEncodersLock) {
            String key = registration.getKey();
            if (codecPeerId != null) {
                key = StringExtensions.concat(key, ":", codecPeerId);
            }
            // The holder receives the value found by tryGetValue; codec is taken from it and
            // returned at once when the key exists.
            Holder<AudioCodec> codecHolder = new Holder<AudioCodec>(codec);
            boolean codecExists = HashMapExtensions.tryGetValue(__audioEncoders, key, codecHolder);
            codec = codecHolder.getValue();
            if (codecExists) {
                return codec;
            }

            Log.infoFormat("Creating audio encoder: {0}", key);

            try {
                codec = registration.createCodec(CodecUsage.Encoder, conference, link, codecPeerId, codecPeerState);
                HashMapExtensions.getItem(__audioEncoders).put(key, codec);
            } catch (Exception ex) {
                Log.error(StringExtensions.format("Could not create audio encoder: {0}", key), ex);
            }

            return codec;
        }
    }

    /**
     * Returns a copy taken under the lock, so callers iterate without holding it and without
     * seeing a concurrent add or remove.
     */
    AudioRenderProvider[] getAudioRenders() {
        synchronized (__audioRendersLock) {
            return __audioRenders.toArray(new AudioRenderProvider[0]);
        }
    }

    /**
     * With no audio capture, as on a video track, the method reports full volume 1 instead of
     * failing.
     */
    public float getCaptureVolume() {
        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            return audioCapture.getVolume();
        } else {
            return 1f;
        }
    }

    /**
     * Only a RemoteAudioCaptureProvider carries this flag. A local capture or no capture gives
     * false.
     */
    public boolean getDisablePLC() {
        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            RemoteAudioCaptureProvider remoteAudioCapture = Global.tryCast(audioCapture, RemoteAudioCaptureProvider.class);
            if (remoteAudioCapture != null) {
                return remoteAudioCapture.getDisablePLC();
            }
        }
        return false;
    }

    /**
     * Only a RemoteVideoCaptureProvider carries this flag. A local capture or no capture gives
     * false.
     */
    public boolean getDisablePLI() {
        VideoCaptureProvider videoCapture = getVideoCapture();
        if (videoCapture != null) {
            RemoteVideoCaptureProvider remoteVideoCapture = Global.tryCast(videoCapture, RemoteVideoCaptureProvider.class);
            if (remoteVideoCapture != null) {
                return remoteVideoCapture.getDisablePLI();
            }
        }
        return false;
    }

    public boolean getEnabled() {
        return _enabled;
    }

    public boolean getEnded() {
        return _ended;
    }

    public boolean getIsCaptureMuted() {
        return __captureMuted;
    }

    public boolean getIsRenderMuted() {
        return __renderMuted;
    }

    public MediaStreamTrackKind getKind() {
        return _kind;
    }

    public String getLabel() {
        return _label;
    }

    public boolean getLocal() {
        return _local;
    }

    /**
     * Reports the first audio render's volume, or 1.0 when there are no renders. setRenderVolume
     * gives every render the same value, so after that call the first one stands for all.
     */
    public float getRenderVolume() {
        AudioRenderProvider[] renders = getAudioRenders();
        if (renders != null) {
            // volume of the first render
            for (AudioRenderProvider provider : renders) {
				 return provider.getVolume();
			}
        }
        return 1.0f;
    }

    public MediaStreamTrackState getState() {
        return _state;
    }

    VideoCaptureProvider getVideoCapture() {
        return __videoCapture;
    }

    /**
     * Same caching scheme as getAudioCodec, with its own map and lock. The key k:p is built the
     * same way, and a failed creation is likewise not cached.
     */
    private VideoCodec getVideoCodec(VideoRegistration registration, Conference conference, Link link, String codecPeerId, Object codecPeerState) throws Exception {
        VideoCodec codec = null;

        synchronized (__videoEncodersLock) {
            String key = registration.getKey();
            if (codecPeerId != null) {
                key = StringExtensions.concat(key, ":", codecPeerId);
            }
            Holder<VideoCodec> codecHolder = new Holder<VideoCodec>(codec);
            boolean codecExists = HashMapExtensions.tryGetValue(__videoEncoders, key, codecHolder);
            codec = codecHolder.getValue();
            if (codecExists) {
                return codec;
            }

            Log.infoFormat("Creating video encoder: {0}", key);

            try {
                codec = registration.createCodec(CodecUsage.Encoder, conference, link, codecPeerId, codecPeerState);
                HashMapExtensions.getItem(__videoEncoders).put(key, codec);
            } catch (Exception ex) {
                Log.error(StringExtensions.format("Could not create video encoder: {0}", key), ex);
            }

            return codec;
        }
    }

    public int getVideoHeight() {
        return __videoHeight;
    }

    VideoRenderProvider[] getVideoRenders() {
        synchronized (__videoRendersLock) {
            return __videoRenders.toArray(new VideoRenderProvider[0]);
        }
    }

    public int getVideoWidth() {
        return __videoWidth;
    }

    /**
     * Marks the track live and builds one handler per provider event, each bound to this track.
     * Every handler catches exceptions, so a failure inside the track never propagates into the
     * provider that raised the event. Frame failures are logged and the rest are dropped silently.
     * The disconnect handlers end the whole track.
     */
    private void initialize(boolean local) throws Exception {
        setLocal(local);
        setState(MediaStreamTrackState.Live);

        MediaStreamTrack track = this;

        // create events
        _onAudioFrameCapturedEvent = new SingleAction<AudioFrameCapturedArgs>() {public void invoke(AudioFrameCapturedArgs e) {try {track.onAudioFrameCaptured(e);} catch (Exception ex) {Log.error("Could not process captured audio frame.", ex);}};};
        _onVideoFrameCapturedEvent = new SingleAction<VideoFrameCapturedArgs>() {public void invoke(VideoFrameCapturedArgs e) {try {track.onVideoFrameCaptured(e);} catch (Exception ex) {Log.error("Could not process captured video frame.", ex);}};};
        _onAudioCaptureMutedEvent = new SingleAction<AudioCaptureMutedArgs>() {public void invoke(AudioCaptureMutedArgs e) {try {track.onAudioCaptureMuted(e);} catch (Exception ex) {/* Ignore. */}};};
        _onVideoCaptureMutedEvent = new SingleAction<VideoCaptureMutedArgs>() {public void invoke(VideoCaptureMutedArgs e) {try {track.onVideoCaptureMuted(e);} catch (Exception ex) {/* Ignore. */}};};
        _onAudioCaptureUnmutedEvent = new SingleAction<AudioCaptureUnmutedArgs>() {public void invoke(AudioCaptureUnmutedArgs e) {try {track.onAudioCaptureUnmuted(e);} catch (Exception ex) {/* Ignore. */}};};
        _onVideoCaptureUnmutedEvent = new SingleAction<VideoCaptureUnmutedArgs>() {public void invoke(VideoCaptureUnmutedArgs e) {try {track.onVideoCaptureUnmuted(e);} catch (Exception ex) {/* Ignore. */}};};
        _onAudioRenderMutedEvent = new SingleAction<AudioRenderMutedArgs>() {public void invoke(AudioRenderMutedArgs e) {try {track.onAudioRenderMuted(e);} catch (Exception ex) {/* Ignore. */}};};
        _onVideoRenderMutedEvent = new SingleAction<VideoRenderMutedArgs>() {public void invoke(VideoRenderMutedArgs e) {try {track.onVideoRenderMuted(e);} catch (Exception ex) {/* Ignore. */}};};
        _onAudioRenderUnmutedEvent = new SingleAction<AudioRenderUnmutedArgs>() {public void invoke(AudioRenderUnmutedArgs e) {try {track.onAudioRenderUnmuted(e);} catch (Exception ex) {/* Ignore. */}};};
        _onVideoRenderUnmutedEvent = new SingleAction<VideoRenderUnmutedArgs>() {public void invoke(VideoRenderUnmutedArgs e) {try {track.onVideoRenderUnmuted(e);} catch (Exception ex) {/* Ignore. */}};};
        _onAudioDisconnectedEvent = new SingleAction<AudioCaptureDisconnectedArgs>() {public void invoke(AudioCaptureDisconnectedArgs e) {try {track.onAudioDisconnected(e);} catch (Exception ex) {/* Ignore. */}};};
        _onVideoDisconnectedEvent = new SingleAction<VideoCaptureDisconnectedArgs>() {public void invoke(VideoCaptureDisconnectedArgs e) {try {track.onVideoDisconnected(e);} catch (Exception ex) {/* Ignore. */}};};
        _onAudioLevelEvent = new SingleAction<AudioCaptureLevelArgs>() {public void invoke(AudioCaptureLevelArgs e) {try {track.processAudioLevel(e);} catch (Exception ex) {/* Ignore. */}};};
    }

    /**
     * Only allocates the collections and locks. Kind, label, state and handlers stay unset until
     * initialize and a capture setter run, as both factories do.
     */
    public MediaStreamTrack() {
        __audioRenders = new ArrayList<AudioRenderProvider>();
        __videoRenders = new ArrayList<VideoRenderProvider>();
        __audioRendersLock = new Object();
        __videoRendersLock = new Object();
        __audioEncoders = new HashMap<String, AudioCodec>();
        __videoEncoders = new HashMap<String, VideoCodec>();
        __audioEncodersLock = new Object();
        __videoEncodersLock = new Object();
    }

    /**
     * Asks each existing capture to mute. With neither capture present, the result is true.
     */
    public boolean muteCapture() {
        boolean success = true;

        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            success = audioCapture.mute();
        }

        VideoCaptureProvider videoCapture = getVideoCapture();
        if (videoCapture != null) {
            success = videoCapture.mute();
        }

        return success;
    }

    /**
     * Every render is asked to mute; the result is false when any of them failed. With no renders
     * the result is true.
     */
    public boolean muteRender() {
        boolean success = true;

        AudioRenderProvider[] audioRenders = getAudioRenders();
        if (audioRenders != null) {

            for (AudioRenderProvider audioRender : audioRenders) {
                // The call is placed before && so every render is still asked to mute after one
                // has failed; writing success && mute() would short-circuit and skip the rest.
                success = audioRender.mute() && success;
            }
        }

        VideoRenderProvider[] videoRenders = getVideoRenders();
        if (videoRenders != null) {
            for (VideoRenderProvider videoRender : videoRenders) {
                success = videoRender.mute() && success;
            }
        }

        return success;
    }

    /**
     * A provider's mute event changes state and notifies listeners only while the track is
     * enabled. Once the capture has been cleared, such events are ignored.
     */
    private void onAudioCaptureMuted(AudioCaptureMutedArgs e) {
        if (getEnabled()) {
            __captureMuted = true;

            SingleAction<MediaStreamTrack> onMuted = _onCaptureMuted;

            if (onMuted != null) {
                onMuted.invoke(this);
            }
        }
    }

    private void onAudioCaptureUnmuted(AudioCaptureUnmutedArgs e) {
        if (getEnabled()) {
            __captureMuted = false;

            SingleAction<MediaStreamTrack> onUnmuted = _onCaptureUnmuted;

            if (onUnmuted != null) {
                onUnmuted.invoke(this);
            }
        }
    }

    /**
     * A capture disconnect ends the whole track, including its renders and encoders.
     */
    private void onAudioDisconnected(AudioCaptureDisconnectedArgs e) {
        this.end();
    }

    /**
     * Entry point for each captured audio buffer, doing nothing while the track is disabled.
     * Listeners see the raw frame first. A local track then encodes it for each targeted remote
     * render and hands it to that render, while a remote track passes the buffer unchanged to
     * every render.
     */
    private void onAudioFrameCaptured(AudioFrameCapturedArgs e) throws Exception {
        if (getEnabled()) {
            // raise captured
            DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> onCaptured = _onAudioCaptured;
            if (onCaptured != null) {
                onCaptured.invoke(this, e);
            }

            AudioRenderProvider[] audioRenders = getAudioRenders();

            if (this.getLocal()) {
                // local track
                for (AudioRenderProvider audioRender : audioRenders) {
                    // On a local track every render must be a RemoteAudioRenderProvider. Any other
                    // type makes the cast throw; the frame handler logs it, and the renders after
                    // it miss this frame.
                    RemoteAudioRenderProvider remoteAudioRender = (RemoteAudioRenderProvider)(audioRender);
                    boolean isTarget = true;
                    String remoteId = null;
                    Object remoteState = null;
                    Link link = null;
                    String[] peerIds = e.getPeerIds();

                    // A null peer list targets every render with no link, so they share one
                    // encoder keyed by the registration alone. With a list, a render that has a
                    // link is targeted only if its peer id is in the list: ids {a, b} reach
                    // renders linked to a and b but not one linked to c. A render without a link
                    // is always targeted.
                    if (peerIds != null) {
                        if (remoteAudioRender.getLink() != null) {
                            link = remoteAudioRender.getLink();
                            remoteId = link.getPeerId();
                            remoteState = link.getPeerState();

                            isTarget = peerIdExists(remoteId, peerIds);
                        }
                    }

                    if (isTarget) {
                        AudioRegistration registration = remoteAudioRender.getRegistration();
                        AudioCodec codec = getAudioCodec(registration, remoteAudioRender.getConference(), link, remoteId, remoteState);

                        // Without an encoder the render gets nothing for this frame, not even the
                        // raw buffer.
                        if (codec != null) {
                            // Pending RTCP packets from this render are passed to its encoder
                            // before encoding, so the encoder has them before this frame is
                            // encoded.
                            RTCPPacket[] rtcpPackets = remoteAudioRender.dequeueRtcpPackets();
                            if (rtcpPackets != null) {
                                codec.processRTCP(rtcpPackets);
                            }

                            // Encoding is skipped when the render bypasses it or the buffer is
                            // already encoded. The encoded event fires only when encode returned
                            // frames and a listener is subscribed.
                            if (!remoteAudioRender.getBypassEncode() && !e.getBuffer().getEncoded()) {
                                byte[][] encodedFrames = e.getBuffer().encode(codec);

                                if (encodedFrames != null) {
                                    DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs> onEncoded = _onAudioEncoded;
                                    if (onEncoded != null) {
                                        AudioFrameEncodedArgs eventArgs = new AudioFrameEncodedArgs();
                                        eventArgs.setCaptureProvider(e.getCaptureProvider());
                                        eventArgs.setBuffer(e.getBuffer());
                                        eventArgs.setPeerIds(e.getPeerIds());
                                        eventArgs.setCodec(codec);
                                        eventArgs.setEncodedFrames(encodedFrames);

                                        onEncoded.invoke(this, eventArgs);
                                    }
                                }
                            }

                            // The render receives the same buffer whether or not it was encoded
                            // here.
                            remoteAudioRender.renderInternal(e.getBuffer());
                        }
                    }
                }
            } else {
                // remote track
                for (AudioRenderProvider audioRender : audioRenders) {
                    // A remote track has no encoders; its renders get each buffer exactly as
                    // delivered.
                    audioRender.renderInternal(e.getBuffer());
                }
            }
        }
    }

    /**
     * Render mute events share __renderMuted with the video render events and, like the capture
     * events, take effect only while the track is enabled.
     */
    private void onAudioRenderMuted(AudioRenderMutedArgs e) {
        if (getEnabled()) {
            __renderMuted = true;

            SingleAction<MediaStreamTrack> onMuted = _onRenderMuted;

            if (onMuted != null) {
                onMuted.invoke(this);
            }
        }
    }

    private void onAudioRenderUnmuted(AudioRenderUnmutedArgs e) {
        if (getEnabled()) {
            __renderMuted = false;

            SingleAction<MediaStreamTrack> onUnmuted = _onRenderUnmuted;

            if (onUnmuted != null) {
                onUnmuted.invoke(this);
            }
        }
    }

    private void onVideoCaptureMuted(VideoCaptureMutedArgs e) {
        if (getEnabled()) {
            __captureMuted = true;

            SingleAction<MediaStreamTrack> onMuted = _onCaptureMuted;

            if (onMuted != null) {
                onMuted.invoke(this);
            }
        }
    }

    private void onVideoCaptureUnmuted(VideoCaptureUnmutedArgs e) {
        if (getEnabled()) {
            __captureMuted = false;

            SingleAction<MediaStreamTrack> onUnmuted = _onCaptureUnmuted;

            if (onUnmuted != null) {
                onUnmuted.invoke(this);
            }
        }
    }

    private void onVideoDisconnected(VideoCaptureDisconnectedArgs e) {
        this.end();
    }

    private void onVideoFrameCaptured(VideoFrameCapturedArgs e) throws Exception {
        // Dimensions are recorded before the enabled check, so getVideoWidth and getVideoHeight
        // follow the capture even while the track is disabled.
        __videoWidth = e.getBuffer().getWidth();
        __videoHeight = e.getBuffer().getHeight();

        if (getEnabled()) {
            // raise captured
            DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> onCaptured = _onVideoCaptured;
            if (onCaptured != null) {
                onCaptured.invoke(this, e);
            }

            VideoRenderProvider[] videoRenders = getVideoRenders();

            if (this.getLocal()) {
                // local track
                for (VideoRenderProvider videoRender : videoRenders) {
                    // Same targeting, encoder lookup and RTCP step as the audio path. Every render
                    // of a local track must be a RemoteVideoRenderProvider, or the cast throws and
                    // the handler logs it.
                    RemoteVideoRenderProvider remoteVideoRender = (RemoteVideoRenderProvider)(videoRender);
                    boolean isTarget = true;
                    String remoteId = null;
                    Object remoteState = null;
                    Link link = null;
                    String[] peerIds = e.getPeerIds();

                    if (peerIds != null) {
                        if (remoteVideoRender.getLink() != null) {
                            link = remoteVideoRender.getLink();
                            remoteId = link.getPeerId();
                            remoteState = link.getPeerState();

                            isTarget = peerIdExists(remoteId, peerIds);
                        }
                    }

                    if (isTarget) {
                        VideoRegistration registration = remoteVideoRender.getRegistration();
                        VideoCodec codec = getVideoCodec(registration, remoteVideoRender.getConference(), link, remoteId, remoteState);

                        if (codec != null) {
                            RTCPPacket[] rtcpPackets = remoteVideoRender.dequeueRtcpPackets();
                            if (rtcpPackets != null) {
                                codec.processRTCP(rtcpPackets);
                            }

                            if (!remoteVideoRender.getBypassEncode() && !e.getBuffer().getEncoded()) {
                                // A video encode yields a single frame rather than an array. A
                                // null result skips the encoded event, but the raw buffer is still
                                // rendered below.
                                byte[] encodedFrame = e.getBuffer().encode(codec);

                                if (encodedFrame != null) {
                                    DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs> onEncoded = _onVideoEncoded;
                                    if (onEncoded != null) {
                                        VideoFrameEncodedArgs eventArgs = new VideoFrameEncodedArgs();
                                        eventArgs.setCaptureProvider(e.getCaptureProvider());
                                        eventArgs.setBuffer(e.getBuffer());
                                        eventArgs.setPeerIds(e.getPeerIds());
                                        eventArgs.setCodec(codec);
                                        eventArgs.setEncodedFrame(encodedFrame);

                                        onEncoded.invoke(this, eventArgs);
                                    }
                                }
                            }

                            remoteVideoRender.renderInternal(e.getBuffer());
                        }
                    }
                }
            } else {
                // remote track
                for (VideoRenderProvider videoRender : videoRenders) {
                    videoRender.renderInternal(e.getBuffer());
                }
            }
        }
    }

    private void onVideoRenderMuted(VideoRenderMutedArgs e) {
        if (getEnabled()) {
            __renderMuted = true;

            SingleAction<MediaStreamTrack> onMuted = _onRenderMuted;

            if (onMuted != null) {
                onMuted.invoke(this);
            }
        }
    }

    private void onVideoRenderUnmuted(VideoRenderUnmutedArgs e) {
        if (getEnabled()) {
            __renderMuted = false;

            SingleAction<MediaStreamTrack> onUnmuted = _onRenderUnmuted;

            if (onUnmuted != null) {
                onUnmuted.invoke(this);
            }
        }
    }

    /**
     * Linear scan of the requested peer ids using Global.equals, so an empty array excludes every
     * linked render.
     */
    private boolean peerIdExists(String remote, String[] others) {
        for (String other : others) {
            if (Global.equals(remote, other)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Audio levels reach listeners only while the track is enabled. Video captures never subscribe
     * a level handler, so this runs for audio tracks only.
     */
    private void processAudioLevel(AudioCaptureLevelArgs e) {
        if (getEnabled()) {
            DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs> onLevel = _onAudioLevel;

            if (onLevel != null) {
                onLevel.invoke(this, e);
            }
        }
    }

    /**
     * Unsubscribes the track's mute handlers before dropping the render, and returns false when
     * the render was not in the list. The render is not destroyed here.
     */
    boolean removeAudioRender(AudioRenderProvider audioRender) {
        synchronized (__audioRendersLock) {
            audioRender.removeOnMuted(_onAudioRenderMutedEvent);
            audioRender.removeOnUnmuted(_onAudioRenderUnmutedEvent);
            return __audioRenders.remove(audioRender);
        }
    }

    boolean removeVideoRender(VideoRenderProvider videoRender) {
        synchronized (__videoRendersLock) {
            videoRender.removeOnMuted(_onVideoRenderMutedEvent);
            videoRender.removeOnUnmuted(_onVideoRenderUnmutedEvent);
            return __videoRenders.remove(videoRender);
        }
    }

    /**
     * Pushes an externally supplied buffer to every render through render() rather than
     * renderInternal(). Each render has its own try, so one failure is logged and the others still
     * render.
     */
    public void renderAudio(AudioBuffer audioBuffer) {
        AudioRenderProvider[] audioRenders = getAudioRenders();
        for (AudioRenderProvider renderProvider : audioRenders) {
            try {
                renderProvider.render(audioBuffer);
            } catch (Exception ex) {
                Log.error("Could not render audio.", ex);
            }
        }
    }

    public void renderVideo(VideoBuffer videoBuffer) {
        VideoRenderProvider[] videoRenders = getVideoRenders();
        for (VideoRenderProvider renderProvider : videoRenders) {
            try {
                renderProvider.render(videoBuffer);
            } catch (Exception ex) {
                Log.error("Could not render video.", ex);
            }
        }
    }

    /**
     * A value equal to the current capture changes nothing, so the provider is never stopped and
     * restarted by a repeat call. The old capture is unsubscribed before it is stopped and
     * destroyed, and a failure there is logged but does not prevent installing the new one.
     */
    private void setAudioCapture(AudioCaptureProvider value) {
        if (!Global.equals(__audioCapture, value)) {
            if (__audioCapture != null) {
                // remove listeners
                __audioCapture.removeOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.removeOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.removeOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.removeOnDisconnected(_onAudioDisconnectedEvent);
                __audioCapture.removeOnLevel(_onAudioLevelEvent);
                try {
                    __audioCapture.stopInternal();
                    __audioCapture.destroyInternal();
                } catch (Exception ex) {
                    Log.error("Could not stop/destroy previous audio capture.", ex);
                }
            }

            __audioCapture = value;

            if (__audioCapture != null) {
                // remove listeners first so they are never added twice
                __audioCapture.removeOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.removeOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.removeOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.removeOnDisconnected(_onAudioDisconnectedEvent);
                __audioCapture.removeOnLevel(_onAudioLevelEvent);

                // add listeners
                __audioCapture.addOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.addOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.addOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.addOnDisconnected(_onAudioDisconnectedEvent);
                __audioCapture.addOnLevel(_onAudioLevelEvent);

                // A non-null capture makes the track an audio track named after the capture and
                // enables it. Clearing the capture disables the track but keeps its kind and
                // label.
                setKind(MediaStreamTrackKind.Audio);
                setLabel(__audioCapture.getLabel());
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    }

    /**
     * Does nothing when there is no audio capture.
     */
    public void setCaptureVolume(float value) {
        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            audioCapture.setVolume(value);
        }
    }

    /**
     * Ignored unless the capture is a RemoteAudioCaptureProvider.
     */
    public void setDisablePLC(boolean value) {
        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            RemoteAudioCaptureProvider remoteAudioCapture = Global.tryCast(audioCapture, RemoteAudioCaptureProvider.class);
            if (remoteAudioCapture != null) {
                remoteAudioCapture.setDisablePLC(value);
            }
        }
    }

    public void setDisablePLI(boolean value) {
        VideoCaptureProvider videoCapture = getVideoCapture();
        if (videoCapture != null) {
            RemoteVideoCaptureProvider remoteVideoCapture = Global.tryCast(videoCapture, RemoteVideoCaptureProvider.class);
            if (remoteVideoCapture != null) {
                remoteVideoCapture.setDisablePLI(value);
            }
        }
    }

    private void setEnabled(boolean value) {
        _enabled = value;
    }

    private void setEnded(boolean value) {
        _ended = value;
    }

    private void setKind(MediaStreamTrackKind value) {
        _kind = value;
    }

    private void setLabel(String value) {
        _label = value;
    }

    private void setLocal(boolean value) {
        _local = value;
    }

    /**
     * Applies one volume to every audio render, which lets getRenderVolume read it back from the
     * first render.
     */
    public void setRenderVolume(float value) {
        AudioRenderProvider[] renders = getAudioRenders();
        if (renders != null) {
            for (AudioRenderProvider provider : renders) {
				provider.setVolume(value);
			}
        }
    }

    private void setState(MediaStreamTrackState value) {
        _state = value;
    }

    /**
     * Video counterpart of setAudioCapture with the same no-op, unsubscribe, stop and destroy
     * order. It is visible within the package and subscribes no level handler.
     */
    void setVideoCapture(VideoCaptureProvider value) {
        if (!Global.equals(__videoCapture, value)) {
            if (__videoCapture != null) {
                // remove listeners
                __videoCapture.removeOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.removeOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.removeOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.removeOnDisconnected(_onVideoDisconnectedEvent);

                try {
                    __videoCapture.stopInternal();
                    __videoCapture.destroyInternal();
                } catch (Exception ex) {
                    Log.error("Could not stop/destroy previous video capture.", ex);
                }
            }

            this.__videoCapture = value;

            if (__videoCapture != null) {
                // remove listeners first so they are never added twice
                __videoCapture.removeOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.removeOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.removeOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.removeOnDisconnected(_onVideoDisconnectedEvent);

                // add listeners
                __videoCapture.addOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.addOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.addOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.addOnDisconnected(_onVideoDisconnectedEvent);

                setKind(MediaStreamTrackKind.Video);
                setLabel(__videoCapture.getLabel());
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    }

    /**
     * Same structure as muteCapture. With no capture at all, the result is true.
     */
    public boolean unmuteCapture() {
        boolean success = true;

        AudioCaptureProvider audioCapture = getAudioCapture();
        if (audioCapture != null) {
            success = audioCapture.unmute();
        }

        VideoCaptureProvider videoCapture = getVideoCapture();
        if (videoCapture != null) {
            success = videoCapture.unmute();
        }

        return success;
    }

    /**
     * Every render is asked to unmute; the result is false when any of them failed.
     */
    public boolean unmuteRender() {
        boolean success = true;

        AudioRenderProvider[] audioRenders = getAudioRenders();
        if (audioRenders != null) {
            for (AudioRenderProvider audioRender : audioRenders) {
                // Same operand order as muteRender, so one failed unmute does not skip the
                // remaining renders.
                success = audioRender.unmute() && success;
            }
        }

        VideoRenderProvider[] videoRenders = getVideoRenders();
        if (videoRenders != null) {
            for (VideoRenderProvider videoRender : videoRenders) {
                success = videoRender.unmute() && success;
            }
        }

        return success;
    }

    /**
     * Removing before adding means a render added twice still holds each handler once, so its mute
     * events are not delivered twice.
     */
    void addAudioRender(AudioRenderProvider audioRender) {
        synchronized (__audioRendersLock) {
            audioRender.removeOnMuted(_onAudioRenderMutedEvent);
            audioRender.removeOnUnmuted(_onAudioRenderUnmutedEvent);

            audioRender.addOnMuted(_onAudioRenderMutedEvent);
            audioRender.addOnUnmuted(_onAudioRenderUnmutedEvent);
            __audioRenders.add(audioRender);
        }
    }

    /**
     * Video counterpart of addAudioRender, with the same remove-then-add order under the video
     * render lock.
     */
    void addVideoRender(VideoRenderProvider videoRender) {
        synchronized (__videoRendersLock) {
            videoRender.removeOnMuted(_onVideoRenderMutedEvent);
            videoRender.removeOnUnmuted(_onVideoRenderUnmutedEvent);

            videoRender.addOnMuted(_onVideoRenderMutedEvent);
            videoRender.addOnUnmuted(_onVideoRenderUnmutedEvent);
            __videoRenders.add(videoRender);
        }
    }
}
