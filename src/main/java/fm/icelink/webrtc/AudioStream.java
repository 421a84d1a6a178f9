package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * Represents a WebRTC audio stream.
 */
public class AudioStream
	extends BaseWebRTCStream
{
	/**
	 * Read once per link-up and passed to that link's capture provider, so a later change affects
	 * only links brought up afterwards.
	 */
	public boolean getBypassDecode()
	{
		return _bypassDecode;
	}

	/**
	 * Applies only to links whose local stream had an audio track at link-up, since only those get
	 * a remote render provider.
	 */
	public boolean getBypassEncode()
	{
		return _bypassEncode;
	}

	/**
	 * Like the other incoming settings, this is read when a link comes up rather than stored per
	 * link here.
	 */
	public boolean getDisableJitterBuffer()
	{
		return _disableJitterBuffer;
	}

	/**
	 * Gets whether packet loss concealment (silence for lost packets) is disabled.
	 * 
	 * @return Whether packet loss concealment is disabled.
	 */
	public boolean getDisablePLC()
	{
		return _disablePLC;
	}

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
	private int __outgoingDropPacketProbability;

	/**
	 * Preferred registrations come first, each group in registration order. The copy is taken
	 * under the lock so callers can iterate the result while other threads register codecs.
	 */
	static AudioRegistration[] getRegistrations() {
		java.util.ArrayList<AudioRegistration> items = new java.util.ArrayList<AudioRegistration>();
		synchronized (_registrationsLock) {
			for(AudioRegistration x : _preferredRegistrationsList) {
				items.add(x);
			}

			for(AudioRegistration x : _registrationsList) {
				items.add(x);
			}

		}
		return items.toArray(new AudioRegistration[items.size()]);
	}

	/**
	 * Matching lowercases both names, in the same order as the unfiltered overload; an unknown
	 * name yields an empty array.
	 */
	static AudioRegistration[] getRegistrations(String encodingName) {
		java.util.ArrayList<AudioRegistration> items = new java.util.ArrayList<AudioRegistration>();
		synchronized (_registrationsLock) {
			for(AudioRegistration x : _preferredRegistrationsList) {
				if (Global.equals(StringExtensions.toLower(x.getEncodingName()), StringExtensions.toLower(encodingName))) {
					items.add(x);
				}
			}

			for(AudioRegistration x : _registrationsList) {
				if (Global.equals(StringExtensions.toLower(x.getEncodingName()), StringExtensions.toLower(encodingName))) {
					items.add(x);
				}
			}

		}
		return items.toArray(new AudioRegistration[items.size()]);
	}

	/**
	 * Builds one format per registration in preference order, for the constructors that take no
	 * formats; codecs registered later are not offered by a stream built now.
	 */
	private static StreamFormat[] getStreamFormats()
		throws Exception
	{
		java.util.ArrayList<StreamFormat> formats = new java.util.ArrayList<StreamFormat>();
		for(AudioRegistration reg : getRegistrations()) {
			// The static payload type is -1 for codecs registered through the dynamic overloads.
			formats.add(new StreamFormat(reg.getStaticPayloadType(), reg.getEncodingName(), reg.getClockRate(), reg.getEncodingParameters()));
		}
		return formats.toArray(new StreamFormat[formats.size()]);
	}

	/**
	 * Tears down what onStreamLinkUp created for this link and stream index. Any failure is logged
	 * and not rethrown.
	 */
	private void onStreamLinkDown(StreamLinkDownArgs e)
	{
		try {
			// remove/stop remote stream.
			MediaStream mediaStream = LinkExtensions.getDeleteRemoteStream(e.getLink());
			if (mediaStream != null) {
				mediaStream.end();
			}

			// remove remote audio render.
			if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0) {
				MediaStreamTrack localAudioTrack = _localStream.getAudioTracks()[0];

				RemoteAudioRenderProvider remoteAudioRenderProvider = LinkExtensions.getRemoteAudioRenderProvider(e.getLink(), e.getStreamIndex());
				if (remoteAudioRenderProvider != null) {
					// Detached from the track first, so the track stops delivering frames to it.
					localAudioTrack.removeAudioRender(remoteAudioRenderProvider);
					LinkExtensions.unsetRemoteAudioRenderProvider(e.getLink(), e.getStreamIndex());
					remoteAudioRenderProvider.destroyInternal();
				}

			}

			// unset local audio render.
			LinkExtensions.unsetLocalAudioRenderProvider(e.getLink(), e.getStreamIndex());
		}
		catch (Exception exception) {
			Log.error("Could not process audio stream link down event.", exception);
		}

	}

	/**
	 * Runs once per new peer link, before negotiation completes: asks the local stream's factory
	 * for the provider that will play this peer's audio.
	 */
	private void onStreamLinkInit(StreamLinkInitArgs e)
	{
		try {
			// A null factory is logged as a stopped local stream. No local render provider is
			// stored, and onStreamLinkUp then skips local rendering for this link.
			SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider> createAudioRenderProvider = _localStream.getCreateAudioRenderProvider();
			if (createAudioRenderProvider == null) {
				Log.error("Audio stream initialized for a new peer link, but local media stream has been stopped!");
			}
			else {
				CreateAudioRenderProviderArgs providerArgs = new CreateAudioRenderProviderArgs();
				providerArgs.setPeerId(e.getPeerId());
				providerArgs.setPeerState(e.getPeerState());

				AudioRenderProvider renderProvider = createAudioRenderProvider.invoke(providerArgs);
				if (renderProvider == null) {
					Log.warn("Audio stream initialized for a new peer link, but no audio render provider could be found. Incoming audio will be discarded. GetMediaArgs.CreateAudioRenderProvider must be set to render audio media (no default exists for this platform).");
				}
				else {
					// This is stored under the stream index so onStreamLinkUp and onStreamLinkDown
					// find the same provider for this link.
					LinkExtensions.setLocalAudioRenderProvider(e.getLink(), renderProvider, e.getStreamIndex());
				}

			}

		}
		catch (Exception exception) {
			Log.error("Could not process audio stream link init event.", exception);
		}

	}

	/**
	 * Runs once negotiation completes. It pairs each negotiated format with every matching
	 * registration, sets up outgoing rendering (encode side) and incoming capture (decode side),
	 * and attaches a remote audio track to the link's remote stream.
	 */
	private void onStreamLinkUp(StreamLinkUpArgs e)
	{
		try {
			if (e.getNegotiatedStream() == null) {
				Log.error("Could not find negotiated audio stream. Perhaps the peer did not include an audio stream in their offer/answer.");
			}
			else {
				java.util.ArrayList<StreamFormat> negotiatedFormats = new java.util.ArrayList<StreamFormat>();
				java.util.ArrayList<AudioRegistration> negotiatedRegistrations = new java.util.ArrayList<AudioRegistration>();

				for(StreamFormat format : e.getNegotiatedStream().getFormats()) {
					for(AudioRegistration registration : getRegistrations(format.getEncodingName())) {
						// Encoding name (case-insensitive), clock rate and encoding parameters
						// (channels) must all agree; the two lists stay index-aligned.
						if (registration.getClockRate() == format.getClockRate() && Global.equals(registration.getEncodingParameters(), format.getEncodingParameters())) {
							negotiatedFormats.add(format);
							negotiatedRegistrations.add(registration);
						}

					}

				}

				// With no matching registration nothing is set up: no remote stream is inserted,
				// no decoders exist and incoming audio is not handled.
				if (ArrayListExtensions.getCount(negotiatedRegistrations) > 0) {
					// The first pair, in the negotiated stream's order, is the primary one.
					StreamFormat negotiatedFormat = ArrayListExtensions.getItem(negotiatedFormats).get(0);
					AudioRegistration negotiatedRegistration = ArrayListExtensions.getItem(negotiatedRegistrations).get(0);

					MediaStream mediaStream = LinkExtensions.getInsertRemoteStream(e.getLink());

					// initialize audio render
					RemoteAudioRenderProvider remoteAudioRenderProvider = null;

					// Outgoing audio needs a local audio track.
					if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0) {
						// Without a local audio track this stays null, and the null is still
						// handed to the capture provider below.
						remoteAudioRenderProvider = new RemoteAudioRenderProvider(e.getConference(), e.getLink(), this, negotiatedFormat, negotiatedRegistration);
						// The outgoing link settings are copied now; later changes apply only to
						// links brought up afterwards.
						remoteAudioRenderProvider.setDropPacketProbability(getOutgoingDropPacketProbability());
						remoteAudioRenderProvider.setDelayPacketProbability(getOutgoingDelayPacketProbability());
						remoteAudioRenderProvider.setDelayPacketMaximum(getOutgoingDelayPacketMaximum());
						remoteAudioRenderProvider.setBypassEncode(getBypassEncode());
						// Stored on the link before initialization so onStreamLinkDown can find
						// and destroy it even if initialization fails.
						LinkExtensions.setRemoteAudioRenderProvider(e.getLink(), remoteAudioRenderProvider, e.getStreamIndex());

						// An initialization failure is only logged; the provider is still attached
						// to the local track below.
						try {
							AudioRenderInitializeArgs remoteAudioRenderInitArgs = new AudioRenderInitializeArgs();
							remoteAudioRenderInitArgs.setLocalStream(_localStream);
							remoteAudioRenderInitArgs.setRemoteStream(mediaStream);
							remoteAudioRenderInitArgs.setClockRate(negotiatedRegistration.getClockRate());

							remoteAudioRenderProvider.initializeInternal(remoteAudioRenderInitArgs);
						}
						catch (Exception exception) {
							Log.error("Could not initialize remote audio render provider.", exception);
						}

						_localStream.getAudioTracks()[0].addAudioRender(remoteAudioRenderProvider);
					}

					// create decoders
					java.util.ArrayList<AudioCodec> decoders = new java.util.ArrayList<AudioCodec>();
					// A decoder that fails to create is skipped, so the decoders list can be
					// shorter than negotiatedRegistrations and lose index alignment with it.
					for(int i = 0; i < ArrayListExtensions.getCount(negotiatedRegistrations); i++)
					{
						Log.infoFormat("Creating audio decoder: {0}", new String[] { ArrayListExtensions.getItem(negotiatedRegistrations).get(i).getKey() });

						try {
							AudioCodec item = ArrayListExtensions.getItem(negotiatedRegistrations).get(i).createCodec(CodecUsage.Decoder, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
							// Each decoder takes the payload type the peer actually negotiated.
							item.setPayloadType(ArrayListExtensions.getItem(negotiatedFormats).get(i).getPayloadType());
							decoders.add(item);
						}
						catch (Exception exception) {
							Log.error(StringExtensions.format("Could not create audio decoder: {0}", ArrayListExtensions.getItem(negotiatedRegistrations).get(i).getKey()), exception);
						}

					}

					// initialize audio capture provider
					RemoteAudioCaptureProvider remoteAudioCaptureProvider = new RemoteAudioCaptureProvider(e.getLink(), e.getNegotiatedStream(), this, e.getStreamIndex(), decoders.toArray(new AudioCodec[0]), remoteAudioRenderProvider, getJitterBufferLength(), getJitterBufferMaxLength());
					// The incoming settings are read once here, like the outgoing ones above;
					// later changes reach only links brought up afterwards.
					remoteAudioCaptureProvider.setDropPacketProbability(getIncomingDropPacketProbability());
					remoteAudioCaptureProvider.setDelayPacketProbability(getIncomingDelayPacketProbability());
					remoteAudioCaptureProvider.setDelayPacketMaximum(getIncomingDelayPacketMaximum());
					remoteAudioCaptureProvider.setBypassDecode(getBypassDecode());
					remoteAudioCaptureProvider.setDisableJitterBuffer(getDisableJitterBuffer());
					remoteAudioCaptureProvider.setDisablePLC(getDisablePLC());

					try {
						// A start failure is logged only; the remote track below is still built
						// from this provider.
						remoteAudioCaptureProvider.startInternal();
					}
					catch (Exception exception) {
						Log.error("Could not start remote audio capture provider.", exception);
					}

					// initialize local audio render
					AudioRenderProvider localAudioRenderProvider = LinkExtensions.getLocalAudioRenderProvider(e.getLink(), e.getStreamIndex());

					// This is null when onStreamLinkInit found no factory or the factory returned
					// none, and the remote track then has no local renderer.
					if (localAudioRenderProvider != null) {
						try {
							AudioRenderInitializeArgs localAudioRenderInitArgs = new AudioRenderInitializeArgs();
							localAudioRenderInitArgs.setLocalStream(_localStream);
							localAudioRenderInitArgs.setRemoteStream(mediaStream);
							localAudioRenderInitArgs.setClockRate(negotiatedRegistration.getClockRate());

							localAudioRenderProvider.initializeInternal(localAudioRenderInitArgs);
						}
						catch (Exception exception) {
							Log.error("Could not initialize local audio render provider.", exception);
						}

					}

					// create audio track.
					MediaStreamTrack remoteAudioTrack = MediaStreamTrack.fromAudioCapture(remoteAudioCaptureProvider, false);
					if (localAudioRenderProvider != null) {
						remoteAudioTrack.addAudioRender(localAudioRenderProvider);
					}

					mediaStream.addAudioTrack(remoteAudioTrack);
				}

			}

		}
		catch (Exception exception) {
			Log.error("Could not process audio stream link up event.", exception);
		}

	}

	/**
	 * Registers a new audio codec.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param clockRate The clock rate to associate negotiated streams with (i.e. 48000 for opus).
	 * @param channels The number of channels.
	 * @param staticPayloadType The static payload type for the format, or -1 for a dynamic one.
	 * @param createCodec A function which creates a codec instance.
	 * @param preferred If true, the registered codec format will be preferred in the offer/answer.
	 */
	public static void registerCodec(String encodingName, int clockRate, int channels, int staticPayloadType, EmptyFunction<AudioCodec> createCodec, boolean preferred)
		throws Exception
	{
		// A null name is rejected because names are lowercased and matched when links come up.
		if (encodingName == null) {
			throw new Exception("Encoding name cannot be null.");
		}

		if (clockRate < 0) {
			throw new Exception("Clock rate cannot be negative.");
		}

		// Negative values pass this check, -1 marking a dynamic payload type; channels are not
		// checked at all.
		if (staticPayloadType > 127) {
			throw new Exception("Static payload types cannot be greater than 127.");
		}

		if (staticPayloadType >= 72 && staticPayloadType <= 76) {
			throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
		}

		AudioRegistration item = new AudioRegistration();
		item.setEncodingName(encodingName);
		item.setClockRate(clockRate);
		item.setChannels(channels);
		item.setStaticPayloadType(staticPayloadType);
		item.setCreateCodecCallback(createCodec);
		item.setPreferred(preferred);

		synchronized (_registrationsLock) {
			// A second registration with the same key replaces the first in the map and in
			// whichever ordered list held it.
			Holder<AudioRegistration> existingHolder = new Holder<AudioRegistration>(null);
			boolean found = HashMapExtensions.tryGetValue(_registrationsHash, item.getKey(), existingHolder);
			AudioRegistration existing = existingHolder.getValue();
			if (found)
			{
				Log.warnFormat("Overwriting existing audio codec registration ({0}).", new String[] { item.getKey() });
				// The entry is removed from both lists because the new registration's preferred
				// flag may differ from the old one.
				_registrationsList.remove(existing);
				_preferredRegistrationsList.remove(existing);
			}

			// put replaces any existing value for the key, keeping one map entry per key.
			HashMapExtensions.getItem(_registrationsHash).put(item.getKey(), item);

			// A later registration lands at the end of its list, so re-registering a key also
			// moves it to the back of that group.
			if (item.getPreferred()) {
				_preferredRegistrationsList.add(item);
			}
			else {
				_registrationsList.add(item);
			}

		}
	}

	/**
	 * Registers a new audio codec with a dynamic payload type.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param clockRate The clock rate to associate negotiated streams with.
	 * @param channels The number of channels.
	 * @param createCodec A function which creates a codec instance.
	 * @param preferred If true, the registered codec format will be preferred in the offer/answer.
	 */
	public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction<AudioCodec> createCodec, boolean preferred)
		throws Exception
	{
		AudioStream.registerCodec(encodingName, clockRate, channels, -1, createCodec, preferred);
	}

	/**
	 * Registers a new audio codec with a static payload type.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param clockRate The clock rate to associate negotiated streams with.
	 * @param channels The number of channels.
	 * @param staticPayloadType The static payload type for the format.
	 * @param createCodec A function which creates a codec instance.
	 */
	public static void registerCodec(String encodingName, int clockRate, int channels, int staticPayloadType, EmptyFunction<AudioCodec> createCodec)
		throws Exception
	{
		AudioStream.registerCodec(encodingName, clockRate, channels, staticPayloadType, createCodec, false);
	}

	/**
	 * Registers a new audio codec with a dynamic payload type.
	 * 
	 * @param encodingName The encoding name (i.e. identifier) for the format.
	 * @param clockRate The clock rate to associate negotiated streams with.
	 * @param channels The number of channels.
	 * @param createCodec A function which creates a codec instance.
	 */
	public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction<AudioCodec> createCodec)
		throws Exception
	{
		AudioStream.registerCodec(encodingName, clockRate, channels, createCodec, false);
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
	 * Sets a value indicating whether packet loss concealment should be disabled.
	 * 
	 * @param value Indicates whether packet loss concealment should be disabled.
	 */
	public void setDisablePLC(boolean value)
	{
		_disablePLC = value;
	}
	private boolean _disablePLC;

	/**
	 * Sets the maximum amount of time (in milliseconds) to delay an incoming packet.
	 * 
	 * @param value The maximum amount of time (in milliseconds) to delay an incoming packet.
	 */
	public void setIncomingDelayPacketMaximum(int value)
	{
		// Negative values are stored as 0; there is no upper bound.
		__incomingDelayPacketMaximum = MathAssistant.max(value, 0);
	}

	/**
	 * Sets the probability (a number from 0 to 100) that an incoming packet will be delayed.
	 * 
	 * @param value The probability (a number from 0 to 100) that an incoming packet will be delayed.
	 */
	public void setIncomingDelayPacketProbability(int value)
	{
		// The value is clamped to 0..100, so 150 stores 100 and -5 stores 0.
		__incomingDelayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Sets the probability that a packet will be dropped on the incoming link.
	 * 
	 * @param value The probability that a packet will be dropped on the incoming link.
	 */
	public void setIncomingDropPacketProbability(int value)
	{
		// The value is clamped to 0..100 in the same way as the delay probability.
		__incomingDropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Sets the jitter buffer length.
	 * 
	 * @param value The jitter buffer length.
	 */
	public void setJitterBufferLength(int value)
	{
		// Only negatives are clamped, to 0; this is not compared with the maximum length.
		__jitterBufferLength = MathAssistant.max(value, 0);
	}

	/**
	 * Sets the jitter buffer maximum length.
	 * 
	 * @param value The jitter buffer maximum length.
	 */
	public void setJitterBufferMaxLength(int value)
	{
		// Only negatives are clamped, to 0; the default of 300 is set in the constructor.
		__jitterBufferMaxLength = MathAssistant.max(value, 0);
	}

	/**
	 * Sets the maximum amount of time (in milliseconds) to delay an outgoing packet.
	 * 
	 * @param value The maximum amount of time (in milliseconds) to delay an outgoing packet.
	 */
	public void setOutgoingDelayPacketMaximum(int value)
	{
		// Negative values are stored as 0; there is no upper bound.
		__outgoingDelayPacketMaximum = MathAssistant.max(value, 0);
	}

	/**
	 * Sets the probability (a number between 0 to 100) that an outgoing packet will be delayed.
	 * 
	 * @param value The probability (a number between 0 to 100) that an outgoing packet will be delayed.
	 */
	public void setOutgoingDelayPacketProbability(int value)
	{
		// The value is clamped to 0..100, so 150 stores 100 and -5 stores 0.
		__outgoingDelayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Sets the probability (a number between 0 to 100) that an outgoing packet will be dropped.
	 * 
	 * @param value The probability (a number between 0 to 100) that an outgoing packet will be dropped.
	 */
	public void setOutgoingDropPacketProbability(int value)
	{
		// The value is clamped to 0..100, so 150 stores 100 and -5 stores 0.
		__outgoingDropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Set once in the constructor and never null afterwards, since a null argument throws.
	 */
	private LocalMediaStream _localStream;
	/**
	 * Holds the registrations made with preferred set, in registration order; both
	 * getRegistrations overloads list these first.
	 */
	private static java.util.ArrayList<AudioRegistration> _preferredRegistrationsList = new java.util.ArrayList<AudioRegistration>();
	/**
	 * Keyed by AudioRegistration.getKey(); it holds exactly the entries in the two ordered lists,
	 * so replacing a key must also remove the old entry from them.
	 */
	private static java.util.HashMap<String,AudioRegistration> _registrationsHash = new java.util.HashMap<String,AudioRegistration>();
	/**
	 * Holds the registrations made without preferred set, in registration order; they follow the
	 * preferred ones.
	 */
	private static java.util.ArrayList<AudioRegistration> _registrationsList = new java.util.ArrayList<AudioRegistration>();
	/**
	 * Guards the hash and both lists together; every read and write of them takes this lock.
	 */
	private static Object _registrationsLock = new Object();

	/**
	 * Creates an audio stream.
	 * 
	 * @param localStream The stream to send.
	 * @param offerDtls If <code>true</code>, the stream will offer DTLS.
	 * @param formats The formats to include in the offer/answer.
	 */
	public AudioStream(LocalMediaStream localStream, boolean offerDtls, StreamFormat[] formats)
		throws Exception
	{
		super(StreamType.Audio, StreamProtocol.Rtp, formats, offerDtls);
		// The defaults are written straight to the fields, not through the clamping setters; the
		// length defaults to 100 and the maximum to 300.
		__jitterBufferLength = 100;
		__jitterBufferMaxLength = 300;

		// The check runs after super() because Java requires the base constructor first; a null
		// still stops construction with an exception.
		if (localStream == null) {
			throw new Exception("localStream cannot be null.");
		}

		_localStream = localStream;

		// Each handler forwards to the matching private method on this instance, so every link
		// this stream joins gets init, up and down handling.
		final AudioStream audioStream = this;
		super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
				public void invoke(StreamLinkInitArgs e) {
					audioStream.onStreamLinkInit(e);
				}});
		super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
				public void invoke(StreamLinkUpArgs e) {
					audioStream.onStreamLinkUp(e);
				}});
		super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
				public void invoke(StreamLinkDownArgs e) {
					audioStream.onStreamLinkDown(e);
				}});
	}

	/**
	 * Creates an audio stream which offers DTLS.
	 * 
	 * @param localStream The stream to send.
	 */
	public AudioStream(LocalMediaStream localStream)
		throws Exception
	{
		// This delegates so that formats are taken from the registry at this moment.
		this(localStream, true);
	}

	/**
	 * Creates an audio stream.
	 * 
	 * @param localStream The stream to send.
	 * @param offerDtls If <code>true</code>, the stream will offer DTLS.
	 */
	public AudioStream(LocalMediaStream localStream, boolean offerDtls)
		throws Exception
	{
		// Formats are read from the registry at construction time, so codecs registered later are
		// not offered by this stream.
		this(localStream, offerDtls, getStreamFormats());
	}
}
