/*
 * Feeds one remote peer's audio into the capture pipeline. Link RTP and RTCP events reach the
 * provider once start registers its handlers, and stop removes them. Each RTP packet for the
 * matching audio stream index may be dropped or held back at random to simulate network trouble.
 * It then passes through a jitter buffer chosen by payload type, and sequence gaps are filled with
 * zero-filled concealment frames. Finally the packet is depacketized and decoded, or passed
 * through still encoded, and raised as a frame. RTCP goes to the codecs and into the paired render
 * provider's queue.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.ByteExtensions;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteAudioCaptureProvider extends AudioCaptureProvider
{
	private int __delayPacketProbability = 0;

	public int getDelayPacketProbability()
	{
		return __delayPacketProbability;
	}

	public void setDelayPacketProbability(int value)
	{
		// Clamped into 0..100, so 150 becomes 100 and -5 becomes 0.
		__delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	private int __delayPacketMaximum = 0;

	public int getDelayPacketMaximum()
	{
		return __delayPacketMaximum;
	}

	public void setDelayPacketMaximum(int value)
	{
		__delayPacketMaximum = MathAssistant.max(value, 0);
	}

	private int __dropPacketProbability = 0;

	public int getDropPacketProbability()
	{
		return __dropPacketProbability;
	}

	public void setDropPacketProbability(int value)
	{
		__dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	private boolean _bypassDecode;

	public boolean getBypassDecode()
	{
		return _bypassDecode;
	}

	public void setBypassDecode(boolean value)
	{
		_bypassDecode = value;
	}

	/**
	 * Keyed by payload type as a decimal string; lookups convert the packet's payload type to the
	 * same string form, or they would never match.
	 */
	private HashMap<String, AudioCodec> _codecHash = new HashMap<String, AudioCodec>();
	
	/**
	 * One jitter buffer per codec, each built with that codec's clock rate and the shared length
	 * limits.
	 */
	private HashMap<String, RemoteCaptureJitterBuffer> _jitterBufferHash = new HashMap<String, RemoteCaptureJitterBuffer>();
	
	private AudioCodec[] _codecs;

	public AudioCodec[] getCodecs()
	{
		return _codecs;
	}

	private void setCodecs(AudioCodec[] value)
	{
		_codecs = value;
	}

	private boolean _disableJitterBuffer;

	public boolean getDisableJitterBuffer()
	{
		return _disableJitterBuffer;
	}

	public void setDisableJitterBuffer(boolean value)
	{
		_disableJitterBuffer = value;
	}
	
	private boolean _disablePLC;

	public boolean getDisablePLC()
	{
		return _disablePLC;
	}

	public void setDisablePLC(boolean value)
	{
		_disablePLC = value;
	}
	
	private Link _link;

	public Link getLink()
	{
		return _link;
	}

	private void setLink(Link value)
	{
		_link = value;
	}
	
	private Stream _negotiatedStream;
	
	public Stream getNegotiatedStream()
	{
		return _negotiatedStream;
	}
	
	private void setNegotiatedStream(Stream value)
	{
		_negotiatedStream = value;
	}	

	private RemoteAudioRenderProvider _renderProvider;

	public RemoteAudioRenderProvider getRenderProvider()
	{
		return _renderProvider;
	}

	private void setRenderProvider(RemoteAudioRenderProvider value)
	{
		_renderProvider = value;
	}

	private AudioStream _stream;

	public AudioStream getStream()
	{
		return _stream;
	}

	private void setStream(AudioStream value)
	{
		_stream = value;
	}

	private int _streamIndex;

	public int getStreamIndex()
	{
		return _streamIndex;
	}

	private void setStreamIndex(int value)
	{
		_streamIndex = value;
	}

	/**
	 * Built once in the constructor so start and stop add and remove the very same handler
	 * instances.
	 */
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;

	public RemoteAudioCaptureProvider(Link link, Stream negotiatedStream, AudioStream stream, int streamIndex, AudioCodec[] codecs, RemoteAudioRenderProvider renderProvider, int jitterBufferLength, int jitterBufferMaxLength)
	{
		setLink(link);
		setNegotiatedStream(negotiatedStream);
		setStream(stream);
		setStreamIndex(streamIndex);
		setCodecs(codecs);
		setRenderProvider(renderProvider);

		for (AudioCodec codec : codecs)
		{
			HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
			HashMapExtensions.getItem(_jitterBufferHash).put(IntegerExtensions.toString(codec.getPayloadType()), new RemoteCaptureJitterBuffer("audio", codec.getClockRate(), jitterBufferLength, jitterBufferMaxLength));
		}

		final RemoteAudioCaptureProvider provider = this;
		_onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>()
		{
			public void invoke(LinkReceiveRTPArgs e)
			{				
				// Exceptions are swallowed here so that a failure never propagates back into the
				// Link's event dispatch.
				try
				{
					provider.onLinkReceiveRTP(e);
				}
				catch (Exception ex)
				{
				}
			}
		};
		final RemoteAudioCaptureProvider rtcpProvider = this;
		_onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>()
		{
			public void invoke(LinkReceiveRTCPArgs e)
			{
				try
				{
					rtcpProvider.onLinkReceiveRTCP(e);
				}
				catch (Exception ex)
				{
				}
			}
		};
	}

	/**
	 * Releases each decoder in turn; a failure on one is logged and the loop goes on to the rest.
	 */
	public void destroy()
	{       
		for (AudioCodec codec : getCodecs())
		{
			Log.infoFormat("Destroying audio decoder: {0}", new String[] { codec.getKey() });	
			try
			{
				codec.destroyInternal();
			}
			catch (Exception e)
			{
				Log.error(StringExtensions.format("Could not destroy audio decoder: {0}", codec.getKey()), e);
			}
		}
	}

	/**
	 * Packets held back by the delay simulation; they are only checked and released when a later
	 * RTP packet arrives.
	 */
	private ArrayList<RemoteCaptureDelayedReceiveArgs> _delayedReceives = new ArrayList<RemoteCaptureDelayedReceiveArgs>();

	/**
	 * Codecs see RTCP only while unmuted, but the render provider's queue receives audio RTCP even
	 * while muted.
	 */
	private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
	{
		try
		{
			if (Global.equals(e.getStream().getType(), StreamType.Audio))
			{
				if (!super.getIsMuted())
				{
					for (AudioCodec codec : getCodecs())
					{
						codec.processRTCP(e.getPackets());		
					}
				}

				if (getRenderProvider() != null)
				{
					getRenderProvider().enqueueRtcpPackets(e.getPackets());
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not capture remote audio RTCP frame.", ex);
		}
	}

	private void onLinkReceiveRTP(LinkReceiveRTPArgs e)
	{
		// drop packet
		if (getDropPacketProbability() != 0 && super.shouldDropPacket(getDropPacketProbability()))
		{
			return;
		}

		long currentUtcTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

		// delay packet
		if (getDelayPacketProbability() != 0 && super.shouldDelayPacket(getDelayPacketProbability()))
		{
			// The delay is scaled by 10000 ticks per unit, so a delay of 50 puts the ready time
			// 500000 ticks after now.
			long readyUtcTicks = currentUtcTicks + (super.getPacketDelay(getDelayPacketMaximum()) * 10000L);
			_delayedReceives.add(new RemoteCaptureDelayedReceiveArgs(e, readyUtcTicks));
		}
		// no delay
		else
		{
			receive(e);
		}

		// Ready entries are delivered in queue order, each compared against the time taken before
		// this packet was handled.
		for (int i = 0; i < ArrayListExtensions.getCount(_delayedReceives); i++)
		{
			RemoteCaptureDelayedReceiveArgs args = ArrayListExtensions.getItem(_delayedReceives).get(i);

			if (args.isReady(currentUtcTicks))
			{
				ArrayListExtensions.removeAt(_delayedReceives, i);
				// After removeAt the next entry shifts into slot i; stepping back re-examines that
				// slot, which would otherwise be skipped.
				i--;

				receive(args.getReceiveArgs());
			}
		}
	}

	/**
	 * -1 marks that no frame has been decoded or no packet seen yet.
	 */
	private int _lastFrameLength = -1;
	private int _lastSequenceNumber = -1;

	/**
	 * Returns how many sequence numbers were skipped since the last packet, e.g. last 10 and now
	 * 13 gives 3 - 1 = 2 lost; the first packet always yields 0.
	 */
	private int updateSequenceNumber(RTPPacket packet)
	{
		int lostPackets = 0;
		if (_lastSequenceNumber > -1)
		{
			lostPackets = RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastSequenceNumber) - 1;
		}
		_lastSequenceNumber = packet.getSequenceNumber();
		return lostPackets;
	}

	/**
	 * Packets whose payload type has no jitter buffer go straight to processing. Otherwise the
	 * packet is pushed, and whatever the buffer releases (possibly none, possibly several) is
	 * processed in the order returned.
	 */
	private void processJitterBuffer(RTPPacket packet)
	{
		if (getDisableJitterBuffer())
		{
			processPacket(packet);
			return;
		}
		
		Holder<RemoteCaptureJitterBuffer> holder = new Holder<RemoteCaptureJitterBuffer>(null);
		boolean success = HashMapExtensions.<String, RemoteCaptureJitterBuffer>tryGetValue(_jitterBufferHash, ByteExtensions.toString(packet.getPayloadType()), holder);
		RemoteCaptureJitterBuffer jitterBuffer = holder.getValue();
		if (success)
		{
			boolean accepted = jitterBuffer.push(packet);
			// A rejected late packet is not processed, but pull still runs so earlier buffered
			// packets can be released.
			if (!accepted && Log.getIsDebugEnabled())
			{
				Log.debug("Jitter buffer is discarding late packet for audio stream.");
			}

			RTPPacket[] packets = jitterBuffer.pull();
			for (RTPPacket pulledPacket : packets)
			{
				processPacket(pulledPacket);
			}			
		}
		else
		{
			processPacket(packet);
		}
	}
	
	private void processPacket(RTPPacket packet)
	{
		int lostPackets = updateSequenceNumber(packet);
		// Concealment needs a previous decoded frame length, which is only set on the decode path,
		// so with decoding bypassed no concealment frames are added. A non-positive gap also adds
		// none.
		if (lostPackets > 0 && !getDisablePLC() && _lastFrameLength > -1)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Adding {0} frames of loss concealment to incoming audio stream. Packet sequence violated.", new String[] { IntegerExtensions.toString(lostPackets) });
			}
			for (int i = 0; i < lostPackets; i++)
			{
				// One zero-filled buffer the size of the last decoded frame is raised per lost
				// packet, e.g. 2 lost gives 2 buffers before the real frame.
				super.raiseFrame(new AudioBuffer(new byte[_lastFrameLength]));
			}
		}
		receivePacket(packet);
	}	

	/**
	 * While muted, packets are discarded rather than buffered. The catch keeps one failing packet
	 * from stopping the caller, such as the delayed-packet loop.
	 */
	private void receive(LinkReceiveRTPArgs e)
	{
		try
		{
			if (!super.getIsMuted())
			{
				if (Global.equals(e.getStream().getType(), StreamType.Audio))
				{
					if (e.getStreamIndex() == getStreamIndex())
					{
						processJitterBuffer(e.getPacket());
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not capture remote audio frame.", ex);
		}
	}

	/**
	 * Packets with an unknown payload type are ignored, as is a null depacketize result.
	 */
	private void receivePacket(RTPPacket packet)
	{
		Holder<AudioCodec> holder = new Holder<AudioCodec>(null);
		boolean success = HashMapExtensions.<String, AudioCodec>tryGetValue(_codecHash, ByteExtensions.toString(packet.getPayloadType()), holder);
		AudioCodec codec = holder.getValue();

		if (success)
		{
			byte[] encodedData = codec.depacketize(packet);
			if (encodedData != null)
			{
				if (getBypassDecode())
				{
					// In bypass mode the depacketized bytes are raised unchanged, flagged as
					// encoded and stamped with the RTP timestamp.
					AudioBuffer frame = new AudioBuffer(encodedData);
					frame.setPresentationTimestamp(packet.getTimestamp());
					frame.setEncoded(true);
					super.raiseFrame(frame);
				}
				else
				{
					AudioBuffer frame = codec.decodeInternal(encodedData);
					if (frame != null)
					{
						frame.setPresentationTimestamp(packet.getTimestamp());
						_lastFrameLength = frame.getLength();

						// Any previous buffers returned with the frame are raised first, so output
						// stays in playback order.
						if (frame.getPreviousBuffers() != null)
						{
							for (AudioBuffer previousFrame : frame.getPreviousBuffers())
							{
								super.raiseFrame(previousFrame);
							}
						}

						super.raiseFrame(frame);
					}
				}
			}
		}
	}

	public String getLabel()
	{
		ArrayList<String> encodingNames = new ArrayList<String>();
		for (AudioCodec codec : getCodecs())
		{
			encodingNames.add(codec.getEncodingName());
		}

		// Codecs named opus and PCMU give "Remote Audio Capture (opus, PCMU)".
		return StringExtensions.format("Remote Audio Capture ({0})", StringExtensions.join(", ", encodingNames.toArray(new String[]{})));
	}

	/**
	 * The single device name is the link's peer id; with no link the array is empty.
	 */
	public String[] getDeviceNames()
	{
		ArrayList<String> deviceNames = new ArrayList<String>();

		Link link = getLink();
		if (link == null)
		{
			return new String[0];
		}

		deviceNames.add(link.getPeerId());

		return deviceNames.toArray(new String[]{});
	}

	public void initialize(AudioCaptureInitializeArgs captureArgs)
	{

	}

	/**
	 * Removing before adding means a repeated start does not register the handlers twice.
	 */
	public boolean start()
	{
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
		getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);

		return true;
	}

	public void stop()
	{
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}	
}
