package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.Global;
import fm.LockedRandomizer;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPReportBlock;
import fm.icelink.RTCPReportPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

/**
 * Sends local video frames to one remote peer. Frames are packetized to RTP. Once the peer reports
 * enough loss, packets are also wrapped in RED alongside ULPFEC packets. For testing, packets can
 * be dropped or delayed on purpose.
 */
class RemoteVideoRenderProvider extends VideoRenderProvider
{
	private FecProducer _fecProducer;
	/** 
	 Probability of delaying a packet in range [0,100]
	*/
	private int __delayPacketProbability;
	
	/** 
	 Max milliseconds to delay a packet
	*/
	private int __delayPacketMaximum;
	
	/** 
	 Probability of dropping a packet in range [0,100]
	*/
	private int __dropPacketProbability;
	
	/** 
	 Percentage of packet loss reported by the remote peer at which
	 FEC is activated.
	*/
	private int __percentLossToTriggerFEC;
	
	/**
	 * Returns everything queued since the last call and clears the queue under the same lock, so
	 * each packet is handed out once. When nothing is queued the result is an empty array.
	 */
	public RTCPPacket[] dequeueRtcpPackets()
	{
		RTCPPacket[] rtcpPackets;
		synchronized (_rtcpPacketsLock)
		{
			rtcpPackets = _rtcpPackets.toArray(new RTCPPacket[0]);
			_rtcpPackets.clear();
		}
		return rtcpPackets;
	}
	
	/**
	 * Errors while destroying are logged, not thrown. If creating the packetizer failed, this does
	 * nothing.
	 */
	public void destroy() 
	{
		if (_packetizer != null)
		{
			Log.infoFormat("Destroying video packetizer: {0}", new String[] { _packetizer.getKey() });
			try
			{
				_packetizer.destroyInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not destroy video packetizer: {0}", _packetizer.getKey()), ex);
			}
		}
	}
	
	/**
	 * Reports are checked for loss before they are queued, so FEC can switch on even if nobody
	 * dequeues them.
	 */
	public void enqueueRtcpPackets(RTCPPacket[] packets)
	{
		possiblyEnableFEC(packets);
		synchronized (_rtcpPacketsLock)
		{
			ArrayListExtensions.addRange(_rtcpPackets, packets);
		}
	}
	
	public boolean getBurstyFEC()
	{
		return _burstyFEC;
	}
	private void setBurstyFEC(boolean value)
	{
		_burstyFEC = value;
	}
	
	private boolean _burstyFEC;
	/** 
	 A value indicating whether to bypass the video encoder for the video track.
	*/
	public boolean getBypassEncode()
	{
		return _bypassEncode;
	}
	public void setBypassEncode(boolean value)
	{
		_bypassEncode = value;
	}
	
	private boolean _bypassEncode;
	private Conference _conference;
	public Conference getConference()
	{
		return _conference;
	}
	private void setConference(Conference value)
	{
		_conference = value;
	}
	
	public Object getControl()
	{
		// Nothing is displayed for a remote peer, so there is no control to return.
		return null;
	}
	
	/** 
	 Gets or sets the max milliseconds to delay a packet
	*/
	public int getDelayPacketMaximum()
	{
		return __delayPacketMaximum;
	}
	public void setDelayPacketMaximum(int value)
	{
		// Negative values become 0.
		__delayPacketMaximum = MathAssistant.max(value, 0);
	}
	
	/** 
	 Gets or sets the probability of delaying a packet in range [0,100]
	*/
	public int getDelayPacketProbability()
	{
		return __delayPacketProbability;
	}
	/** 
	 Gets or sets the probability of delaying a packet in range [0,100]
	*/
	public void setDelayPacketProbability(int value)
	{
		// Clamped to [0,100], so 150 becomes 100 and -5 becomes 0.
		__delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}
	
	public FecProtectionParameters getDeltaFecParameters()
	{
		return _deltaFecParameters;
	}
	public void setDeltaFecParameters(FecProtectionParameters value)
	{
		_deltaFecParameters = value;
	}
	
	private FecProtectionParameters _deltaFecParameters;
	public boolean getDisableFEC()
	{
		return _disableFEC;
	}
	private void setDisableFEC(boolean value)
	{
		_disableFEC = value;
	}
	
	private boolean _disableFEC;
	/** 
	 Gets or sets the probability of dropping a packet in range [0,100]
	*/
	public int getDropPacketProbability()
	{
		return __dropPacketProbability;
	}
	/** 
	 Gets or sets the probability of dropping a packet in range [0,100]
	*/
	public void setDropPacketProbability(int value)
	{
		__dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}
	
	public boolean getFecActive()
	{
		return _fecActive;
	}
	private void setFecActive(boolean value)
	{
		_fecActive = value;
	}
	
	private boolean _fecActive;
	public StreamFormat getFormat()
	{
		return _format;
	}
	private void setFormat(StreamFormat value)
	{
		_format = value;
	}
	
	private StreamFormat _format;
	public StreamFormat[] getFormats()
	{
		return _formats;
	}
	private void setFormats(StreamFormat[] value)
	{
		_formats = value;
	}
	
	private StreamFormat[] _formats;
	public FecProtectionParameters getKeyFecParameters()
	{
		return _keyFecParameters;
	}
	public void setKeyFecParameters(FecProtectionParameters value)
	{
		_keyFecParameters = value;
	}
	
	private FecProtectionParameters _keyFecParameters;
	public Link getLink()
	{
		return _link;
	}
	private void setLink(Link value)
	{
		_link = value;
	}
	
	private Link _link;
	private int _minimumReportsBeforeFEC;
	public int getPercentLossToTriggerFEC()
	{
		return __percentLossToTriggerFEC;
	}
	public void setPercentLossToTriggerFEC(int value)
	{
		// Compared with the reported loss scaled to percent, so a value of 5 triggers at 5% loss
		// or more.
		__percentLossToTriggerFEC = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}
	
	private VideoCodec _packetizer;
	private int _numberFirstPartition;
	/** 
	 Initial value is random, to ensure we are far from 0 with
	 the first increment.
	*/
	private int _sendSequenceNumber;
	private ArrayList<RemoteRenderDelayedPacket> _delayedPackets;
	public VideoRegistration getRegistration()
	{
		return _registration;
	}
	private void setRegistration(VideoRegistration value)
	{
		_registration = value;
	}
	
	private VideoRegistration _registration;
	/** 
	 Returns the current sequence number and advances it, wrapping at 65536.
	*/
	private int incrementSequenceNumber()
	{
		// Keeps sequence numbers in the 16-bit RTP range: a call that returns 65535 leaves 0 for
		// the next call.
		int seqNum = _sendSequenceNumber;
		_sendSequenceNumber++;
		if (_sendSequenceNumber == 65536)
		{
			_sendSequenceNumber = 0;
		}
		return seqNum;
	}
	
	private ArrayList<RTCPPacket> _rtcpPackets;
	private Object _rtcpPacketsLock;
	public VideoStream getStream()
	{
		return _stream;
	}
	private void setStream(VideoStream value)
	{
		_stream = value;
	}
	
	private VideoStream _stream;
	public void initialize(VideoRenderInitializeArgs args)
	{
	}
	
	/** 
	 Activates FEC once reported packet loss reaches the trigger percentage.
	*/
	private void possiblyEnableFEC(RTCPPacket[] packets)
	{
		if (!getDisableFEC())
		{
			for (RTCPPacket rtcpPacket : packets)
			{
				if (rtcpPacket instanceof RTCPReportPacket)
				{
					_reportsReceived++;
					// The first _minimumReportsBeforeFEC report packets (2 by default) are counted
					// but never inspected, so the third is the first that can activate FEC.
					if (_reportsReceived > _minimumReportsBeforeFEC)
					{
						RTCPReportPacket rtcpReportPacket = (RTCPReportPacket)rtcpPacket;
						for (RTCPReportBlock reportBlock : rtcpReportPacket.getReportBlocks())
						{
							if (!getFecActive())
							{
								// The reported loss is scaled by 100 before comparing with the
								// percentage threshold: 0.05 gives 5.0, which meets the default of
								// 5. Once set, FEC stays active, because nothing in this class
								// clears it.
								if ((reportBlock.getPercentLost() * 100.0) >= getPercentLossToTriggerFEC())
								{
									Log.infoFormat("Activating FEC for video stream to remote peer \'{0}\'.", new String[] { getLink().getPeerId() });
									setFecActive(true);
								}
							}
						}
					}
				}
			}
		}
	}
	
	private long _reportsReceived;
	public RemoteVideoRenderProvider(Conference conference, Link link, VideoStream stream, StreamFormat format, StreamFormat[] formats, VideoRegistration registration, boolean disableFEC, boolean burstyFEC) throws Exception
	{
		__delayPacketProbability = 0;
		__delayPacketMaximum = 0;
		__dropPacketProbability = 0;
		__percentLossToTriggerFEC = 5;
		_redPayloadType = -1;
		_fecPayloadType = -1;
		_redFormat = null;
		_numberFirstPartition = 0;
		// Starts at 512 plus a random offset. Since 512 + 64512 = 65536, any offset below 64512
		// keeps the start inside the 16-bit range.
		_sendSequenceNumber = 512 + LockedRandomizer.next(64512);
		_delayedPackets = new ArrayList<RemoteRenderDelayedPacket>();
		_rtcpPackets = new ArrayList<RTCPPacket>();
		_rtcpPacketsLock = new Object();
		_minimumReportsBeforeFEC = 2;
		_reportsReceived = 0;
		setConference(conference);
		setLink(link);
		setStream(stream);
		setFormat(format);
		setFormats(formats);
		setRegistration(registration);
		setDisableFEC(disableFEC);
		setBurstyFEC(burstyFEC);
		
		/* create video packetizer */
		Log.infoFormat("Creating video packetizer: {0}", new String[] { registration.getKey() });
		try
		{
			// A failure here is only logged. _packetizer then stays null, render drops every
			// frame, and destroy does nothing.
			_packetizer = registration.createCodec(CodecUsage.Packetizer, conference, link, link.getPeerId(), link.getPeerState());
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not create video packetizer: {0}", registration.getKey()), ex);
		}
		
		/* try to set up FEC if appropriate */
		if (!getDisableFEC())
		{
			/* enumerate the formats to find the RED and ULPFEC payload types */
			for (StreamFormat responseFormat : formats)
			{
				// Encoding names match case-insensitively. If several formats match, the last one
				// wins.
				if (Global.equals(StringExtensions.toLower(responseFormat.getEncodingName()), StringExtensions.toLower(VideoStream.getRedEncodingName())))
				{
					_redFormat = responseFormat;
					_redPayloadType = responseFormat.getPayloadType();
				}
				if (Global.equals(StringExtensions.toLower(responseFormat.getEncodingName()), StringExtensions.toLower(VideoStream.getUlpFecEncodingName())))
				{
					_fecPayloadType = responseFormat.getPayloadType();
				}
			}
			
			/* do we have all the payload types?*/
			if (_redFormat != null && _redPayloadType != -1 && _fecPayloadType != -1)
			{
				/* create FecProducer */
				_fecProducer = new FecProducer(new FecContext());
				
				/* delta frame FEC parameters */
				FecProtectionParameters deltaFecParameters = new FecProtectionParameters();
				deltaFecParameters.setMaxFecFrames(1);
				deltaFecParameters.setFecMaskType(getBurstyFEC() ? FecMaskType.Bursty : FecMaskType.Random);
				setDeltaFecParameters(deltaFecParameters);
				
				/* key frame FEC parameters */
				FecProtectionParameters keyFecParameters = new FecProtectionParameters();
				keyFecParameters.setMaxFecFrames(1);
				keyFecParameters.setFecMaskType(getBurstyFEC() ? FecMaskType.Bursty : FecMaskType.Random);
				setKeyFecParameters(keyFecParameters);
			}
			else
			{
				// Without both a RED and a ULPFEC format, FEC is disabled for good.
				// possiblyEnableFEC then never activates it, so FEC is never active without a
				// _fecProducer.
				Log.infoFormat("FEC for video stream not supported by remote peer \'{0}\'.", new String[] { getLink().getPeerId() });
				setDisableFEC(true);
			}
		}
	}
	
	public void render(VideoBuffer frame)
	{
		try
		{
			// Muted frames are dropped before packetizing, so they use no sequence numbers.
			if (getIsMuted())
			{
				return;
			}
			
			/* get the frame data */
			byte[] frameData = getBypassEncode() || frame.getEncoded() ? frame.getPlane().getData() : frame.getEncodedData(getRegistration().getKey());
			
			/* check frame data */
			if (frameData != null)
			{
				/* packetize */
				RTPPacket[] rtpPackets;
				if (_packetizer != null)
				{
					rtpPackets = _packetizer.packetize(frameData);
				}
				else
				{
					return;
				}
				
				/* nothing to send */
				if (rtpPackets == null)
				{
					return;
				}
				
				/* assign timestamp */
				for (RTPPacket rtpPacket : rtpPackets)
				{
					/* check if timestamp was specified */
					if (frame.getPresentationTimestamp() != -1L)
					{
						/* assign timestamp */
						rtpPacket.setTimestamp(frame.getPresentationTimestamp());
					}
				}
				
				/* assign FEC parameters */
				boolean fecActive = getFecActive();
				// The flag is read once so every packet of this frame takes the same path, even if
				// an RTCP report activates FEC while the frame is being sent.
				if (fecActive)
				{
					/* set payload-specific FEC params */
					if (Global.equals(StringExtensions.toLower(getRegistration().getEncodingName()), StringExtensions.toLower(VideoStream.getVp8EncodingName())))
					{
						// Only VP8 keyframes get the key-frame parameters; all other frames and
						// codecs use the delta parameters.
						if (Vp8Padep.isKeyFrame(frameData))
						{
							/* keyframe parameters */
							_fecProducer.setFecParameters(getKeyFecParameters(), _numberFirstPartition);
						}
						else
						{
							/* delta frame parameters */
							_fecProducer.setFecParameters(getDeltaFecParameters(), _numberFirstPartition);
						}
					}
					else
					{
						/* delta frame parameters */
						_fecProducer.setFecParameters(getDeltaFecParameters(), _numberFirstPartition);
					}
				}
				_numberFirstPartition = 0;
				
				/* send packets */
				for (RTPPacket rtpPacket : rtpPackets)
				{
					/* new seqNum for each rtpPacket */
					rtpPacket.setSequenceNumber(incrementSequenceNumber());
					// In FEC mode the video payload type is set before the bytes are read, so the
					// wrapped packet carries it. Each media packet goes out wrapped in RED under
					// the RED format, followed by any FEC packets now ready. The FEC packets take
					// the next numbers from the same counter, so media and FEC sequence numbers
					// interleave.
					if (fecActive)
					{
						/* set video PT */
						rtpPacket.setPayloadType((byte)getFormat().getPayloadType());
						
						/* get the packet bytes */
						byte[] packetData = rtpPacket.getBytes();
						// Length and offset exclude the RTP header. With a 12-byte header, a
						// 1212-byte packet gives length 1200 at offset 12.
						int packetLength = ArrayExtensions.getLength(packetData) - RTPPacket.getHeaderLength();
						int payloadOffset = RTPPacket.getHeaderLength();
						
						/* assume we can add new FEC packet */
						boolean addingFecPacket = true;
						
						/* generate ULPFEC red packet */
						FecRedPacket redPacket = _fecProducer.buildRedPacket(packetData, packetLength, payloadOffset, _redPayloadType);
						
						/* convert red packet to rtpPacket and send */
						sendPacket(RTPPacket.parseBytes(redPacket.getData(), redPacket.getLength()), _redFormat);
						
						/* add packet to the FEC generator */
						if (addingFecPacket)
						{
							// On failure the rest of this frame is not sent; the RED copy of the
							// current packet has already gone out.
							if (!_fecProducer.addRtpPacketAndGenerateFec(packetData, packetLength, payloadOffset))
							{
								/* stop sending this frame */
								break;
							}
						}
						
						/* check if FEC packets available and send them */
						while (_fecProducer.getFecAvailable())
						{
							/* generate red packet (will automatically wrap our RED header around the FEC packet )*/
							redPacket = _fecProducer.getFecPacket(_redPayloadType, _fecPayloadType, incrementSequenceNumber(), payloadOffset);
							
							/* convert red packet to rtpPacket and send */
							sendPacket(RTPPacket.parseBytes(redPacket.getData(), redPacket.getLength()), _redFormat);
						}
					}
					else
					{
						/* send packet */
						sendPacket(rtpPacket, getFormat());
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception abandons the rest of the frame; it is logged, not rethrown.
			Log.error("Could not render remote video frame.", ex);
		}
	}
	
	private int _redPayloadType;
	private int _fecPayloadType;
	private StreamFormat _redFormat;
	/**
	 * A probability of 0 skips the random draw. A dropped packet also skips the flush of the
	 * delayed queue. Delays in milliseconds are multiplied by 10000 to match the tick clock, so 50
	 * ms adds 500000 ticks.
	 */
	private void sendPacket(RTPPacket rtpPacket, StreamFormat format) throws Exception
	{
		/* drop packets for simulation purposes */
		if (getDropPacketProbability() == 0 || !super.shouldDropPacket(getDropPacketProbability()))
		{
			/* grab current time */
			long currentTime = DateExtensions.getTicks(DateExtensions.getUtcNow());
			
			/* delay packets for simulation purposes */
			if (getDelayPacketProbability() == 0 || !super.shouldDelayPacket(getDelayPacketProbability()))
			{
				/* send packet */
				getLink().sendRTP(getStream(), format, rtpPacket);
			}
			else
			{
				/* add packet to outbound queue with calc'd release time */
				_delayedPackets.add(new RemoteRenderDelayedPacket(rtpPacket, format, currentTime + (super.getPacketDelay(getDelayPacketMaximum()) * 10000)));
			}
			
			/* send delayed packets when it is time to do so */
			for (int i = 0;i < ArrayListExtensions.getCount(_delayedPackets);i++)
			{
				// Delayed packets go out only when a later packet passes through here, in queue
				// order, so they can arrive reordered. With no further traffic they stay queued.
				RemoteRenderDelayedPacket delayedPacket = ArrayListExtensions.getItem(_delayedPackets).get(i);
				if (delayedPacket.isReady(currentTime))
				{
					ArrayListExtensions.removeAt(_delayedPackets, i);
					// Stepping back keeps the item that shifted into slot i from being skipped.
					i--;
					getLink().sendRTP(getStream(), delayedPacket.getFormat(), delayedPacket.getPacket());
				}
			}
		}
	}
	
}
