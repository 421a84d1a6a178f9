package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.SDPAttribute;
import fm.icelink.SDPFormatParametersAttribute;
import fm.icelink.SDPMediaDescription;
import fm.icelink.SDPMessage;
import fm.icelink.SDPRtcpFeedbackAttribute;
import fm.icelink.SDPRtpMapAttribute;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * Represents a WebRTC video stream.
 */
public class VideoStream
	extends BaseWebRTCStream
{

	private static VideoCodec createJpegCodec()
	{
		return new JpegCodec();
	}

	private static VideoCodec createRedCodec()
	{
		return new RedCodec();
	}

	private static VideoCodec createUlpFecCodec()
	{
		return new UlpFecCodec();
	}

	public boolean getBurstyFEC()
	{
		return _burstyFEC;
	}

	public boolean getBypassCodec()
	{
		return (getBypassEncode() || getBypassDecode());
	}

	public boolean getBypassDecode()
	{
		return _bypassDecode;
	}

	public boolean getBypassEncode()
	{
		return _bypassEncode;
	}

	public boolean getDelayDecodeOnPendingKeyFrame()
	{
		return __delayDecodeOnPendingKeyFrame;
	}
	private boolean __delayDecodeOnPendingKeyFrame;

	public int getDelayPacketMaximum()
	{
		return getOutgoingDelayPacketMaximum();
	}

	public int getDelayPacketProbability()
	{
		return getOutgoingDelayPacketProbability();
	}

	public boolean getDisableFEC()
	{
		return _disableFEC;
	}

	public boolean getDisableJitterBuffer()
	{
		return _disableJitterBuffer;
	}

	public boolean getDisableNackBuffer()
	{
		return _disableNackBuffer;
	}

	public boolean getDisablePLI()
	{
		return _disablePLI;
	}

	/**
	 * Gets the probability that a packet will be dropped on the outgoing link.
	 * 
	 * @return The probability that a packet will be dropped on the outgoing link.
	 */
	public int getDropPacketProbability()
	{
		return getOutgoingDropPacketProbability();
	}

	/**
	 * Gets the encoding name for H264 (default is H264).
	 * 
	 * @return The encoding name for H264 (default is H264).
	 */
	public static String getH264EncodingName()
	{
		return __h264EncodingName;
	}
	private static String __h264EncodingName = "H264";

	/**
	 * Gets the maximum amount of time (in milliseconds) to delay an incoming packet.
	 * 
	 * @return The maximum amount of time (in milliseconds) to delay an incoming packet.
	 */
	public int getIncomingDelayPacketMaximum()
	{
		return __incomingDelayPacketMaximum;
	}
	private int __incomingDelayPacketMaximum;

	/**
	 * Gets the probability (a number from 0 to 100) that an incoming packet will be delayed.
	 * 
	 * @return The probability (a number from 0 to 100) that an incoming packet will be delayed.
	 */
	public int getIncomingDelayPacketProbability()
	{
		return __incomingDelayPacketProbability;
	}
	private int __incomingDelayPacketProbability;

	/**
	 * Gets the probability that a packet will be dropped on the incoming link.
	 * 
	 * @return The probability that a packet will be dropped on the incoming link.
	 */
	public int getIncomingDropPacketProbability()
	{
		return __incomingDropPacketProbability;
	}
	private int __incomingDropPacketProbability;

	/**
	 * Gets the jitter buffer length.
	 * 
	 * @return The jitter buffer length.
	 */
	public int getJitterBufferLength()
	{
		return __jitterBufferLength;
	}
	private int __jitterBufferLength;

	/**
	 * Gets the jitter buffer's maximum length.
	 * 
	 * @return The jitter buffer max length.
	 */
	public int getJitterBufferMaxLength()
	{
		return __jitterBufferMaxLength;
	}
	private int __jitterBufferMaxLength;

	/**
	 * Gets the encoding name for JPEG (default is JPEG).
	 * 
	 * @return The encoding name for JPEG.
	 */
	public static String getJpegEncodingName()
	{
		return __jpegEncodingName;
	}
	private static String __jpegEncodingName = "JPEG";

	/**
	 * Gets the static payload type for JPEG (default is 26).
	 * 
	 * @return The static payload type for JPEG.
	 */
	public static int getJpegPayloadType()
	{
		return __jpegPayloadType;
	}
	private static int __jpegPayloadType = 26;

	/**
	 * Gets the NACK buffer's length.
	 * 
	 * @return The NACK buffer length.
	 */
	public int getNackBufferLength()
	{
		return __nackBufferLength;
	}
	private int __nackBufferLength;

	/**
	 * Gets the maximum amount of time (in milliseconds) to delay an outgoing packet.
	 * 
	 * @return The maximum amount of time (in milliseconds) to delay an outgoing packet.
	 */
	public int getOutgoingDelayPacketMaximum()
	{
		return __outgoingDelayPacketMaximum;
	}
	private int __outgoingDelayPacketMaximum;

	/**
	 * Gets the probability (a number between 0 to 100) that an outgoing packet will be delayed.
	 * 
	 * @return The probability (a number between 0 to 100) that an outgoing packet will be delayed.
	 */
	public int getOutgoingDelayPacketProbability()
	{
		return __outgoingDelayPacketProbability;
	}
	private int __outgoingDelayPacketProbability;

	/**
	 * Gets the probability (a number between 0 to 100) that an outgoing packet will be dropped.
	 * 
	 * @return The probability (a number between 0 to 100) that an outgoing packet will be dropped.
	 */
	public int getOutgoingDropPacketProbability()
	{
		return __outgoingDropPacketProbability;
	}
	private int __outgoingDropPacketProbability = 0;

	/**
	 * Gets the percent loss (reported by the peer) required to trigger FEC for incoming video.
	 * 
	 * @return The percent loss (reported by the peer) required to trigger FEC for incoming video.
	 */
	public int getPercentLossToTriggerFEC()
	{
		return __percentLossToTriggerFEC;
	}
	private int __percentLossToTriggerFEC;

	/**
	 * Gets the encoding name for RED (default is red).
	 * 
	 * @return The encoding name for RED.
	 */
	public static String getRedEncodingName()
	{
		return __redEncodingName;
	}
	private static String __redEncodingName = "red";

	/**
	 * Preferred registrations always come first, each group in registration order. The copy is
	 * taken under the lock so callers can iterate the result while other threads register codecs.
	 */
	static VideoRegistration[] getRegistrations() {
		java.util.ArrayList<VideoRegistration> items = new java.util.ArrayList<VideoRegistration>();
		synchronized (_registrationsLock) {
			for(VideoRegistration x : _preferredRegistrationsList) {
				items.add(x);
			}

			for(VideoRegistration x : _registrationsList) {
				items.add(x);
			}

		}
		return items.toArray(new VideoRegistration[items.size()]);
	}

	/**
	 * Matching lowercases both names, so "vp8" finds a registration named "VP8". The same ordering
	 * as the unfiltered overload applies, and an unknown name yields an empty array.
	 */
	static VideoRegistration[] getRegistrations(String encodingName) {
		java.util.ArrayList<VideoRegistration> items = new java.util.ArrayList<VideoRegistration>();
		synchronized (_registrationsLock) {
			for(VideoRegistration x : _preferredRegistrationsList) {
				if (Global.equals(StringExtensions.toLower(x.getEncodingName()), StringExtensions.toLower(encodingName))) {
					items.add(x);
				}
			}

			for(VideoRegistration x : _registrationsList) {
				if (Global.equals(StringExtensions.toLower(x.getEncodingName()), StringExtensions.toLower(encodingName))) {
					items.add(x);
				}
			}

		}
		return items.toArray(new VideoRegistration[items.size()]);
	}

	/**
	 * Builds one format per registration in preference order; this is the default format list for
	 * the constructors that take no formats, so it reflects only codecs registered before the
	 * stream is built.
	 */
	private static StreamFormat[] getStreamFormats()
		throws Exception
	{
		java.util.ArrayList<StreamFormat> formats = new java.util.ArrayList<StreamFormat>();
		for(VideoRegistration reg : getRegistrations()) {
			formats.add(new StreamFormat(reg.getStaticPayloadType(), reg.getEncodingName(), reg.getClockRate(), reg.getEncodingParameters()));
		}
		return formats.toArray(new StreamFormat[formats.size()]);
	}

	/**
	 * Gets the encoding name for ulpfec (default is ulpfec).
	 * 
	 * @return The encoding name for ulpfec.
	 */
	public static String getUlpFecEncodingName()
	{
		return __ulpFecEncodingName;
	}
	private static String __ulpFecEncodingName = "ulpfec";

	/**
	 * Gets the encoding name for VP8 (default is VP8).
	 * 
	 * @return The encoding name for VP8 (default is VP8).
	 */
	public static String getVp8EncodingName()
	{
		return __vp8EncodingName;
	}
	private static String __vp8EncodingName = "VP8";

	/**
	 * Rewrites every outgoing offer or answer: each VP8 and H264 rtpmap gets "nack" and "nack pli"
	 * feedback lines, and H264 also gets a fixed fmtp line. Attributes are added while iterating
	 * the media attributes, so the iteration relies on SDPMediaDescription tolerating that.
	 */
	private void onLinkOfferAnswer(LinkOfferAnswerArgs e)
		throws Exception
	{
		SDPMessage sdpMessage = SDPMessage.parse(e.getOfferAnswer().getSdpMessage());
		for(SDPMediaDescription mediaDescription : sdpMessage.getMediaDescriptions()) {
			for(SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes()) {
				if (mediaAttribute instanceof SDPRtpMapAttribute) {
					SDPRtpMapAttribute sdpRtpMapAttribute = (SDPRtpMapAttribute)mediaAttribute;
					// Names are compared lowercased, so a payload mapped as "vp8" or "VP8" is
					// treated the same.
					if (Global.equals(StringExtensions.toLower(sdpRtpMapAttribute.getEncodingName()), StringExtensions.toLower(getVp8EncodingName()))) {
						mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(sdpRtpMapAttribute.getPayloadType(), "nack"));
						mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(sdpRtpMapAttribute.getPayloadType(), "nack", "pli"));
					}

					if (Global.equals(StringExtensions.toLower(sdpRtpMapAttribute.getEncodingName()), StringExtensions.toLower(getH264EncodingName()))) {
						mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(sdpRtpMapAttribute.getPayloadType(), "nack"));
						mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(sdpRtpMapAttribute.getPayloadType(), "nack", "pli"));
						mediaDescription.addMediaAttribute(new SDPFormatParametersAttribute(IntegerExtensions.toString(sdpRtpMapAttribute.getPayloadType()), "profile-level-id=42e01f;level-asymmetry-allowed=1;in-band-parameter-sets=1;packetization-mode=1"));
					}

				}

			}

		}
		// The SDP is written back as a string, so the feedback and fmtp lines exist only if
		// parsing and reserializing both succeed; an exception here is logged by the handler
		// registered in onStreamLinkInit.
		e.getOfferAnswer().setSdpMessage(sdpMessage.toString());
	}

	/**
	 * Tears down what onStreamLinkUp created for this link and stream index. Any failure is logged
	 * and not rethrown, so later steps in the same try block are skipped after the first failure.
	 */
	private void onStreamLinkDown(StreamLinkDownArgs e)
	{
		try {
			// remove/stop remote stream.
			MediaStream mediaStream = LinkExtensions.getDeleteRemoteStream(e.getLink());
			if (mediaStream != null) {
				mediaStream.end();
			}

			// remove remote video render.
			if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0) {
				MediaStreamTrack localVideoTrack = _localStream.getVideoTracks()[0];

				RemoteVideoRenderProvider remoteVideoRenderProvider = LinkExtensions.getRemoteVideoRenderProvider(e.getLink(), e.getStreamIndex());
				if (remoteVideoRenderProvider != null) {
					// The provider is detached from the track before being destroyed so the track
					// stops delivering frames to it first.
					localVideoTrack.removeVideoRender(remoteVideoRenderProvider);
					LinkExtensions.unsetRemoteVideoRenderProvider(e.getLink(), e.getStreamIndex());
					remoteVideoRenderProvider.destroyInternal();
				}

			}

			// unset local video render.
			LinkExtensions.unsetLocalVideoRenderProvider(e.getLink(), e.getStreamIndex());
		}
		catch (Exception exception) {
			Log.error("Could not process video stream link down event.", exception);
		}

	}

	/**
	 * Runs once per new peer link, before negotiation completes.
	 */
	private void onStreamLinkInit(final StreamLinkInitArgs e)
		throws Exception
	{
		try {
			final VideoStream videoStream = this;
			// Removing with a fresh anonymous instance and then adding another means the removal
			// matches nothing unless the link compares handlers by something other than identity;
			// repeated init on one link may therefore register the offer/answer handler more than
			// once.
			e.getLink().removeOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() {
					public void invoke(LinkOfferAnswerArgs e) {
						try {
							videoStream.onLinkOfferAnswer(e);
						}
						catch (Exception ex) {
							Log.error("Could not add video feedback to the offer/answer.", ex);
						}}});
			e.getLink().addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() {
					public void invoke(LinkOfferAnswerArgs e) {
						try {
							videoStream.onLinkOfferAnswer(e);
						}
						catch (Exception ex) {
							Log.error("Could not add video feedback to the offer/answer.", ex);
						}}});

			final SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> createVideoRenderProvider = _localStream.getCreateVideoRenderProvider();
			// A null factory is treated as a stopped local stream; the link proceeds with no local
			// render provider, and onStreamLinkUp then skips local render setup for it.
			if (createVideoRenderProvider == null) {
				Log.error("Video stream initialized for a new peer link, but local media stream has been stopped!");
			}
			else {
				CreateVideoRenderProviderArgs providerArgs = new CreateVideoRenderProviderArgs();
				providerArgs.setPeerId(e.getPeerId());
				providerArgs.setPeerState(e.getPeerState());

				VideoRenderProvider renderProvider = createVideoRenderProvider.invoke(providerArgs);
				// Without a provider the link still comes up, but incoming video has no renderer
				// attached.
				if (renderProvider == null) {
					Log.warn("Video stream initialized for a new peer link, but no video render provider could be found. Incoming video will be discarded. GetMediaArgs.CreateVideoRenderProvider must be set to render video media (no default exists for this platform).");
				}
				else {
					LinkExtensions.setLocalVideoRenderProvider(e.getLink(), renderProvider, e.getStreamIndex());
				}

			}

		}
		catch (Exception exception) {
			Log.error("Could not process video stream link init event.", exception);
		}

	}

	/**
	 * Runs once negotiation completes. It pairs each negotiated format with every matching
	 * registration, sets up outgoing rendering (encode side) and incoming capture (decode side),
	 * and attaches a remote video track to the link's remote stream.
	 */
	private void onStreamLinkUp(StreamLinkUpArgs e)
		throws Exception
	{
		try {
			if (e.getNegotiatedStream() == null) {
				Log.error("Could not find negotiated video stream. Perhaps the peer did not include a video stream in their offer/answer.");
			}
			else {
				java.util.ArrayList<StreamFormat> negotiatedFormats = new java.util.ArrayList<StreamFormat>();
				java.util.ArrayList<VideoRegistration> negotiatedRegistrations = new java.util.ArrayList<VideoRegistration>();

				for(StreamFormat format : e.getNegotiatedStream().getFormats()) {
					for(VideoRegistration registration : getRegistrations(format.getEncodingName())) {
						// A registration matches only if encoding name (case-insensitive), clock
						// rate and encoding parameters all agree; one format can match several
						// registrations and is then added once per match, keeping the two lists
						// index-aligned.
						if (registration.getClockRate() == format.getClockRate() && Global.equals(registration.getEncodingParameters(), format.getEncodingParameters())) {
							negotiatedFormats.add(format);
							negotiatedRegistrations.add(registration);
						}

					}

				}

				// When nothing matches, no remote stream, tracks or providers are created for this
				// link and nothing is logged.
				if (ArrayListExtensions.getCount(negotiatedRegistrations) > 0) {
					// The first pair is the primary one because negotiated formats are visited in
					// the order the negotiated stream lists them.
					StreamFormat negotiatedFormat = ArrayListExtensions.getItem(negotiatedFormats).get(0);
					VideoRegistration negotiatedRegistration = ArrayListExtensions.getItem(negotiatedRegistrations).get(0);

					MediaStream mediaStream = LinkExtensions.getInsertRemoteStream(e.getLink());

					// initialize video render
					RemoteVideoRenderProvider remoteVideoRenderProvider = null;

					// Outgoing video needs a local video track; without one
					// remoteVideoRenderProvider stays null and is passed as null to the capture
					// provider below.
					if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0) {
						remoteVideoRenderProvider = new RemoteVideoRenderProvider(e.getConference(), e.getLink(), this, negotiatedFormat, negotiatedFormats.toArray(new StreamFormat[0]), negotiatedRegistration, getDisableFEC(), getBurstyFEC());
						// The outgoing link settings are copied now, so changing this stream's
						// settings later does not affect links that are already up.
						remoteVideoRenderProvider.setDropPacketProbability(getOutgoingDropPacketProbability());
						remoteVideoRenderProvider.setDelayPacketProbability(getOutgoingDelayPacketProbability());
						remoteVideoRenderProvider.setDelayPacketMaximum(getOutgoingDelayPacketMaximum());
						remoteVideoRenderProvider.setBypassEncode(getBypassEncode());
						remoteVideoRenderProvider.setPercentLossToTriggerFEC(getPercentLossToTriggerFEC());
						// It is stored on the link before initialization so onStreamLinkDown can
						// find and destroy it even if initialization fails.
						LinkExtensions.setRemoteVideoRenderProvider(e.getLink(), remoteVideoRenderProvider, e.getStreamIndex());

						try {
							VideoRenderInitializeArgs remoteVideoRenderInitArgs = new VideoRenderInitializeArgs();
							remoteVideoRenderInitArgs.setLocalStream(_localStream);
							remoteVideoRenderInitArgs.setRemoteStream(mediaStream);
							remoteVideoRenderInitArgs.setClockRate(negotiatedRegistration.getClockRate());

							remoteVideoRenderProvider.initializeInternal(remoteVideoRenderInitArgs);
						}
						catch (Exception exception) {
							Log.error("Could not initialize remote video render provider.", exception);
						}

						// The provider is attached even when initialization threw, so the track
						// feeds a provider that logged an error.
						_localStream.getVideoTracks()[0].addVideoRender(remoteVideoRenderProvider);
					}

					// create decoders
					java.util.ArrayList<VideoCodec> decoders = new java.util.ArrayList<VideoCodec>();
					// Indexes i line up in both lists because they were appended together; a
					// decoder that fails to build is skipped, so the decoder array may be shorter
					// than the negotiated list.
					for(int i = 0; i < ArrayListExtensions.getCount(negotiatedRegistrations); i++)
					{
						Log.infoFormat("Creating video decoder: {0}", new String[] { ArrayListExtensions.getItem(negotiatedRegistrations).get(i).getKey() });

						try {
							VideoCodec item = ArrayListExtensions.getItem(negotiatedRegistrations).get(i).createCodec(CodecUsage.Decoder, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
							// Each decoder takes the payload type the peer actually negotiated,
							// not the registration's static payload type.
							item.setPayloadType(ArrayListExtensions.getItem(negotiatedFormats).get(i).getPayloadType());
							decoders.add(item);
						}
						catch (Exception exception) {
							Log.error(StringExtensions.format("Could not create video decoder: {0}", ArrayListExtensions.getItem(negotiatedRegistrations).get(i).getKey()), exception);
						}

					}

					// initialize video capture provider
					RemoteVideoCaptureProvider remoteVideoCaptureProvider = new RemoteVideoCaptureProvider(e.getLink(), e.getNegotiatedStream(), this, e.getStreamIndex(), decoders.toArray(new VideoCodec[0]), remoteVideoRenderProvider, getJitterBufferLength(), getJitterBufferMaxLength(), getNackBufferLength());
					// Incoming simulation and buffer settings are copied now; later changes to
					// this stream apply only to links brought up afterwards.
					remoteVideoCaptureProvider.setDropPacketProbability(getIncomingDropPacketProbability());
					remoteVideoCaptureProvider.setDelayPacketProbability(getIncomingDelayPacketProbability());
					remoteVideoCaptureProvider.setDelayPacketMaximum(getIncomingDelayPacketMaximum());
					remoteVideoCaptureProvider.setDisablePLI(getDisablePLI());
					remoteVideoCaptureProvider.setBypassDecode(getBypassDecode());
					remoteVideoCaptureProvider.setDisableJitterBuffer(getDisableJitterBuffer());
					remoteVideoCaptureProvider.setDisableNackBuffer(getDisableNackBuffer());
					remoteVideoCaptureProvider.setDelayDecodeOnPendingKeyFrame(getDelayDecodeOnPendingKeyFrame());

					try {
						// A start failure is logged and setup continues, so the track is still
						// created and added around a capture provider that did not start.
						remoteVideoCaptureProvider.startInternal();
					}
					catch (Exception exception) {
						Log.error("Could not start remote video capture provider.", exception);
					}

					// initialize video render
					VideoRenderProvider localVideoRenderProvider = LinkExtensions.getLocalVideoRenderProvider(e.getLink(), e.getStreamIndex());

					// The local render provider exists only if onStreamLinkInit found a factory
					// and it returned a provider.
					if (localVideoRenderProvider != null) {
						try {
							VideoRenderInitializeArgs localVideoRenderInitArgs = new VideoRenderInitializeArgs();
							localVideoRenderInitArgs.setLocalStream(_localStream);
							localVideoRenderInitArgs.setRemoteStream(mediaStream);
							localVideoRenderInitArgs.setClockRate(negotiatedRegistration.getClockRate());

							localVideoRenderProvider.initializeInternal(localVideoRenderInitArgs);
						}
						catch (Exception exception) {
							Log.error("Could not initialize local video render provider.", exception);
						}

					}

					// create video track.
					MediaStreamTrack remoteVideoTrack = MediaStreamTrack.fromVideoCapture(remoteVideoCaptureProvider, false);
					if (localVideoRenderProvider != null) {
						remoteVideoTrack.addVideoRender(localVideoRenderProvider);
					}

					mediaStream.addVideoTrack(remoteVideoTrack);
				}

			}

		}
		catch (Exception exception) {
			Log.error("Could not process video stream link up event.", exception);
		}

	}

	/**
	 * Registers a new video codec.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param clockRate The clock rate to associate negotiated streams with (i.e. 90000 for most video).
	 * @param staticPayloadType The static payload type for the format.
	 * @param createCodec A function which creates a codec instance.
	 * @param preferred If true, the registered codec format will be preferred in the offer/answer.
	 */
	public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodec, boolean preferred)
		throws Exception
	{
		if (encodingName == null) {
			throw new Exception("Encoding name cannot be null.");
		}

		if (clockRate < 0) {
			throw new Exception("Clock rate cannot be negative.");
		}

		// Only the upper bound is checked; the overloads without a payload type pass -1, so
		// negative values are accepted here as "no static payload type".
		if (staticPayloadType > 127) {
			throw new Exception("Static payload types cannot be greater than 127.");
		}

		// Example: registering with payload type 72 throws, while 71 and 77 are accepted.
		if (staticPayloadType >= 72 && staticPayloadType <= 76) {
			throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
		}

		VideoRegistration item = new VideoRegistration();
		item.setEncodingName(encodingName);
		item.setClockRate(clockRate);
		item.setStaticPayloadType(staticPayloadType);
		item.setCreateCodecCallback(createCodec);
		item.setPreferred(preferred);

		synchronized (_registrationsLock) {
			VideoRegistration existing = null;
			Holder<VideoRegistration> existingHolder = new Holder<VideoRegistration>(existing);
			// The key comes from the registration itself, so a second registration with the same
			// key replaces the first in the map and is removed from both ordered lists before
			// being re-added, keeping each key in exactly one list.
			boolean found = HashMapExtensions.tryGetValue(_registrationsHash, item.getKey(), existingHolder);
			existing = existingHolder.getValue();
			if (found)
			{
				Log.warnFormat("Overwriting existing video codec registration ({0}).", new String[] { item.getKey() });
				// Removing from both lists is needed because the earlier registration may have
				// been preferred while the new one is not, or the reverse; removal from the list
				// that does not hold it has no effect.
				_registrationsList.remove(existing);
				_preferredRegistrationsList.remove(existing);
			}

			HashMapExtensions.getItem(_registrationsHash).put(item.getKey(), item);

			// Preferred registrations go to a separate list so getRegistrations can return them
			// ahead of all others, which is the order the default formats are offered in.
			if (item.getPreferred()) {
				_preferredRegistrationsList.add(item);
			}
			else {
				_registrationsList.add(item);
			}

		}
	}

	/**
	 * Registers a new video codec.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param clockRate The clock rate to associate negotiated streams with (i.e. 90000 for most video).
	 * @param createCodec A function which creates a codec instance.
	 * @param preferred If true, the registered codec format will be preferred in the offer/answer.
	 */
	public static void registerCodec(String encodingName, int clockRate, EmptyFunction<VideoCodec> createCodec, boolean preferred)
		throws Exception
	{
		VideoStream.registerCodec(encodingName, clockRate, -1, createCodec, preferred);
	}

	/**
	 * Registers a new video codec.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param clockRate The clock rate to associate negotiated streams with (i.e. 90000 for most video).
	 * @param staticPayloadType The static payload type for the format.
	 * @param createCodec A function which creates a codec instance.
	 */
	public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodec)
		throws Exception
	{
		VideoStream.registerCodec(encodingName, clockRate, staticPayloadType, createCodec, false);
	}

	/**
	 * Registers a new video codec.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param createCodec A function which creates a codec instance.
	 * @param preferred If true, the registered codec format will be preferred in the offer/answer.
	 */
	public static void registerCodec(String encodingName, EmptyFunction<VideoCodec> createCodec, boolean preferred)
		throws Exception
	{
		VideoStream.registerCodec(encodingName, 90000, createCodec, preferred);
	}

	/**
	 * Registers a new video codec.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param clockRate The clock rate to associate negotiated streams with (i.e. 90000 for most video).
	 * @param createCodec A function which creates a codec instance.
	 */
	public static void registerCodec(String encodingName, int clockRate, EmptyFunction<VideoCodec> createCodec)
		throws Exception
	{
		VideoStream.registerCodec(encodingName, clockRate, createCodec, false);
	}

	/**
	 * Registers a new video codec.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param createCodec A function which creates a codec instance.
	 */
	public static void registerCodec(String encodingName, EmptyFunction<VideoCodec> createCodec)
		throws Exception
	{
		VideoStream.registerCodec(encodingName, createCodec, false);
	}

	/**
	 * Registers a JPEG codec.
	 */
	public static void registerJpegCodec()
		throws Exception
	{
		// JPEG is registered with its static payload type, unlike the RED and ulpfec defaults,
		// which pass -1 through the shorter overload.
		VideoStream.registerCodec(__jpegEncodingName, 90000, __jpegPayloadType, new EmptyFunction<VideoCodec>() {
				public VideoCodec invoke() {
					try {
						return VideoStream.createJpegCodec();
					}
					catch (Exception exception) {
						// A null codec from this factory is only possible if construction throws.
						return null;
					}
				}
			}, false);
	}

	/**
	 * Sets a value indicating whether FEC statistics should be bursty. This value is enabled by
	 * default on mobile devices.
	 * 
	 * @param value Indicates whether FEC statistics should be bursty.
	 */
	public void setBurstyFEC(boolean value)
	{
		_burstyFEC = value;
	}
	private boolean _burstyFEC;

	/**
	 * Sets a value indicating whether the codec should be bypassed.
	 * 
	 * @param value Indicates whether the codec should be bypassed.
	 */
	public void setBypassCodec(boolean value)
	{
		setBypassEncode(value);
		setBypassDecode(value);
	}

	public void setBypassDecode(boolean value)
	{
		_bypassDecode = value;
	}
	private boolean _bypassDecode;

	public void setBypassEncode(boolean value)
	{
		_bypassEncode = value;
	}
	private boolean _bypassEncode;

	/**
	 * Sets a value indicating whether the decoder should wait for a pending intra-frame.
	 * 
	 * @param value Indicates whether the decoder should wait for a pending intra-frame.
	 */
	public void setDelayDecodeOnPendingKeyFrame(boolean value)
	{
		__delayDecodeOnPendingKeyFrame = value;
	}

	/**
	 * Sets the maximum amount of time to delay a packet on the outgoing link.
	 * 
	 * @param value The maximum amount of time to delay a packet on the outgoing link.
	 */
	public void setDelayPacketMaximum(int value)
	{
		setOutgoingDelayPacketMaximum(value);
	}

	/**
	 * Sets the probability that a packet will be delayed on the outgoing link.
	 * 
	 * @param value The probability that a packet will be delayed on the outgoing link.
	 */
	public void setDelayPacketProbability(int value)
	{
		setOutgoingDelayPacketProbability(value);
	}

	/**
	 * Sets a value indicating whether FEC should be disabled.
	 * 
	 * @param value Indicates whether FEC should be disabled.
	 */
	public void setDisableFEC(boolean value)
	{
		_disableFEC = value;
	}
	private boolean _disableFEC;

	/**
	 * Sets a value indicating whether the jitter buffer should be disabled.
	 * 
	 * @param value Indicates whether the jitter buffer should be disabled.
	 */
	public void setDisableJitterBuffer(boolean value)
	{
		_disableJitterBuffer = value;
	}
	private boolean _disableJitterBuffer;

	/**
	 * Sets a value indicating whether the NACK buffer should be disabled.
	 * 
	 * @param value Indicates whether the NACK buffer should be disabled.
	 */
	public void setDisableNackBuffer(boolean value)
	{
		_disableNackBuffer = value;
	}
	private boolean _disableNackBuffer;

	/**
	 * Sets a value indicating whether the picture loss indication (PLI) should be disabled.
	 * 
	 * @param value Indicates whether the PLI should be disabled.
	 */
	public void setDisablePLI(boolean value)
	{
		_disablePLI = value;
	}
	private boolean _disablePLI;

	/**
	 * Sets the probability that a packet will be dropped on the outgoing link.
	 * 
	 * @param value The probability that a packet will be dropped on the outgoing link.
	 */
	public void setDropPacketProbability(int value)
	{
		setOutgoingDropPacketProbability(value);
	}

	/**
	 * Sets the maximum amount of time (in milliseconds) to delay an incoming packet.
	 * 
	 * @param value The maximum amount of time (in milliseconds) to delay an incoming packet.
	 */
	public void setIncomingDelayPacketMaximum(int value)
	{
		// Negative delays are clamped to 0; there is no upper bound.
		__incomingDelayPacketMaximum = MathAssistant.max(value, 0);
	}

	/**
	 * Sets the probability (a number from 0 to 100) that an incoming packet will be delayed.
	 * 
	 * @param value The probability (a number from 0 to 100) that an incoming packet will be delayed.
	 */
	public void setIncomingDelayPacketProbability(int value)
	{
		// Probabilities are clamped to 0..100; for example 150 is stored as 100 and -5 as 0.
		__incomingDelayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Sets the probability that a packet will be dropped on the incoming link.
	 * 
	 * @param value The probability that a packet will be dropped on the incoming link.
	 */
	public void setIncomingDropPacketProbability(int value)
	{
		__incomingDropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Sets the jitter buffer length.
	 * 
	 * @param value The jitter buffer length.
	 */
	public void setJitterBufferLength(int value)
	{
		__jitterBufferLength = MathAssistant.max(value, 0);
	}

	/**
	 * Sets the jitter buffer maximum length.
	 * 
	 * @param value The jitter buffer maximum length.
	 */
	public void setJitterBufferMaxLength(int value)
	{
		__jitterBufferMaxLength = MathAssistant.max(value, 0);
	}

	/**
	 * Sets the NACK buffer's length.
	 * 
	 * @param value The NACK buffer length.
	 */
	public void setNackBufferLength(int value)
	{
		__nackBufferLength = MathAssistant.max(value, 0);
	}

	/**
	 * Sets the maximum amount of time (in milliseconds) to delay an outgoing packet.
	 * 
	 * @param value The maximum amount of time (in milliseconds) to delay an outgoing packet.
	 */
	public void setOutgoingDelayPacketMaximum(int value)
	{
		__outgoingDelayPacketMaximum = MathAssistant.max(value, 0);
	}

	/**
	 * Sets the probability (a number between 0 to 100) that an outgoing packet will be delayed.
	 * 
	 * @param value The probability (a number between 0 to 100) that an outgoing packet will be delayed.
	 */
	public void setOutgoingDelayPacketProbability(int value)
	{
		__outgoingDelayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Sets the probability (a number between 0 to 100) that an outgoing packet will be dropped.
	 * 
	 * @param value The probability (a number between 0 to 100) that an outgoing packet will be dropped.
	 */
	public void setOutgoingDropPacketProbability(int value)
	{
		__outgoingDropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Sets the percent loss (reported by the peer) required to trigger FEC for incoming video.
	 * 
	 * @param value The percent loss (reported by the peer) required to trigger FEC for incoming video.
	 */
	public void setPercentLossToTriggerFEC(int value)
	{
		// Clamped to 0..100, so 0 means FEC can trigger at any reported loss and 100 only at total
		// loss.
		__percentLossToTriggerFEC = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Set once in the constructor and never null afterwards, since a null argument throws.
	 */
	private LocalMediaStream _localStream;
	private static java.util.ArrayList<VideoRegistration> _preferredRegistrationsList = new java.util.ArrayList<VideoRegistration>();
	private static java.util.HashMap<String,VideoRegistration> _registrationsHash = new java.util.HashMap<String,VideoRegistration>();
	private static java.util.ArrayList<VideoRegistration> _registrationsList = new java.util.ArrayList<VideoRegistration>();
	/**
	 * Guards the hash and both lists together so they stay consistent; every read and write of
	 * them takes this lock.
	 */
	private static Object _registrationsLock = new Object();

	// registers the default RED and ulpfec formats
	static
	{
		try {
			// These run on class load, before any user registration, so RED and ulpfec stay in the
			// non-preferred list ahead of later non-preferred codecs unless overwritten. A failure
			// is logged as fatal and not rethrown, so the class still loads.
			VideoStream.registerCodec(__redEncodingName, 90000, new EmptyFunction<VideoCodec>() {
					public VideoCodec invoke() {
						try {
							return VideoStream.createRedCodec();
						}
						catch (Exception exception) {
							return null;
						}
					}
				}, false);
			VideoStream.registerCodec(__ulpFecEncodingName, 90000, new EmptyFunction<VideoCodec>() {
					public VideoCodec invoke() {
						try {
							return VideoStream.createUlpFecCodec();
						}
						catch (Exception exception) {
							return null;
						}
					}
				}, false);
		}
		catch (Exception exception) {
			Log.fatal("Could not register default video stream formats.", exception);
		}
	}

	/**
	 * Creates a video stream.
	 * 
	 * @param localStream The stream to send.
	 * @param offerDtls If <code>true</code>, the stream will offer DTLS.
	 * @param formats The formats to include in the offer/answer.
	 */
	public VideoStream(LocalMediaStream localStream, boolean offerDtls, StreamFormat[] formats)
		throws Exception
	{
		// Defaults are assigned after the base constructor, so anything the base constructor calls
		// back into sees zero values for these fields.
		super(StreamType.Video, StreamProtocol.Rtp, formats, offerDtls);
		__incomingDropPacketProbability = 0;
		__outgoingDelayPacketProbability = 0;
		__incomingDelayPacketProbability = 0;
		__outgoingDelayPacketMaximum = 0;
		__incomingDelayPacketMaximum = 0;
		__delayDecodeOnPendingKeyFrame = true;
		__jitterBufferLength = 100;
		__jitterBufferMaxLength = 300;
		__nackBufferLength = 128;
		__percentLossToTriggerFEC = 5;

		// The null check runs only after the base constructor and defaults, so the base stream is
		// already built when this throws.
		if (localStream == null) {
			throw new Exception("localStream cannot be null.");
		}

		_localStream = localStream;
		super.setMaxQueuedPackets(30);

		final VideoStream videoStream = this;
		// Each handler swallows exceptions, so errors are visible only through the logging inside
		// the called methods.
		super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
				public void invoke(StreamLinkInitArgs e) {
					try {
						videoStream.onStreamLinkInit(e);
					}
					catch (Exception ignored) {
					}}});
		super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
				public void invoke(StreamLinkUpArgs e) {
					try {
						videoStream.onStreamLinkUp(e);
					}
					catch (Exception ignored) {
					}}});
		super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
				public void invoke(StreamLinkDownArgs e) {
					try {
						videoStream.onStreamLinkDown(e);
					}
					catch (Exception ignored) {
					}}});

		// Bursty FEC is on by default on mobile; a setBurstyFEC(false) call after construction
		// still overrides it.
		if (DefaultProviders.isMobile()) {
			setBurstyFEC(true);
		}

	}

	/**
	 * Creates a video stream which offers DTLS.
	 * 
	 * @param localStream The stream to send.
	 */
	public VideoStream(LocalMediaStream localStream)
		throws Exception
	{
		this(localStream, true);
	}

	/**
	 * Creates a video stream.
	 * 
	 * @param localStream The stream to send.
	 * @param offerDtls If <code>true</code>, the stream will offer DTLS.
	 */
	public VideoStream(LocalMediaStream localStream, boolean offerDtls)
		throws Exception
	{
		// Formats are read from the registry at construction time, so codecs registered later are
		// not offered by this stream.
		this(localStream, offerDtls, getStreamFormats());
	}
}
