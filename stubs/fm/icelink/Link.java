// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Random;

import fm.Delegate;
import fm.Dynamic;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * A link to one peer. Each media description has a UDP socket on the loopback address that
 * carries its RTP and RTCP (rtcp-mux); there is no ICE, DTLS or SRTP. The link resends packets
 * that a received generic NACK names, and sends a sender or receiver report about once a second
 * for each media description.
 */
public class Link extends Dynamic
{
	private static final Random __random = new Random();
	// The recent packets kept per media description for NACKed resends.
	private static final int SentPacketsLength = 1024;
	// Seconds between 1900 (NTP) and 1970.
	private static final long NtpEpochOffset = 2208988800L;

	private Conference _conference;
	private Stream[] _streams;
	private String _peerId;
	private Object _peerState;
	private volatile Media[] _media = new Media[0];
	private volatile double[] _roundTripTime = new double[0];
	private volatile InetAddress _remoteAddress;
	private volatile boolean _isUp;
	private volatile boolean _isDown;
	private Thread _reportThread;
	private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
	private SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;
	private SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;

	Link(Conference conference, Stream[] streams, String peerId, Object peerState)
	{
		_conference = conference;
		_streams = streams;
		_peerId = peerId;
		_peerState = peerState;
	}

	/**
	 * Gets the ID of the peer.
	 */
	public String getPeerId()
	{
		return _peerId;
	}

	/**
	 * Gets the state of the peer given to link or receiveOfferAnswer.
	 */
	public Object getPeerState()
	{
		return _peerState;
	}

	/**
	 * Gets the round trip time in seconds for each media description, measured from the peer's
	 * reports (0 until measured).
	 */
	public double[] getRoundTripTime()
	{
		return _roundTripTime;
	}

	/**
	 * Sends an RTP packet of a stream. The packet takes the format's payload type and the
	 * stream's SSRC on this link. Until the link is up, packets are held (up to the stream's
	 * getMaxQueuedPackets, dropping the oldest).
	 */
	public void sendRTP(Stream stream, StreamFormat format, RTPPacket packet)
		throws Exception
	{
		Media media = getMedia(stream);
		packet.setPayloadType((byte)format.getPayloadType());
		packet.setSSRC(media._ssrc);
		synchronized (media._lock)
		{
			if (!media._isUp)
			{
				if (_isDown)
				{
					return;
				}
				media._queue.add(new QueuedPacket(packet, format.getClockRate()));
				while (media._queue.size() > media._stream.getMaxQueuedPackets())
				{
					media._queue.remove(0);
				}
				return;
			}
			transmitRTP(media, packet, format.getClockRate());
		}
	}

	/**
	 * Sends an RTCP packet of a stream. A PLI or generic NACK takes the stream's SSRC on this
	 * link as sender and the peer's as media source. Nothing is sent before the link is up.
	 */
	public void sendRTCP(Stream stream, RTCPPacket packet)
		throws Exception
	{
		Media media = getMedia(stream);
		if (packet instanceof RTCPFeedbackPacket)
		{
			((RTCPFeedbackPacket)packet).setSenderSSRC(media._ssrc);
			((RTCPFeedbackPacket)packet).setMediaSSRC(media._remoteSSRC);
		}
		synchronized (media._lock)
		{
			if (media._isUp)
			{
				send(media, packet.getBytes());
			}
		}
	}

	/**
	 * Adds a handler raised for each RTP packet received.
	 */
	@SuppressWarnings("unchecked")
	public void addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onReceiveRTP = (SingleAction<LinkReceiveRTPArgs>)Delegate.combine(_onReceiveRTP, value);
	}
	/**
	 * Removes a handler raised for each RTP packet received.
	 */
	@SuppressWarnings("unchecked")
	public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onReceiveRTP = (SingleAction<LinkReceiveRTPArgs>)Delegate.remove(_onReceiveRTP, value);
	}

	/**
	 * Adds a handler raised for each (compound) RTCP packet received.
	 */
	@SuppressWarnings("unchecked")
	public void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>)Delegate.combine(_onReceiveRTCP, value);
	}
	/**
	 * Removes a handler raised for each (compound) RTCP packet received.
	 */
	@SuppressWarnings("unchecked")
	public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>)Delegate.remove(_onReceiveRTCP, value);
	}

	/**
	 * Adds a handler raised with each outgoing offer or answer before it is handed on; it may
	 * rewrite the SDP.
	 */
	@SuppressWarnings("unchecked")
	public void addOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
	{
		_onOfferAnswer = (SingleAction<LinkOfferAnswerArgs>)Delegate.combine(_onOfferAnswer, value);
	}
	/**
	 * Removes a handler raised with each outgoing offer or answer.
	 */
	@SuppressWarnings("unchecked")
	public void removeOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
	{
		_onOfferAnswer = (SingleAction<LinkOfferAnswerArgs>)Delegate.remove(_onOfferAnswer, value);
	}

	/**
	 * Tells each local stream that the link is made.
	 */
	void init()
	{
		for (int i = 0; i < _streams.length; i++)
		{
			StreamLinkInitArgs args = new StreamLinkInitArgs();
			args.setLink(this);
			args.setStreamIndex(getStreamIndex(i));
			args.setPeerId(_peerId);
			args.setPeerState(_peerState);
			_streams[i].raiseLinkInit(args);
		}
	}

	/**
	 * Opens a socket for each local stream and describes them in an offer.
	 */
	OfferAnswer createOffer()
		throws Exception
	{
		SDPMessage message = createMessage();
		Media[] media = new Media[_streams.length];
		for (int i = 0; i < _streams.length; i++)
		{
			media[i] = new Media(i, _streams[i], getStreamIndex(i));
			message.addMediaDescription(createMediaDescription(getMediaType(_streams[i]), media[i]._socket.getLocalPort(), getOfferFormats(_streams[i].getFormats())));
		}
		_roundTripTime = new double[media.length];
		_media = media;
		return createOfferAnswer(true, message);
	}

	/**
	 * Reads the peer's offer, opens a socket for each of its media descriptions that a local
	 * stream of the same type (in order) can take, and describes them in the answer. The answer
	 * keeps the offer's payload types, in the offer's order, for the formats both sides have; a
	 * media description without any gets port 0.
	 */
	OfferAnswer createAnswer(String offerSdp)
		throws Exception
	{
		SDPMessage offer = SDPMessage.parse(offerSdp);
		_remoteAddress = InetAddress.getByName(offer.getConnectionAddress());
		SDPMessage message = createMessage();
		SDPMediaDescription[] descriptions = offer.getMediaDescriptions();
		Media[] media = new Media[descriptions.length];
		boolean[] taken = new boolean[_streams.length];
		for (int i = 0; i < descriptions.length; i++)
		{
			SDPMediaDescription description = descriptions[i];
			int streamIndex = -1;
			for (int j = 0; j < _streams.length && streamIndex == -1; j++)
			{
				if (!taken[j] && getMediaType(_streams[j]).equalsIgnoreCase(description.getMediaType()))
				{
					taken[j] = true;
					streamIndex = j;
				}
			}
			StreamFormat[] formats = new StreamFormat[0];
			if (streamIndex != -1 && description.getPort() != 0)
			{
				formats = getAgreedFormats(description, _streams[streamIndex].getFormats());
			}
			if (formats.length == 0)
			{
				media[i] = new Media(i);
				message.addMediaDescription(new SDPMediaDescription(description.getMediaType(), 0, "RTP/AVP", description.getFormats()));
			}
			else
			{
				Stream stream = _streams[streamIndex];
				media[i] = new Media(i, stream, getStreamIndex(streamIndex));
				media[i]._remotePort = description.getPort();
				media[i]._negotiatedStream = new Stream(stream.getType(), stream.getProtocol(), formats);
				message.addMediaDescription(createMediaDescription(description.getMediaType(), media[i]._socket.getLocalPort(), formats));
			}
		}
		_roundTripTime = new double[media.length];
		_media = media;
		return createOfferAnswer(false, message);
	}

	/**
	 * Reads the peer's answer to this link's offer. A media description that the answer rejects
	 * (port 0, or no format both sides have) has its socket closed.
	 */
	void receiveAnswer(String answerSdp)
		throws Exception
	{
		SDPMessage answer = SDPMessage.parse(answerSdp);
		_remoteAddress = InetAddress.getByName(answer.getConnectionAddress());
		SDPMediaDescription[] descriptions = answer.getMediaDescriptions();
		for (Media media : _media)
		{
			StreamFormat[] formats = new StreamFormat[0];
			if (media._index < descriptions.length && descriptions[media._index].getPort() != 0)
			{
				formats = getAgreedFormats(descriptions[media._index], media._stream.getFormats());
			}
			if (formats.length == 0)
			{
				media.close();
				media._stream = null;
			}
			else
			{
				media._remotePort = descriptions[media._index].getPort();
				media._negotiatedStream = new Stream(media._stream.getType(), media._stream.getProtocol(), formats);
			}
		}
	}

	/**
	 * Passes an outgoing offer or answer through the offer-answer handlers.
	 */
	void raiseOfferAnswer(OfferAnswer offerAnswer)
	{
		SingleAction<LinkOfferAnswerArgs> onOfferAnswer = _onOfferAnswer;
		if (onOfferAnswer != null)
		{
			LinkOfferAnswerArgs args = new LinkOfferAnswerArgs();
			args.setOfferAnswer(offerAnswer);
			try
			{
				onOfferAnswer.invoke(args);
			}
			catch (Exception ex)
			{
				Log.error("Unhandled exception in link offer-answer handler.", ex);
			}
		}
	}

	/**
	 * Brings the link up once both sides' descriptions are known: sends the packets held so far,
	 * tells each local stream with its negotiated stream, and starts the reports.
	 */
	void up()
	{
		for (Media media : _media)
		{
			synchronized (media._lock)
			{
				media._isUp = true;
				for (QueuedPacket queued : media._queue)
				{
					try
					{
						transmitRTP(media, queued._packet, queued._clockRate);
					}
					catch (Exception ex)
					{
						Log.error("Could not send queued RTP packet.", ex);
					}
				}
				media._queue.clear();
			}
		}
		_isUp = true;
		for (int i = 0; i < _streams.length; i++)
		{
			StreamLinkUpArgs args = new StreamLinkUpArgs();
			args.setLink(this);
			args.setStreamIndex(getStreamIndex(i));
			args.setConference(_conference);
			for (Media media : _media)
			{
				if (media._stream == _streams[i])
				{
					args.setNegotiatedStream(media._negotiatedStream);
				}
			}
			_streams[i].raiseLinkUp(args);
		}
		final Link link = this;
		_reportThread = new Thread(new Runnable()
		{
			public void run()
			{
				link.runReports();
			}
		}, "link reports " + _peerId);
		_reportThread.setDaemon(true);
		_reportThread.start();
	}

	/**
	 * Takes the link down: tells each local stream, closes the sockets and stops the reports.
	 */
	void down()
	{
		_isDown = true;
		for (Media media : _media)
		{
			synchronized (media._lock)
			{
				media._isUp = false;
				media._queue.clear();
			}
		}
		for (int i = 0; i < _streams.length; i++)
		{
			StreamLinkDownArgs args = new StreamLinkDownArgs();
			args.setLink(this);
			args.setStreamIndex(getStreamIndex(i));
			_streams[i].raiseLinkDown(args);
		}
		for (Media media : _media)
		{
			media.close();
		}
		if (_reportThread != null)
		{
			_reportThread.interrupt();
		}
	}

	/**
	 * Gets the index of a local stream among the conference's streams of the same type.
	 */
	private int getStreamIndex(int index)
	{
		int streamIndex = 0;
		for (int i = 0; i < index; i++)
		{
			if (_streams[i].getType() == _streams[index].getType())
			{
				streamIndex++;
			}
		}
		return streamIndex;
	}

	private Media getMedia(Stream stream)
		throws Exception
	{
		for (Media media : _media)
		{
			if (media._stream != null && (media._stream == stream || media._negotiatedStream == stream))
			{
				return media;
			}
		}
		throw new Exception(StringExtensions.format("The stream is not carried by the link to peer {0}.", _peerId));
	}

	private static String getMediaType(Stream stream)
	{
		return stream.getType().toString().toLowerCase();
	}

	private static SDPMessage createMessage()
	{
		SDPMessage message = new SDPMessage();
		message.setConnectionAddress(InetAddress.getLoopbackAddress().getHostAddress());
		return message;
	}

	private static SDPMediaDescription createMediaDescription(String mediaType, int port, StreamFormat[] formats)
	{
		String[] payloadTypes = new String[formats.length];
		for (int i = 0; i < formats.length; i++)
		{
			payloadTypes[i] = Integer.toString(formats[i].getPayloadType());
		}
		SDPMediaDescription description = new SDPMediaDescription(mediaType, port, "RTP/AVP", payloadTypes);
		for (StreamFormat format : formats)
		{
			description.addMediaAttribute(new SDPRtpMapAttribute(format.getPayloadType(), format.getEncodingName(), format.getClockRate(), format.getEncodingParameters()));
		}
		description.addMediaAttribute(new SDPAttribute("rtcp-mux", null));
		return description;
	}

	private static OfferAnswer createOfferAnswer(boolean isOffer, SDPMessage message)
	{
		OfferAnswer offerAnswer = new OfferAnswer();
		offerAnswer.setIsOffer(isOffer);
		offerAnswer.setSdpMessage(message.toString());
		return offerAnswer;
	}

	/**
	 * Gives the formats their payload types for an offer: a static payload type (below 96) is
	 * kept, except 72 to 76, which RTCP packet types would collide with under rtcp-mux; the
	 * others take free ones from 96 up.
	 */
	private static StreamFormat[] getOfferFormats(StreamFormat[] formats)
		throws Exception
	{
		boolean[] used = new boolean[128];
		int[] payloadTypes = new int[formats.length];
		for (int i = 0; i < formats.length; i++)
		{
			int payloadType = formats[i].getPayloadType();
			payloadTypes[i] = -1;
			if (payloadType >= 0 && payloadType < 96 && (payloadType < 72 || payloadType > 76) && !used[payloadType])
			{
				used[payloadType] = true;
				payloadTypes[i] = payloadType;
			}
		}
		StreamFormat[] offerFormats = new StreamFormat[formats.length];
		int next = 96;
		for (int i = 0; i < formats.length; i++)
		{
			if (payloadTypes[i] == -1)
			{
				while (next < 128 && used[next])
				{
					next++;
				}
				if (next == 128)
				{
					throw new Exception("Too many formats for the dynamic payload types.");
				}
				used[next] = true;
				payloadTypes[i] = next;
			}
			offerFormats[i] = new StreamFormat(payloadTypes[i], formats[i].getEncodingName(), formats[i].getClockRate(), formats[i].getEncodingParameters());
		}
		return offerFormats;
	}

	/**
	 * Gets the formats of a media description (from its rtpmap lines, in the order of its m=
	 * line) that a local format matches, with the description's payload types.
	 */
	private static StreamFormat[] getAgreedFormats(SDPMediaDescription description, StreamFormat[] localFormats)
	{
		ArrayList<StreamFormat> agreed = new ArrayList<StreamFormat>();
		for (String payloadType : description.getFormats())
		{
			for (SDPAttribute attribute : description.getMediaAttributes())
			{
				if (attribute instanceof SDPRtpMapAttribute && Integer.toString(((SDPRtpMapAttribute)attribute).getPayloadType()).equals(payloadType))
				{
					SDPRtpMapAttribute rtpMap = (SDPRtpMapAttribute)attribute;
					StreamFormat remoteFormat = new StreamFormat(rtpMap.getPayloadType(), rtpMap.getEncodingName(), rtpMap.getClockRate(), rtpMap.getEncodingParameters());
					for (StreamFormat localFormat : localFormats)
					{
						if (localFormat.isEquivalent(remoteFormat))
						{
							agreed.add(new StreamFormat(remoteFormat.getPayloadType(), localFormat.getEncodingName(), localFormat.getClockRate(), localFormat.getEncodingParameters()));
							break;
						}
					}
					break;
				}
			}
		}
		return agreed.toArray(new StreamFormat[agreed.size()]);
	}

	/**
	 * Sends an RTP packet, keeps it for NACKed resends and counts it for sender reports. Called
	 * under the media lock once the media is up.
	 */
	private void transmitRTP(Media media, RTPPacket packet, int clockRate)
		throws Exception
	{
		if (media._socket == null)
		{
			return;
		}
		byte[] data = packet.getBytes();
		media._sentPackets[packet.getSequenceNumber() & (SentPacketsLength - 1)] = data;
		media._packetCount++;
		media._octetCount += packet.getPayload().length;
		media._lastRtpTimestamp = packet.getTimestamp();
		media._lastRtpNanos = System.nanoTime();
		media._lastRtpClockRate = clockRate;
		send(media, data);
	}

	private void send(Media media, byte[] data)
		throws IOException
	{
		DatagramSocket socket = media._socket;
		if (socket != null)
		{
			socket.send(new DatagramPacket(data, data.length, _remoteAddress, media._remotePort));
		}
	}

	/**
	 * Receives datagrams on a media description's socket until it is closed. RTCP is told apart
	 * from RTP by its packet type (200 to 206) in the second byte.
	 */
	private void runReceive(Media media)
	{
		byte[] buffer = new byte[65536];
		while (!media._closed)
		{
			DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
			try
			{
				media._socket.receive(datagram);
			}
			catch (IOException ex)
			{
				if (!media._closed)
				{
					Log.error("Could not receive on link socket.", ex);
				}
				return;
			}
			if (!_isUp || _isDown || datagram.getLength() < 2)
			{
				continue;
			}
			try
			{
				int packetType = buffer[1] & 0xFF;
				if (packetType >= 200 && packetType <= 206)
				{
					receiveRTCP(media, buffer, datagram.getLength());
				}
				else
				{
					receiveRTP(media, buffer, datagram.getLength());
				}
			}
			catch (Exception ex)
			{
				Log.error("Could not process a packet received on the link.", ex);
			}
		}
	}

	private void receiveRTP(Media media, byte[] data, int length)
	{
		RTPPacket packet = RTPPacket.parseBytes(data, length);
		if (packet == null)
		{
			return;
		}
		synchronized (media._lock)
		{
			media.updateReceiveStatistics(packet);
		}
		SingleAction<LinkReceiveRTPArgs> onReceiveRTP = _onReceiveRTP;
		if (onReceiveRTP != null)
		{
			LinkReceiveRTPArgs args = new LinkReceiveRTPArgs();
			args.setLink(this);
			args.setStream(media._stream);
			args.setStreamIndex(media._streamIndex);
			args.setMediaIndex(media._index);
			args.setPacket(packet);
			try
			{
				onReceiveRTP.invoke(args);
			}
			catch (Exception ex)
			{
				Log.error("Unhandled exception in link receive RTP handler.", ex);
			}
		}
	}

	/**
	 * Takes the peer's sender reports (for LSR and DLSR) and its report blocks about this side
	 * (for the round trip time), resends the packets that generic NACKs name, and raises the
	 * receive RTCP event with all packets.
	 */
	private void receiveRTCP(Media media, byte[] data, int length)
		throws Exception
	{
		RTCPPacket[] packets = RTCPPacket.parseBytes(data, length);
		for (RTCPPacket packet : packets)
		{
			if (packet instanceof RTCPReportPacket)
			{
				RTCPReportPacket report = (RTCPReportPacket)packet;
				if (report.getIsSenderReport())
				{
					synchronized (media._lock)
					{
						media._lastSenderReport = (report.getNtpTimestamp() >>> 16) & 0xFFFFFFFFL;
						media._lastSenderReportNanos = System.nanoTime();
						media._hasSenderReport = true;
					}
				}
				for (RTCPReportBlock block : report.getReportBlocks())
				{
					if (block.getSSRC() == media._ssrc && block.getLastSenderReportTimestamp() != 0)
					{
						// RFC 3550, 6.4.1: arrival - LSR - DLSR, in 1/65536 s.
						long now = (getNtpTimestamp() >>> 16) & 0xFFFFFFFFL;
						long roundTrip = (now - block.getLastSenderReportTimestamp() - block.getDelaySinceLastSenderReport()) & 0xFFFFFFFFL;
						if (roundTrip < 0x80000000L)
						{
							_roundTripTime[media._index] = roundTrip / 65536.0;
						}
					}
				}
			}
			else if (packet instanceof RTCPGenericNackPacket)
			{
				for (RTCPFbGenericNack nack : ((RTCPGenericNackPacket)packet).getGenericNACKs())
				{
					resend(media, nack.getPacketId());
					for (int i = 1; i <= 16; i++)
					{
						if (nack.getLostPacketIdPlus(i))
						{
							resend(media, (nack.getPacketId() + i) & 0xFFFF);
						}
					}
				}
			}
		}
		SingleAction<LinkReceiveRTCPArgs> onReceiveRTCP = _onReceiveRTCP;
		if (onReceiveRTCP != null)
		{
			LinkReceiveRTCPArgs args = new LinkReceiveRTCPArgs();
			args.setStream(media._stream);
			args.setPackets(packets);
			try
			{
				onReceiveRTCP.invoke(args);
			}
			catch (Exception ex)
			{
				Log.error("Unhandled exception in link receive RTCP handler.", ex);
			}
		}
	}

	/**
	 * Resends a packet still kept with the given sequence number.
	 */
	private void resend(Media media, int sequenceNumber)
		throws IOException
	{
		synchronized (media._lock)
		{
			byte[] data = media._sentPackets[sequenceNumber & (SentPacketsLength - 1)];
			if (data != null && RTCPPacket.readUInt16(data, 2) == sequenceNumber)
			{
				send(media, data);
			}
		}
	}

	/**
	 * Sends a report for each media description about once a second until the link goes down.
	 */
	private void runReports()
	{
		while (!_isDown)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
				return;
			}
			for (Media media : _media)
			{
				try
				{
					synchronized (media._lock)
					{
						if (media._isUp && !_isDown)
						{
							send(media, media.createReport().getBytes());
						}
					}
				}
				catch (Exception ex)
				{
					if (!_isDown)
					{
						Log.error("Could not send RTCP report.", ex);
					}
				}
			}
		}
	}

	/**
	 * Gets the wall clock as a 64-bit NTP timestamp.
	 */
	private static long getNtpTimestamp()
	{
		Instant now = Instant.now();
		long seconds = now.getEpochSecond() + NtpEpochOffset;
		long fraction = ((long)now.getNano() << 32) / 1000000000L;
		return (seconds << 32) | fraction;
	}

	private static class QueuedPacket
	{
		private RTPPacket _packet;
		private int _clockRate;

		QueuedPacket(RTPPacket packet, int clockRate)
		{
			_packet = packet;
			_clockRate = clockRate;
		}
	}

	/**
	 * One media description of the link: its socket, the local stream it carries, what has been
	 * sent and what has been received. Fields other than the socket and stream are guarded by
	 * _lock.
	 */
	private class Media
	{
		private int _index;
		private volatile Stream _stream;
		private int _streamIndex;
		private Stream _negotiatedStream;
		private volatile DatagramSocket _socket;
		private volatile boolean _closed;
		private int _remotePort;
		private long _ssrc = __random.nextInt() & 0xFFFFFFFFL;
		private volatile long _remoteSSRC;
		private Object _lock = new Object();
		private boolean _isUp;
		private ArrayList<QueuedPacket> _queue = new ArrayList<QueuedPacket>();
		private byte[][] _sentPackets = new byte[SentPacketsLength][];

		// Sender statistics.
		private long _packetCount;
		private long _octetCount;
		private long _reportedPacketCount;
		private long _lastRtpTimestamp;
		private long _lastRtpNanos;
		private int _lastRtpClockRate;

		// Receiver statistics (RFC 3550, A.1 and A.3).
		private boolean _receiving;
		private int _baseSequenceNumber;
		private int _maxSequenceNumber;
		private long _cycles;
		private long _received;
		private long _expectedPrior;
		private long _receivedPrior;
		private double _jitter;
		private long _lastTransit;
		private boolean _hasTransit;
		private long _lastSenderReport;
		private long _lastSenderReportNanos;
		private boolean _hasSenderReport;

		/**
		 * Creates a media description that no local stream takes: no socket.
		 */
		Media(int index)
		{
			_index = index;
			_closed = true;
		}

		/**
		 * Creates a media description for a local stream and opens its socket.
		 */
		Media(int index, Stream stream, int streamIndex)
			throws IOException
		{
			_index = index;
			_stream = stream;
			_streamIndex = streamIndex;
			_socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			final Media media = this;
			Thread thread = new Thread(new Runnable()
			{
				public void run()
				{
					runReceive(media);
				}
			}, "link receive " + _peerId + " " + index);
			thread.setDaemon(true);
			thread.start();
		}

		void close()
		{
			_closed = true;
			DatagramSocket socket = _socket;
			_socket = null;
			if (socket != null)
			{
				socket.close();
			}
		}

		void updateReceiveStatistics(RTPPacket packet)
		{
			int sequenceNumber = packet.getSequenceNumber();
			if (!_receiving)
			{
				_receiving = true;
				_remoteSSRC = packet.getSSRC();
				_baseSequenceNumber = sequenceNumber;
				_maxSequenceNumber = sequenceNumber;
			}
			else if (RTPPacket.getSequenceNumberDelta(sequenceNumber, _maxSequenceNumber) > 0)
			{
				if (sequenceNumber < _maxSequenceNumber)
				{
					_cycles += 65536;
				}
				_maxSequenceNumber = sequenceNumber;
			}
			_received++;

			// Interarrival jitter (RFC 3550, A.8) in timestamp units of the packet's format.
			int clockRate = 0;
			if (_negotiatedStream != null)
			{
				for (StreamFormat format : _negotiatedStream.getFormats())
				{
					if (format.getPayloadType() == packet.getPayloadType())
					{
						clockRate = format.getClockRate();
					}
				}
			}
			if (clockRate > 0)
			{
				long arrival = (long)(System.nanoTime() / 1000000000.0 * clockRate);
				long transit = arrival - packet.getTimestamp();
				if (_hasTransit)
				{
					int d = (int)(transit - _lastTransit);
					_jitter += (Math.abs(d) - _jitter) / 16.0;
				}
				_lastTransit = transit;
				_hasTransit = true;
			}
		}

		/**
		 * Creates the report: a sender report if RTP was sent since the last one, else a receiver
		 * report, with a report block on the peer's packets once any came.
		 */
		RTCPReportPacket createReport()
		{
			RTCPReportPacket report = new RTCPReportPacket();
			report.setSSRC(_ssrc);
			if (_packetCount != _reportedPacketCount)
			{
				_reportedPacketCount = _packetCount;
				report.setIsSenderReport(true);
				report.setNtpTimestamp(getNtpTimestamp());
				long elapsed = (long)((System.nanoTime() - _lastRtpNanos) / 1000000000.0 * _lastRtpClockRate);
				report.setRtpTimestamp((_lastRtpTimestamp + elapsed) & 0xFFFFFFFFL);
				report.setPacketCount(_packetCount);
				report.setOctetCount(_octetCount);
			}
			if (_receiving)
			{
				long extendedMax = _cycles + _maxSequenceNumber;
				long expected = extendedMax - _baseSequenceNumber + 1;
				long expectedInterval = expected - _expectedPrior;
				long lostInterval = expectedInterval - (_received - _receivedPrior);
				_expectedPrior = expected;
				_receivedPrior = _received;

				RTCPReportBlock block = new RTCPReportBlock();
				block.setSSRC(_remoteSSRC);
				block.setPercentLost(expectedInterval == 0 || lostInterval <= 0 ? 0 : (double)lostInterval / expectedInterval);
				block.setCumulativeLost((int)(expected - _received));
				block.setHighestSequenceNumber(extendedMax);
				block.setJitter((long)_jitter);
				if (_hasSenderReport)
				{
					block.setLastSenderReportTimestamp(_lastSenderReport);
					block.setDelaySinceLastSenderReport((System.nanoTime() - _lastSenderReportNanos) * 65536L / 1000000000L);
				}
				report.setReportBlocks(new RTCPReportBlock[] { block });
			}
			return report;
		}
	}
}
