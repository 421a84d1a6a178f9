/*
 * Groups audio and video MediaStreamTrack objects into one stream and re-raises each track's
 * ended, frame-captured, frame-encoded and audio-level events as stream-level listener chains. The
 * constructor builds one bridge delegate per track event, and addAudioTrack/addVideoTrack attach
 * them to a track while removeAudioTrack/removeVideoTrack detach them, all list changes happening
 * under _tracksLock. When a track reports ended it is removed, and checkForEnd marks the stream
 * ended and raises onEnded once no remaining track is still live. Mute, volume, PLC and PLI calls
 * fan out over the tracks, acting on the capture side for a LocalMediaStream and on the render
 * side otherwise.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DoubleAction;
import fm.Guid;
import fm.SingleAction;

import java.util.ArrayList;

public class MediaStream extends fm.Dynamic {
	/**
	 * Set from the constructor or setPeerId and only stored and returned here.
	 */
	private String _peerId;
	/**
	 * @delegate
	 */
	private SingleAction<MediaStream> _onEnded;
	/**
	 * @delegate
	 */
	private SingleAction<MediaStream> _onAudioMuted;
	/**
	 * @delegate
	 */
	private SingleAction<MediaStream> _onAudioUnmuted;
	/**
	 * @delegate
	 */
	private SingleAction<MediaStream> _onVideoMuted;
	/**
	 * @delegate
	 */
	private SingleAction<MediaStream> _onVideoUnmuted;	
	/**
	 * @delegate
	 */
	private SingleAction<MediaStreamTrack> _onAddAudioTrack;	
	/**
	 * @delegate
	 */
	private SingleAction<MediaStreamTrack> _onRemoveAudioTrack;	
	/**
	 * @delegate
	 */	
	private SingleAction<MediaStreamTrack> _onAddVideoTrack;	
	/**
	 * @delegate
	 */	
	private SingleAction<MediaStreamTrack> _onRemoveVideoTrack;	
		
	/**
	 * Bridge delegates created once in the constructor and shared by every track of the matching
	 * kind; each one forwards a track event to this stream, and end() nulls them.
	 */
	private SingleAction<MediaStreamTrack> _onAudioEndedEvent;
	private SingleAction<MediaStreamTrack> _onVideoEndedEvent;	
	private DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs> _onAudioFrameCapturedEvent;	
	private DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs> _onVideoFrameCapturedEvent;
	private DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs> _onAudioFrameEncodedEvent;
	private DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs> _onVideoFrameEncodedEvent;	
	private DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs> _processAudioLevelEvent;
	/**
	 * @delegate
	 */
	private DoubleAction<MediaStream, AudioFrameCapturedArgs> _onAudioCaptured;		
	/**
	 * @delegate
	 */	
	private DoubleAction<MediaStream, VideoFrameCapturedArgs> _onVideoCaptured;
	/**
	 * @delegate
	 */
	private DoubleAction<MediaStream, AudioFrameEncodedArgs> _onAudioEncoded;	
	/**
	 * @delegate
	 */	
	private DoubleAction<MediaStream, VideoFrameEncodedArgs> _onVideoEncoded;
	/**
	 * @delegate
	 */
	private SingleAction<AudioCaptureLevelArgs> _onAudioLevel;	
	/**
	 * Becomes true at most once, inside checkForEnd while holding _tracksLock, and is never reset.
	 */
	private boolean _ended;
	/**
	 * Guards audioTracks and videoTracks; listener callbacks are always invoked after this lock is
	 * released.
	 */
	private Object _tracksLock;	
	/**
	 * Holds only tracks of kind Audio, each at most once, because addAudioTrack checks both before
	 * inserting.
	 */
	private ArrayList<MediaStreamTrack> audioTracks;	
	private ArrayList<MediaStreamTrack> videoTracks;	
	/**
	 * Opaque value passed through the constructor or setPeerState; nothing in this class reads it.
	 */
	private Object _peerState;
	/**
	 * Assigned a freshly generated GUID string in the constructor and has no public setter.
	 */
	private String _label;

	/**
	 * Returns false without changes when the track is not of kind Audio or is already in the list;
	 * otherwise it attaches the four bridge delegates and raises onAddAudioTrack.
	 */
	public boolean addAudioTrack(final MediaStreamTrack audioTrack) {				
		if (!fm.Global.equals(audioTrack.getKind(), MediaStreamTrackKind.Audio)) {
			return false;
		}
		synchronized(_tracksLock) {
			if (audioTracks.contains(audioTrack)) {
				return false;
			}
			audioTracks.add(audioTrack);
			// Removing each bridge delegate before adding it keeps the track from carrying the
			// same delegate twice if it was attached earlier.
			audioTrack.removeOnEnded(_onAudioEndedEvent);
			audioTrack.removeOnAudioCaptured(_onAudioFrameCapturedEvent);
			audioTrack.removeOnAudioEncoded(_onAudioFrameEncodedEvent);
			audioTrack.removeOnAudioLevel(_processAudioLevelEvent);
			audioTrack.addOnEnded(_onAudioEndedEvent);
			audioTrack.addOnAudioCaptured(_onAudioFrameCapturedEvent);
			audioTrack.addOnAudioEncoded(_onAudioFrameEncodedEvent);
			audioTrack.addOnAudioLevel(_processAudioLevelEvent);
		}
		// The listener chain is copied into a local so the null check and the invoke use the same
		// reference, and it runs outside the lock so a handler can call back into the stream.
		SingleAction<MediaStreamTrack> onAddAudioTrack = _onAddAudioTrack;
		if (onAddAudioTrack != null) {
			onAddAudioTrack.invoke(audioTrack);
		}
		return true;		
	}	

	/**
	 * Combines the handler into the existing chain and returns it, so the caller can keep the same
	 * reference for removeOnAddAudioTrack; every addOn method below follows this pattern.
	 */
	public SingleAction<MediaStreamTrack> addOnAddAudioTrack(final SingleAction<MediaStreamTrack> value) {		
		_onAddAudioTrack = (SingleAction<MediaStreamTrack>)fm.Delegate.combine(_onAddAudioTrack, value);
		return value;
	}	

	public SingleAction<MediaStreamTrack> addOnAddVideoTrack(final SingleAction<MediaStreamTrack> value) {
		_onAddVideoTrack = (SingleAction<MediaStreamTrack>)fm.Delegate.combine(_onAddVideoTrack, value);
		return value;
	}	

	public DoubleAction<MediaStream, AudioFrameCapturedArgs> addOnAudioCaptured(final DoubleAction<MediaStream, AudioFrameCapturedArgs> value) {
		_onAudioCaptured = (DoubleAction<MediaStream, AudioFrameCapturedArgs>)fm.Delegate.combine(_onAudioCaptured, value);
		return value;
	}

	public DoubleAction<MediaStream, AudioFrameEncodedArgs> addOnAudioEncoded(final DoubleAction<MediaStream, AudioFrameEncodedArgs> value) {
		_onAudioEncoded = (DoubleAction<MediaStream, AudioFrameEncodedArgs>)fm.Delegate.combine(_onAudioEncoded, value);
		return value;
	}	

	public SingleAction<AudioCaptureLevelArgs> addOnAudioLevel(final SingleAction<AudioCaptureLevelArgs> value) {
		_onAudioLevel = (SingleAction<AudioCaptureLevelArgs>)fm.Delegate.combine(_onAudioLevel, value);
		return value;		
	}

	public SingleAction<MediaStream> addOnAudioMuted(final SingleAction<MediaStream> value) {
		_onAudioMuted = (SingleAction<MediaStream>)fm.Delegate.combine(_onAudioMuted, value);
		return value;
	}	

	public SingleAction<MediaStream> addOnAudioUnmuted(final SingleAction<MediaStream> value) {
		_onAudioUnmuted = (SingleAction<MediaStream>)fm.Delegate.combine(_onAudioUnmuted, value);
		return value;
	}	

	public SingleAction<MediaStream> addOnEnded(final SingleAction<MediaStream> value) {
		_onEnded = (SingleAction<MediaStream>)fm.Delegate.combine(_onEnded, value);
		return value;
	}

	public SingleAction<MediaStreamTrack> addOnRemoveAudioTrack(final SingleAction<MediaStreamTrack> value) {
		_onRemoveAudioTrack = (SingleAction<MediaStreamTrack>)fm.Delegate.combine(_onRemoveAudioTrack, value);
		return value;
	}	

	public SingleAction<MediaStreamTrack> addOnRemoveVideoTrack(final SingleAction<MediaStreamTrack> value) {
		_onRemoveVideoTrack = (SingleAction<MediaStreamTrack>)fm.Delegate.combine(_onRemoveVideoTrack, value);
		return value;
	}

	public DoubleAction<MediaStream, VideoFrameCapturedArgs> addOnVideoCaptured(final DoubleAction<MediaStream, VideoFrameCapturedArgs> value) {
		_onVideoCaptured = (DoubleAction<MediaStream, VideoFrameCapturedArgs>)fm.Delegate.combine(_onVideoCaptured, value);
		return value;
	}	

	public DoubleAction<MediaStream, VideoFrameEncodedArgs> addOnVideoEncoded(final DoubleAction<MediaStream, VideoFrameEncodedArgs> value) {
		_onVideoEncoded = (DoubleAction<MediaStream, VideoFrameEncodedArgs>)fm.Delegate.combine(_onVideoEncoded, value);
		return value;
	}	

	public SingleAction<MediaStream> addOnVideoMuted(final SingleAction<MediaStream> value) {
		_onVideoMuted = (SingleAction<MediaStream>)fm.Delegate.combine(_onVideoMuted, value);
		return value;
	}	

	public SingleAction<MediaStream> addOnVideoUnmuted(final SingleAction<MediaStream> value) {
		_onVideoUnmuted = (SingleAction<MediaStream>)fm.Delegate.combine(_onVideoUnmuted, value);
		return value;
	}	

	/**
	 * Same as addAudioTrack but for kind Video, and attaches only three bridges because video
	 * tracks have no audio-level event.
	 */
	public boolean addVideoTrack(MediaStreamTrack videoTrack) {		
		if (!fm.Global.equals(videoTrack.getKind(), MediaStreamTrackKind.Video)) {
			return false;
		}
		synchronized(_tracksLock) {
			if (videoTracks.contains(videoTrack)) {
				return false;
			}
			videoTracks.add(videoTrack);
			videoTrack.removeOnEnded(_onVideoEndedEvent);
			videoTrack.removeOnVideoCaptured(_onVideoFrameCapturedEvent);
			videoTrack.removeOnVideoEncoded(_onVideoFrameEncodedEvent);
			videoTrack.addOnEnded(_onVideoEndedEvent);
			videoTrack.addOnVideoCaptured(_onVideoFrameCapturedEvent);
			videoTrack.addOnVideoEncoded(_onVideoFrameEncodedEvent);
		}
		SingleAction<MediaStreamTrack> onAddVideoTrack = _onAddVideoTrack;
		if (onAddVideoTrack != null) {
			onAddVideoTrack.invoke(videoTrack);
		}
		return true;		
	}		

    /**
     * Returns true only on the call that actually ends the stream, so onEnded fires once. Ended
     * tracks are removed before this runs, so with one audio and one video track, ending the audio
     * leaves the live video and returns false, and ending the video empties both lists and ends
     * the stream.
     */
    private boolean checkForEnd() {
		synchronized(_tracksLock) {
			// An already ended stream returns false here, which keeps a second track-ended event
			// from raising onEnded again.
			if (this.getEnded()) {
				return false;
			}
			for (MediaStreamTrack track : audioTracks) {
				if (!track.getEnded()) {
					return false;
				}
			}
			for (MediaStreamTrack track : videoTracks) {
				if (!track.getEnded()) {
					return false;
				}
			}
			this.setEnded(true);
		}
		SingleAction<MediaStream> onEnded = _onEnded;
		if (onEnded != null) {
			onEnded.invoke(this);
		}
		return true;
    }	

	/**
	 * Ends every track, iterating over array copies so that the track-ended callbacks, which
	 * remove tracks from the lists, do not disturb the loops.
	 */
	void end() {
		for (MediaStreamTrack track : this.getAudioTracks()) {
			track.end();
		}
		for (MediaStreamTrack track : this.getVideoTracks()) {
			track.end();
		}
		// After this point tracks no longer reach the stream through these bridges, and any later
		// add or remove call passes null delegates to the track.
		_onAudioEndedEvent = null;
		_onVideoEndedEvent = null;
		_onAudioFrameCapturedEvent = null;
		_onVideoFrameCapturedEvent = null;
		_onAudioFrameEncodedEvent = null;
		_onVideoFrameEncodedEvent = null;
		_processAudioLevelEvent = null;
	}

	/**
	 * True only when every audio track is capture-muted; with no audio tracks the loop never runs
	 * and the result is true.
	 */
	private boolean getAudioCaptureIsMuted() {
		for (MediaStreamTrack t : this.getAudioTracks()) {
        	if (!t.getIsCaptureMuted()) {
          	return false;
        	}
      	}
      	return true;
	}

	/**
	 * Reports the capture-side state for a LocalMediaStream and the render-side state for any
	 * other stream.
	 */
	public boolean getAudioIsMuted() {
		if (this instanceof LocalMediaStream) {
			return this.getAudioCaptureIsMuted();
		} else {
			return this.getAudioRenderIsMuted();
		}
	}

	/**
	 * True only when every audio track is render-muted; an empty list also yields true.
	 */
	private boolean getAudioRenderIsMuted() {
		for (MediaStreamTrack t : this.getAudioTracks()) {
        	if (!t.getIsRenderMuted()) {
          	return false;
        	}
      	}
      	return true;
	}

	/**
	 * Returns the first audio track in insertion order, or null when there are none.
	 */
	public MediaStreamTrack getAudioTrack() {
		synchronized(_tracksLock) {			
			if (ArrayListExtensions.getCount(audioTracks) == 0) {
				return null;
			} else {
				return ArrayListExtensions.getItem(audioTracks).get(0);
			}
		}
	}

	/**
	 * Gets the audio tracks associated with the stream.
	 * @return
	 * 	The stream's audio tracks.
	 */
	public MediaStreamTrack[] getAudioTracks() {
		// Copies the list under the lock so callers can iterate the array without holding
		// _tracksLock while tracks are added or removed concurrently.
		MediaStreamTrack[] tracks = null;
		synchronized(_tracksLock) {			
			tracks = this.audioTracks.toArray(new MediaStreamTrack[0]);
		}
		return tracks;
	}
	
	/**
	 * Reports only the first audio track's volume, capture for a local stream and render
	 * otherwise; with no audio tracks it returns 1.
	 */
	public float getAudioVolume() {
		if (this instanceof LocalMediaStream) {
			for (MediaStreamTrack track : this.getAudioTracks()) {
        		return track.getCaptureVolume();
      		}
		} else {
			for (MediaStreamTrack track : this.getAudioTracks()) {
        		return track.getRenderVolume();
      		}
		}
		return 1;
	}	

	/**
	 * True as soon as any audio track has PLC disabled; false for a stream without audio tracks.
	 */
	public boolean getDisablePLC() {
		for (MediaStreamTrack t : this.getAudioTracks()) {
        if (t.getDisablePLC()) {
				return true;
			} 
		}
		return false;
	}

	/**
	 * True as soon as any video track has PLI disabled; false for a stream without video tracks.
	 */
	public boolean getDisablePLI() {
		for (MediaStreamTrack t : this.getVideoTracks()) {
        	if (t.getDisablePLI()) {
          	return true;
        	}
      	}
      	return false;
	}

	public boolean getEnded() {
		return _ended;
	}	

	public String getLabel() {
		return _label;
	}

	public String getPeerId() {
		return _peerId;
	}

	/**
	 * @hidden
	 */
	public Object getPeerState() {
		return _peerState;
	}

	/**
	 * True only when every video track is capture-muted; vacuously true with no video tracks.
	 */
	private boolean getVideoCaptureIsMuted() {
		for (MediaStreamTrack t : this.getVideoTracks()) {
        	if (!t.getIsCaptureMuted()) {
          	return false;
        	}
      	}
      	return true;
	}	

	/**
	 * Height of the first video track, or 0 when the stream has no video track; getVideoWidth
	 * works the same way.
	 */
	public int getVideoHeight() {
		for (MediaStreamTrack t : this.getVideoTracks()) {
        	return t.getVideoHeight();
      	}
      	return 0;
	}

	public boolean getVideoIsMuted() {
		if (this instanceof LocalMediaStream) {
			return this.getVideoCaptureIsMuted();
		} else {
			return this.getVideoRenderIsMuted();
		}
	}	

	/**
	 * True only when every video track is render-muted; vacuously true with no video tracks.
	 */
	private boolean getVideoRenderIsMuted() {
		for (MediaStreamTrack t : this.getVideoTracks()) {
        	if (!t.getIsRenderMuted()) {
          	return false;
        	}
      	}
      	return true;
	}
	
	/**
	 * Returns the first video track in insertion order, or null when there are none.
	 */
	public MediaStreamTrack getVideoTrack() {
		synchronized(_tracksLock) {			
			if (ArrayListExtensions.getCount(videoTracks) == 0) {
				return null;
			} else {
				return ArrayListExtensions.getItem(videoTracks).get(0);
			}
		}
	}	

	/**
	 * Gets the video tracks associated with the stream.
	 * @return
	 * 	The stream's video tracks.
	 */
	public MediaStreamTrack[] getVideoTracks() {
		// Returns a snapshot array taken under the lock, so later changes to the stream do not
		// show up in it.
		MediaStreamTrack[] tracks = null;
		synchronized(_tracksLock) {			
			tracks = this.videoTracks.toArray(new MediaStreamTrack[0]);
		}
		return tracks;
	}


	public int getVideoWidth() {
		for (MediaStreamTrack t : this.getVideoTracks()) {
        	return t.getVideoWidth();
      	}
      	return 0;	
	}


    /**
     * Creates a new MediaStream object.
     */    
    public MediaStream(String peerId, Object peerState) {
    	// The lock and both lists are created before any bridge delegate exists, because the
    	// bridges call methods that use them.
    	_tracksLock = new Object();
    	audioTracks = new ArrayList<MediaStreamTrack>();
		videoTracks = new ArrayList<MediaStreamTrack>();
		setPeerId(peerId);
		setPeerState(peerState);   	
    	// Each stream gets a distinct label from a newly generated GUID.
    	setLabel(Guid.newGuid().toString());
		final MediaStream audioEndedStream = this;
    	_onAudioEndedEvent = new SingleAction<MediaStreamTrack>() {
    		public void invoke(MediaStreamTrack audioTrack) {
    			// Any exception from the stream-side handling is caught and dropped here, so it
    			// never propagates back into the track that raised the event; the other six
    			// bridges do the same.
    			try {
    				audioEndedStream.onAudioEnded(audioTrack);
				} catch (Exception ex) {
				}
    		}
    	};			
		final MediaStream videoEndedStream = this;		
		_onVideoEndedEvent = new SingleAction<MediaStreamTrack>() {
    		public void invoke(MediaStreamTrack videoTrack) {
    			try {
    				videoEndedStream.onVideoEnded(videoTrack);
				} catch (Exception ex) {
				}
    		}
    	};		
		final MediaStream audioCapturedStream = this;
		_onAudioFrameCapturedEvent = new DoubleAction<MediaStreamTrack, AudioFrameCapturedArgs>() {
    		public void invoke(MediaStreamTrack audioTrack, AudioFrameCapturedArgs e) {
    			try {
    				audioCapturedStream.onAudioFrameCaptured(audioTrack, e);
				} catch (Exception ex) {
				}
    		}
    	};
		final MediaStream videoCapturedStream = this;
		_onVideoFrameCapturedEvent = new DoubleAction<MediaStreamTrack, VideoFrameCapturedArgs>() {
    		public void invoke(MediaStreamTrack videoTrack, VideoFrameCapturedArgs e) {
    			try {
    				videoCapturedStream.onVideoFrameCaptured(videoTrack, e);
				} catch (Exception ex) {
				}
    		}
    	};		
		final MediaStream audioEncodedStream = this;
		_onAudioFrameEncodedEvent = new DoubleAction<MediaStreamTrack, AudioFrameEncodedArgs>() {
    		public void invoke(MediaStreamTrack audioTrack, AudioFrameEncodedArgs e) {
    			try {
    				audioEncodedStream.onAudioFrameEncoded(audioTrack, e);
				} catch (Exception ex) {
				}
    		}
    	};
		final MediaStream videoEncodedStream = this;
		_onVideoFrameEncodedEvent = new DoubleAction<MediaStreamTrack, VideoFrameEncodedArgs>() {
    		public void invoke(MediaStreamTrack videoTrack, VideoFrameEncodedArgs e) {
    			try {
    				videoEncodedStream.onVideoFrameEncoded(videoTrack, e);
				} catch (Exception ex) {
				}
    		}
    	};				
		final MediaStream audioLevelStream = this;
		// Routes audio level reports to raiseOnAudioLevel, which drops the track and passes only
		// the level arguments on.
		_processAudioLevelEvent = new DoubleAction<MediaStreamTrack, AudioCaptureLevelArgs>() {
    		public void invoke(MediaStreamTrack audioTrack, AudioCaptureLevelArgs e) {
    			try {
    				audioLevelStream.raiseOnAudioLevel(audioTrack, e);
				} catch (Exception ex) {
				}
    		}
    	};		
    }

	/**
	 * Leaves the peer id and peer state null; they can be set later through setPeerId and
	 * setPeerState.
	 */
	protected MediaStream() {
		this(null, null);
	}   	

	/**
	 * Raises onAudioMuted only when every track reported a successful mute; a stream with no audio
	 * tracks counts as muted and still raises it.
	 */
	public boolean muteAudio() {
		boolean muted;
		if (this instanceof LocalMediaStream) {
			muted = this.muteAudioCapture();
		} else {
			muted = this.muteAudioRender();
		}
		SingleAction<MediaStream> onAudioMuted = _onAudioMuted;
		if (muted && onAudioMuted != null) {						
			onAudioMuted.invoke(this);
		}
		return muted;		
	}	

	private boolean muteAudioCapture() {
		boolean result = true;
		for (MediaStreamTrack t : this.getAudioTracks()) {
        	// The track call stays on the left of && so every track is muted even after one fails.
        	// For tracks A failing and B succeeding, result is false after A, B is still muted,
        	// and the overall result is false.
        	result = t.muteCapture() && result;
      	}
      	return result;		
	}

	private boolean muteAudioRender() {
		boolean result = true;
		for (MediaStreamTrack t : this.getAudioTracks()) {
			result = t.muteRender() && result;
      	}
      	return result;
	}

	/**
	 * Same flow as muteAudio but over the video tracks, raising onVideoMuted only when all of them
	 * succeeded.
	 */
	public boolean muteVideo() {
		boolean muted;
		if (this instanceof LocalMediaStream) {
			muted = this.muteVideoCapture();
		} else {
			muted = this.muteVideoRender();
		}
		SingleAction<MediaStream> onVideoMuted = _onVideoMuted;
		if (muted && onVideoMuted != null) {						
			onVideoMuted.invoke(this);
		}
		return muted;
	}


	private boolean muteVideoCapture() {
		boolean result = true;
		for (MediaStreamTrack t : this.getVideoTracks()) {
        result = t.muteCapture() && result;
      }
      return result;		
	}

	private boolean muteVideoRender() {
		boolean result = true;
		for (MediaStreamTrack t : this.getVideoTracks()) {
        result = t.muteRender() && result;
      }
      return result;
	}

	/**
	 * Runs when an attached audio track ends; checkForEnd is called only if this call removed the
	 * track, so a repeated ended event has no further effect.
	 */
	private void onAudioEnded(MediaStreamTrack audioTrack) {		
	    if (this.removeAudioTrack(audioTrack)) {
	    	this.checkForEnd();	      	
	    }
	}

	/**
	 * The track argument is not used; handlers receive this stream as the sender together with the
	 * frame arguments.
	 */
	private void onAudioFrameCaptured(MediaStreamTrack audioTrack, AudioFrameCapturedArgs e) {
		DoubleAction<MediaStream, AudioFrameCapturedArgs> onAudioCaptured = _onAudioCaptured;
		if (onAudioCaptured != null) {
			onAudioCaptured.invoke(this, e);
		}
	}

	private void onAudioFrameEncoded(MediaStreamTrack audioTrack, AudioFrameEncodedArgs e) {
		DoubleAction<MediaStream, AudioFrameEncodedArgs> onAudioEncoded = _onAudioEncoded;
		if (onAudioEncoded != null) {
			onAudioEncoded.invoke(this, e);
		}
	}

	/**
	 * Video counterpart of onAudioEnded: removes the track, then possibly ends the stream.
	 */
	private void onVideoEnded(MediaStreamTrack videoTrack) {
	    if (this.removeVideoTrack(videoTrack)) {
	    	this.checkForEnd();
	    }		
	}

	private void onVideoFrameCaptured(MediaStreamTrack videoTrack, VideoFrameCapturedArgs e) {
		DoubleAction<MediaStream, VideoFrameCapturedArgs> onVideoCaptured = _onVideoCaptured;
		if (onVideoCaptured != null) {
			onVideoCaptured.invoke(this, e);
		}
	}

	private void onVideoFrameEncoded(MediaStreamTrack videoTrack, VideoFrameEncodedArgs e) {
		DoubleAction<MediaStream, VideoFrameEncodedArgs> onVideoEncoded = _onVideoEncoded;
		if (onVideoEncoded != null) {
			onVideoEncoded.invoke(this, e);
		}		
	}	

	/**
	 * Stream-level level listeners get only the level arguments, with neither the stream nor the
	 * track passed along.
	 */
	private void raiseOnAudioLevel(MediaStreamTrack audioTrack, AudioCaptureLevelArgs e) {		
		SingleAction<AudioCaptureLevelArgs> onAudioLevel = _onAudioLevel;
		if (onAudioLevel != null) {
			onAudioLevel.invoke(e);
		}
	}

	/**
	 * Returns false when the track is not of kind Audio or is not in the list; otherwise it
	 * detaches all four bridges, removes the track and raises onRemoveAudioTrack outside the lock.
	 */
	public boolean removeAudioTrack(final MediaStreamTrack audioTrack) {				
		if (!fm.Global.equals(audioTrack.getKind(), MediaStreamTrackKind.Audio)) {
			return false;
		}
		synchronized(_tracksLock) {
			if (!audioTracks.contains(audioTrack)) {
				return false;
			}
			audioTrack.removeOnAudioEncoded(_onAudioFrameEncodedEvent);
			audioTrack.removeOnAudioCaptured(_onAudioFrameCapturedEvent);
			audioTrack.removeOnEnded(_onAudioEndedEvent);
			audioTrack.removeOnAudioLevel(_processAudioLevelEvent);
			audioTracks.remove(audioTrack);		
		}
		SingleAction<MediaStreamTrack> onRemoveAudioTrack = _onRemoveAudioTrack;
		if (onRemoveAudioTrack != null) {						
			onRemoveAudioTrack.invoke(audioTrack);
		}
		return true;
	}

	/**
	 * Removes one handler from the chain; the field may become null when the last handler is
	 * removed, which the raise sites check for. Every removeOn method below works the same way.
	 */
	public void removeOnAddAudioTrack(final SingleAction<MediaStreamTrack> value) {
		_onAddAudioTrack = (SingleAction<MediaStreamTrack>)fm.Delegate.remove(_onAddAudioTrack, value);
	}

	public void removeOnAddVideoTrack(final SingleAction<MediaStreamTrack> value) {
		_onAddVideoTrack = (SingleAction<MediaStreamTrack>)fm.Delegate.remove(_onAddVideoTrack, value);
	}

	public void removeOnAudioCaptured(final DoubleAction<MediaStream, AudioFrameCapturedArgs> value) {
		_onAudioCaptured = (DoubleAction<MediaStream, AudioFrameCapturedArgs>)fm.Delegate.remove(_onAudioCaptured, value);
	}

	public void removeOnAudioEncoded(final DoubleAction<MediaStream, AudioFrameEncodedArgs> value) {
		_onAudioEncoded = (DoubleAction<MediaStream, AudioFrameEncodedArgs>)fm.Delegate.remove(_onAudioEncoded, value);
	}

	public void removeOnAudioLevel(final SingleAction<AudioCaptureLevelArgs> value) {
		_onAudioLevel = (SingleAction<AudioCaptureLevelArgs>)fm.Delegate.remove(_onAudioLevel, value);
	}	

	public void removeOnAudioMuted(final SingleAction<MediaStream> value) {
		_onAudioMuted = (SingleAction<MediaStream>)fm.Delegate.remove(_onAudioMuted, value);
	}

	public void removeOnAudioUnmuted(final SingleAction<MediaStream> value) {
		_onAudioUnmuted = (SingleAction<MediaStream>)fm.Delegate.remove(_onAudioUnmuted, value);
	}

	public void removeOnEnded(final SingleAction<MediaStream> value) {
		_onEnded = (SingleAction<MediaStream>)fm.Delegate.remove(_onEnded, value);
	}

	public void removeOnRemoveAudioTrack(final SingleAction<MediaStreamTrack> value) {
		_onRemoveAudioTrack = (SingleAction<MediaStreamTrack>)fm.Delegate.remove(_onRemoveAudioTrack, value);
	}	

	public void removeOnRemoveVideoTrack(final SingleAction<MediaStreamTrack> value) {
		_onRemoveVideoTrack = (SingleAction<MediaStreamTrack>)fm.Delegate.remove(_onRemoveVideoTrack, value);
	}

	public void removeOnVideoCaptured(final DoubleAction<MediaStream, VideoFrameCapturedArgs> value) {
		_onVideoCaptured = (DoubleAction<MediaStream, VideoFrameCapturedArgs>)fm.Delegate.remove(_onVideoCaptured, value);
	}

	public void removeOnVideoEncoded(final DoubleAction<MediaStream, VideoFrameEncodedArgs> value) {
		_onVideoEncoded = (DoubleAction<MediaStream, VideoFrameEncodedArgs>)fm.Delegate.remove(_onVideoEncoded, value);
	}	

	public void removeOnVideoMuted(final SingleAction<MediaStream> value) {
		_onVideoMuted = (SingleAction<MediaStream>)fm.Delegate.remove(_onVideoMuted, value);
	}

	public void removeOnVideoUnmuted(final SingleAction<MediaStream> value) {
		_onVideoUnmuted = (SingleAction<MediaStream>)fm.Delegate.remove(_onVideoUnmuted, value);
	}	

	/**
	 * Like removeAudioTrack but for kind Video, detaching the three video bridges before dropping
	 * the track from the list.
	 */
	public boolean removeVideoTrack(MediaStreamTrack videoTrack) {		
		if (!fm.Global.equals(videoTrack.getKind(), MediaStreamTrackKind.Video)) {
			return false;
		}
		synchronized(_tracksLock) {
			if (!videoTracks.contains(videoTrack)) {
				return false;
			}		
			videoTrack.removeOnVideoEncoded(_onVideoFrameEncodedEvent);
			videoTrack.removeOnVideoCaptured(_onVideoFrameCapturedEvent);
			videoTrack.removeOnEnded(_onVideoEndedEvent);
			videoTracks.remove(videoTrack);
		}	
		SingleAction<MediaStreamTrack> onRemoveVideoTrack = _onRemoveVideoTrack;
		if (onRemoveVideoTrack != null) {						
			onRemoveVideoTrack.invoke(videoTrack);
		}
		return true;		
	}

	/**
	 * The same buffer is passed to each audio track in turn; with no audio tracks nothing happens.
	 */
	public void renderAudio(AudioBuffer audioBuffer) {
		for (MediaStreamTrack track : this.getAudioTracks()) {
        	track.renderAudio(audioBuffer);
      	}
	}

	public void renderVideo(VideoBuffer videoBuffer) {
		for (MediaStreamTrack track : this.getVideoTracks()) {
        	track.renderVideo(videoBuffer);
      	}
	}

	/**
	 * Sets the capture volume on every audio track of a local stream and the render volume on
	 * every audio track otherwise, while getAudioVolume reads back only the first track.
	 */
	public void setAudioVolume(float value) {
		if (this instanceof LocalMediaStream) {
			for (MediaStreamTrack track : this.getAudioTracks()) {
        		track.setCaptureVolume(value);
      		}
		} else {
			for (MediaStreamTrack track : this.getAudioTracks()) {
        		track.setRenderVolume(value);
      		}
		}
	}	

	/**
	 * Applies the flag to every current audio track; tracks added later keep their own setting.
	 */
	public void setDisablePLC(boolean value) {
		for (MediaStreamTrack t : this.getAudioTracks()) {
        	t.setDisablePLC(value);
      	}
	}

	/**
	 * Applies the flag to every current video track; tracks added later keep their own setting.
	 */
	public void setDisablePLI(boolean value) {
		for (MediaStreamTrack t : this.getVideoTracks()) {
        	t.setDisablePLI(value);
      	}
	}

	private void setEnded(boolean value) {
		_ended = value;
	}	

	private void setLabel(String value) {
		_label = value;
	} 	

	public void setPeerId(String value) {
		_peerId = value;
	}

	/**
	 * @hidden
	 */		
	public void setPeerState(Object value) {
		_peerState = value;
	}	

	/**
	 * Unmutes only when every audio track is muted; a mix of muted and unmuted tracks counts as
	 * unmuted, so the toggle mutes all of them.
	 */
	public boolean toggleAudioMute() {
		if (this.getAudioIsMuted()) {
			return this.unmuteAudio();
		} else {
			return this.muteAudio();
		}
	}

	/**
	 * Unmutes only when every video track is muted; a mix of muted and unmuted tracks leads to
	 * muting all of them.
	 */
	public boolean toggleVideoMute() {
		if (this.getVideoIsMuted()) {
			return this.unmuteVideo();
		} else {
			return this.muteVideo();
		}
	}

	/**
	 * Raises onAudioUnmuted only when every audio track reported a successful unmute; an empty
	 * stream counts as unmuted.
	 */
	public boolean unmuteAudio() {		
		boolean unmuted = false;
		if (this instanceof LocalMediaStream) {
			unmuted = this.unmuteAudioCapture();
		} else {
			unmuted = this.unmuteAudioRender();
		}
		SingleAction<MediaStream> onAudioUnmuted = _onAudioUnmuted;
		if (unmuted && onAudioUnmuted != null) {						
			onAudioUnmuted.invoke(this);
		}
		return unmuted;
	}

	private boolean unmuteAudioCapture() {
		boolean result = true;
		for (MediaStreamTrack t : this.getAudioTracks()) {
        	// As with muting, the track call comes first so a failed unmute on one track does not
        	// skip the rest.
        	result = t.unmuteCapture() && result;
      	}
      	return result;
	}

	private boolean unmuteAudioRender() {
		boolean result = true;
		for (MediaStreamTrack t : this.getAudioTracks()) {
			result = t.unmuteRender() && result;
      	}
      	return result;
	}

	/**
	 * Video counterpart of unmuteAudio, choosing capture or render by stream type and raising
	 * onVideoUnmuted only when all tracks succeeded.
	 */
	public boolean unmuteVideo() {
		boolean unmuted = false;
		if (this instanceof LocalMediaStream) {
			unmuted = this.unmuteVideoCapture();
		} else {
			unmuted = this.unmuteVideoRender();
		}
		SingleAction<MediaStream> onVideoUnmuted = _onVideoUnmuted;
		if (unmuted && onVideoUnmuted != null) {						
			onVideoUnmuted.invoke(this);
		}
		return unmuted;		
	}

	private boolean unmuteVideoCapture() {
		boolean result = true;
		for (MediaStreamTrack t : this.getVideoTracks()) {
		    // The track call comes first so every video track is unmuted even when an earlier one
		    // failed.
		    result = t.unmuteCapture() && result;
		}
		return result;		
	}

	private boolean unmuteVideoRender() {
		boolean result = true;
		for (MediaStreamTrack t : this.getVideoTracks()) {
			result = t.unmuteRender() && result;
      	}
      	return result;		
	} 		
}
