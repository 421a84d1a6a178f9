/*
 * Sends locally rendered audio to one remote peer. Each frame's payloads go through a packetizer
 * codec created from the registration, and the packets are stamped with the frame's presentation
 * timestamp and, when needed, a sequence number from this provider's own counter. The packets then
 * pass the same random drop and delay simulation used on the receive side before going out through
 * the link. The provider also holds an RTCP queue filled by the capture provider and drained by
 * dequeueRtcpPackets.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

class RemoteAudioRenderProvider extends AudioRenderProvider
{
	private int __delayPacketProbability = 0;

	public int getDelayPacketProbability()
	{
		return __delayPacketProbability;
	}

	public void setDelayPacketProbability(int value)
	{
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

	private boolean _bypassEncode;

	public boolean getBypassEncode()
	{
		return _bypassEncode;
	}

	public void setBypassEncode(boolean value)
	{
		_bypassEncode = value;
	}

	private Conference _conference;

	public Conference getConference()
	{
		return _conference;
	}

	private void setConference(Conference value)
	{
		_conference = value;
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

	private AudioStream _stream;

	public AudioStream getStream()
	{
		return _stream;
	}

	private void setStream(AudioStream value)
	{
		_stream = value;
	}

	private StreamFormat _format;

	public StreamFormat getFormat()
	{
		return _format;
	}

	private void setFormat(StreamFormat value)
	{
		_format = value;
	}

	private AudioRegistration _registration;

	public AudioRegistration getRegistration()
	{
		return _registration;
	}

	private void setRegistration(AudioRegistration value)
	{
		_registration = value;
	}

	private AudioCodec _packetizer;

	/**
	 * If the packetizer cannot be created, the error is only logged; _packetizer stays null,
	 * render sends nothing, and destroy skips it.
	 */
	public RemoteAudioRenderProvider(Conference conference, Link link, AudioStream stream, StreamFormat format, AudioRegistration registration) throws Exception
	{
		setConference(conference);
		setLink(link);
		setStream(stream);
		setFormat(format);
		setRegistration(registration);

		Log.infoFormat("Creating audio packetizer: {0}", new String[] { registration.getKey() });	
		try
		{
			_packetizer = registration.createCodec(CodecUsage.Packetizer, conference, link, link.getPeerId(), link.getPeerState());
		}
		catch (Exception e)
		{
			Log.error(StringExtensions.format("Could not create audio packetizer: {0}", registration.getKey()), e);
		}
	}

	// random start in [512, 65024)
	private int _sendSequenceNumber = LockedRandomizer.next(64512) + 512;

	/**
	 * Returns the current number, then advances it; after 65535 the counter wraps to 0, keeping it
	 * in the 16-bit range.
	 */
	private int incrementSequenceNumber()
	{
		int sequenceNumber = _sendSequenceNumber;
		_sendSequenceNumber++;
		if (_sendSequenceNumber == (1 << 16))
		{
			_sendSequenceNumber = 0;
		}
		return sequenceNumber;
	}

	public void initialize(AudioRenderInitializeArgs renderArgs)
	{

	}

	public void destroy()
	{
		if (_packetizer != null)
		{
			Log.infoFormat("Destroying audio packetizer: {0}", new String[] { _packetizer.getKey() });	
			try
			{
				_packetizer.destroyInternal();
			}
			catch (Exception e)
			{
				Log.error(StringExtensions.format("Could not destroy audio packetizer: {0}", _packetizer.getKey()), e);
			}
		}
	}

	/**
	 * Delayed packets are flushed only when a later packet goes through sendPacket.
	 */
	private ArrayList<RemoteRenderDelayedPacket> _delayedPackets = new ArrayList<RemoteRenderDelayedPacket>();
	private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();
	/**
	 * Guards the RTCP list, since it is filled from the capture side's RTCP handler and drained by
	 * a separate caller.
	 */
	private Object _rtcpPacketsLock = new Object();

	public void enqueueRtcpPackets(RTCPPacket[] packets)
	{
		synchronized(_rtcpPacketsLock)
		{
			ArrayListExtensions.addRange(_rtcpPackets, packets);
		}
	}

	/**
	 * Copying and clearing under one lock means each queued packet is returned exactly once; with
	 * none queued the array is empty.
	 */
	public RTCPPacket[] dequeueRtcpPackets()
	{
		synchronized(_rtcpPacketsLock)
		{
			RTCPPacket[] packets = _rtcpPackets.toArray(new RTCPPacket[]{});

			_rtcpPackets.clear();

			return packets;
		}
	}

	public void render(AudioBuffer frame)
	{
		try
		{
			if (!super.getIsMuted())
			{
				// A bypassed or already-encoded frame becomes a single raw payload. Otherwise the
				// frame's encoded data for this registration's key is used, and a null result
				// sends nothing.
				byte[][] encodedDataArray = getBypassEncode() || frame.getEncoded() ? new byte[][] { frame.getData() } : frame.getEncodedData(getRegistration().getKey());
				if (encodedDataArray != null)
				{
					// The reset request applies only to the first payload of the frame. Later
					// payloads are packetized with the flag cleared, so they carry on the new
					// timeline.
					boolean resetTimestamp = frame.getResetTimestamp();
					for (byte[] encodedData : encodedDataArray)
					{
						if (_packetizer != null)
						{
							if (resetTimestamp)
							{
								_packetizer.setResetTimestamp(true);
							}																

							RTPPacket[] packets = _packetizer.packetize(encodedData);

							if (resetTimestamp)
							{
								_packetizer.setResetTimestamp(false);
								resetTimestamp = false;
							}

							if (packets != null)
							{
								for (RTPPacket packet : packets)
								{
									// -1 means the frame has no presentation timestamp, and the
									// packetizer's own timestamp is kept.
									if (frame.getPresentationTimestamp() != -1L)
									{
										packet.setTimestamp(frame.getPresentationTimestamp());
									}

									// A negative sequence number means the packetizer left it
									// unassigned, so one is taken from this provider's counter.
									if (packet.getSequenceNumber() < 0)
									{
										packet.setSequenceNumber(incrementSequenceNumber());
									}

									sendPacket(packet, getFormat());
								}
							}
						}				
					}
				}
			}

		} 
		catch (Exception ex)
		{
			Log.error("Could not render remote audio frame.", ex);
		}
	}

	private void sendPacket(RTPPacket packet, StreamFormat format) throws Exception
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
			// A delay of 20 yields a ready time 200000 ticks after now.
			long readyUtcTicks = currentUtcTicks + (super.getPacketDelay(getDelayPacketMaximum()) * 10000L);
			_delayedPackets.add(new RemoteRenderDelayedPacket(packet, format, readyUtcTicks));
		}
		// no delay
		else
		{
			getLink().sendRTP(getStream(), format, packet);
		}

		for (int i = 0; i < ArrayListExtensions.getCount(_delayedPackets); i++)
		{
			RemoteRenderDelayedPacket delayedPacket = ArrayListExtensions.getItem(_delayedPackets).get(i);

			if (delayedPacket.isReady(currentUtcTicks))
			{
				ArrayListExtensions.removeAt(_delayedPackets, i);

				// Steps back so the entry that shifted into slot i after removal is still checked.
				i--;

				getLink().sendRTP(getStream(), delayedPacket.getFormat(), delayedPacket.getPacket());
			}
		}
	}
}
