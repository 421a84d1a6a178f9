/*
 * Receives one video stream's RTP and RTCP from a link and turns its packets into frames raised to
 * the base capture provider. Each RTP packet that is neither dropped nor filtered out runs a fixed
 * chain: optional simulated delay, a NACK buffer that orders packets and requests missing ones,
 * RED/FEC handling, a jitter buffer, then depacketizing and decoding by the codec whose payload
 * type matches. Packets handed back by the FEC receiver rejoin the chain at the jitter buffer
 * through its callback. A shared key-frame flag and PLI timestamp tie decoding to loss detection:
 * a sequence gap or a decoder request sends a throttled PLI and, while the pending-key-frame
 * option is on, holds decoding until a key frame arrives. start attaches the handlers to the link
 * and stop detaches them.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.ByteExtensions;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.LongExtensions;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteVideoCaptureProvider extends VideoCaptureProvider {

    /**
     * Ticks of the last PLI sent; -1 means none since construction or since the last key frame,
     * which lets the next PLI go out at once.
     */
    private long _lastPLITimestamp = -1;

    /**
     * Holds packets in sequence order and builds generic NACKs for gaps; its retransmission
     * timeout is reset from every incoming packet's round-trip time.
     */
    private RemoteCaptureNackBuffer _nackBuffer;
    /**
     * Round-trip time seen with the previous packet, used to measure how much it changes from
     * packet to packet.
     */
    private double _lastRoundTripTime = -1;

    private RemoteVideoRenderProvider _renderProvider;

    private void setRenderProvider(RemoteVideoRenderProvider value) {
        _renderProvider = value;
    }

    public RemoteVideoRenderProvider getRenderProvider() {
        return _renderProvider;
    }

    private Link _link;

    private void setLink(Link value) {
        _link = value;
    }

    public Link getLink() {
        return _link;
    }

    private Stream _negotiatedStream;

    private void setNegotiatedStream(Stream value) {
        _negotiatedStream = value;
    }

    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }

    private VideoStream _stream;

    private void setStream(VideoStream value) {
        _stream = value;
    }

    public VideoStream getStream() {
        return _stream;
    }

    private int _streamIndex;

    private void setStreamIndex(int value) {
        _streamIndex = value;
    }

    public int getStreamIndex() {
        return _streamIndex;
    }

    private int _nackBufferLength;

    public void setNackBufferLength(int value) {
        _nackBufferLength = value;
    }

    public int getNackBufferLength() {
        return _nackBufferLength;
    }

    private boolean _disableJitterBuffer;

    public void setDisableJitterBuffer(boolean value) {
        _disableJitterBuffer = value;
    }

    public boolean getDisableJitterBuffer() {
        return _disableJitterBuffer;
    }

    private boolean _disableNackBuffer;

    public void setDisableNackBuffer(boolean value) {
        _disableNackBuffer = value;
    }

    public boolean getDisableNackBuffer() {
        return _disableNackBuffer;
    }

    private boolean _bypassDecode;

    public void setBypassDecode(boolean value) {
        _bypassDecode = value;
    }

    public boolean getBypassDecode() {
        return _bypassDecode;
    }

    private boolean _disablePLI;

    public void setDisablePLI(boolean value) {
        _disablePLI = value;
    }

    public boolean getDisablePLI() {
        return _disablePLI;
    }

    /**
     * Percentage of incoming RTP packets the base class's simulation drops; 0 skips the check
     * entirely.
     */
    private int __dropPacketProbability = 0;

    public void setDropPacketProbability(int value) {
        // Clamped to 0..100, so 150 stores 100 and -5 stores 0.
        __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    public int getDropPacketProbability() {
        return __dropPacketProbability;
    }

    private int __delayPacketProbability = 0;

    public void setDelayPacketProbability(int value) {
        __delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    public int getDelayPacketProbability() {
        return __delayPacketProbability;
    }

    private int __delayPacketMaximum = 0;

    public void setDelayPacketMaximum(int value) {
        // Negative values become 0; the value is the upper bound handed to the base class's
        // getPacketDelay.
        __delayPacketMaximum = MathAssistant.max(value, 0);
    }

    public int getDelayPacketMaximum() {
        return __delayPacketMaximum;
    }

    /**
     * With the default of true, decoding waits from construction until the first key frame.
     */
    private boolean __delayDecodeOnPendingKeyFrame = true;

    public void setDelayDecodeOnPendingKeyFrame(boolean value) {
        __delayDecodeOnPendingKeyFrame = value;
    }

    public boolean getDelayDecodeOnPendingKeyFrame() {
        return __delayDecodeOnPendingKeyFrame;
    }

    /**
     * Volatile so a write made on one thread is seen by the thread that reads it in
     * getDelayDecode.
     */
    private volatile boolean _keyFrameReceived = false;

    /**
     * True while waiting: with the option on, from construction until a key frame and again after
     * every sendPLI call.
     */
    private boolean getDelayDecode() {
        return getDelayDecodeOnPendingKeyFrame() && !_keyFrameReceived;
    }

    /**
     * Codecs keyed by payload type as a string; receivePacket builds its key with
     * ByteExtensions.toString, so both conversions must yield the same text.
     */
    private HashMap<String, VideoCodec> _codecHash = new HashMap<String, VideoCodec>();
    private RemoteCaptureJitterBuffer _jitterBuffer;
    /**
     * Packets held back by the delay simulation with their due time; only onLinkReceiveRTP adds
     * and removes entries.
     */
    private ArrayList<RemoteCaptureDelayedReceiveArgs> _delayedReceives = new ArrayList<RemoteCaptureDelayedReceiveArgs>();
    private FecReceiver _fecReceiver;
    /**
     * Found in the constructor; processFec sends packets of this type to the FEC receiver and
     * tells it the FEC payload type.
     */
    private int _redPayloadType;
    private int _fecPayloadType;
    private VideoCodec[] _codecs;

    private void setCodecs(VideoCodec[] value) {
        _codecs = value;
    }

    public VideoCodec[] getCodecs() {
        return _codecs;
    }

    public RemoteVideoCaptureProvider(Link link, Stream negotiatedStream, VideoStream stream, int streamIndex, VideoCodec[] codecs, RemoteVideoRenderProvider renderProvider, int jitterBufferLength, int jitterBufferMaxLength, int nackBufferLength) throws Exception {
        setLink(link);
        setNegotiatedStream(negotiatedStream);
        setStream(stream);
        setStreamIndex(streamIndex);
        setCodecs(codecs);
        setRenderProvider(renderProvider);
        setNackBufferLength(nackBufferLength);

        // Build codec hash for faster lookup.
        for (VideoCodec codec : codecs) {
            // If two codecs share a payload type, the later one replaces the earlier in the
            // lookup.
            HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);

            // Remember payload types.
            if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getRedEncodingName()))) {
                _redPayloadType = codec.getPayloadType();
            }
            if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getUlpFecEncodingName()))) {
                _fecPayloadType = codec.getPayloadType();
            }
        }

        // Capacity is twice the NACK buffer length, the gap at which processNackBuffer stops
        // waiting and jumps ahead.
        _nackBuffer = new RemoteCaptureNackBuffer("video", getNackBufferLength() * 2);
        _jitterBuffer = new RemoteCaptureJitterBuffer("video", 90000, jitterBufferLength, jitterBufferMaxLength);
        // The callbacks log exceptions and go no further because they run on the link's or FEC
        // receiver's thread and nothing there could handle them.
        final RemoteVideoCaptureProvider provider = this;
        _fecReceiver = new FecReceiver(new DoubleAction<FecRawPacket, Boolean>() {
            @Override
            public void invoke(FecRawPacket raw, Boolean recovered) {
                try {
                    // Packets the FEC receiver hands back go to the jitter buffer through
                    // fecReceiverCallback, skipping the NACK buffer.
                    provider.fecReceiverCallback(raw, recovered);
                } catch (Exception ex) {
                    // Not much we can do in an async callback.
                    Log.error("Could not process FEC packet for video stream.", ex);
                }
            }
        });

        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
            @Override
            public void invoke(LinkReceiveRTPArgs e) {
                try {
                    provider.onLinkReceiveRTP(e);
                } catch (Exception ex) {
                    // Not much we can do in an async callback.
                    Log.error("Could not process RTP packet for video stream.", ex);
                }
            }
        };

        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
            @Override
            public void invoke(LinkReceiveRTCPArgs e) {
                try {
                    provider.onLinkReceiveRTCP(e);
                } catch (Exception ex) {
                    // Not much we can do in an async callback.
                }
            }
        };
    }

    /**
     * Handler objects live in fields so start and stop remove exactly the instances that were
     * added.
     */
    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;

    public void initialize(VideoCaptureInitializeArgs args) {
        // Nothing to initialize for remote capture.
    }

    public void destroy() {
        // Each codec is destroyed on its own; a failure is logged and the loop goes on to the
        // rest.
        for (VideoCodec codec : getCodecs()) {
            Log.infoFormat("Destroying video decoder: {0}", new String[]{codec.getKey()});
            try {
                codec.destroyInternal();
            } catch (Exception ex) {
                Log.error(StringExtensions.format("Could not destroy video decoder: {0}", codec.getKey()), ex);
            }
        }
    }

    public String getLabel() {
        ArrayList<String> encodingNames = new ArrayList<String>();
        for (VideoCodec codec : getCodecs()) {
            encodingNames.add(codec.getEncodingName());
        }
        // With codecs named VP8 and H264 this gives "Remote Video Capture (VP8, H264)".
        return StringExtensions.format("Remote Video Capture ({0})", StringExtensions.join(", ", encodingNames.toArray(new String[0])));
    }

    public String[] getDeviceNames() {
        if (getLink() == null) {
            return new String[0];
        }
        // The peer's id serves as the single device name; with no link the list is empty.
        return new String[]{getLink().getPeerId()};
    }

    public Object getPreviewControl() {
        return null;
    }

    public int getFrontDeviceNumber() {
        return 0;
    }

    public int getRearDeviceNumber() {
        return 0;
    }

    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;

    private int _lastSequenceNumber = -1;

    /**
     * Returns how many numbers were skipped since the last packet: with last 100 and new 103 the
     * delta of 3 gives 2. The first packet and a repeat of the last number both return 0 and a
     * repeat leaves the state unchanged.
     */
    private int updateSequenceNumber(RTPPacket packet) {
        int packetsLost = 0;
        if (_lastSequenceNumber != packet.getSequenceNumber()) {
            if (_lastSequenceNumber > -1) {
                packetsLost = RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastSequenceNumber) - 1;
            }
            _lastSequenceNumber = packet.getSequenceNumber();
        }
        return packetsLost;
    }

    /**
     * Asks the sender for a new key frame with an RTCP PLI, at most one per 10000000 ticks, and in
     * every case marks a key frame as pending again.
     */
    void sendPLI(String reason) throws Exception {
        long utcNow = DateExtensions.getTicks(DateExtensions.getUtcNow());
        long lastPLITimestamp = _lastPLITimestamp;

        // Only send PLI at most once per second.
        if (lastPLITimestamp == -1 || (utcNow - lastPLITimestamp) > 10000000) {
            Log.infoFormat("Sending PLI for video stream. {0}", new String[]{reason});
            getLink().sendRTCP(getStream(), new RTCPPliPacket());
            _lastPLITimestamp = utcNow;
        }

        // Reset the flag so decoding waits for the next key frame.
        _keyFrameReceived = false;
    }

    /**
     * Any other encoding returns false, so while decoding is delayed its frames never clear the
     * pending flag.
     */
    private boolean isKeyFrame(String codecEncodingName, byte[] encodedFrame) {
        // Key frame detection is supported for VP8 and H.264. Every JPEG frame stands alone, so each
        // one counts as a key frame.
        return Global.equals(StringExtensions.toLower(codecEncodingName), StringExtensions.toLower(VideoStream.getJpegEncodingName())) || (Global.equals(StringExtensions.toLower(codecEncodingName), StringExtensions.toLower(VideoStream.getVp8EncodingName())) && Vp8Padep.isKeyFrame(encodedFrame)) || (Global.equals(StringExtensions.toLower(codecEncodingName), StringExtensions.toLower(VideoStream.getH264EncodingName())) && H264Padep.isKeyFrame(encodedFrame));
    }

    private void receiveKeyFrame() {
        _keyFrameReceived = true;
        // Clearing the timestamp lets the next loss send a PLI immediately instead of waiting out
        // the one-second throttle.
        _lastPLITimestamp = -1;
    }

    /**
     * Gets packets in jitter-buffer order. The sequence check runs before the codec lookup, so a
     * gap triggers a PLI even when the packet's payload type has no codec; such packets are then
     * ignored.
     */
    private void receivePacket(RTPPacket packet) throws Exception {
        if (updateSequenceNumber(packet) > 0 && !getDisablePLI()) {
            sendPLI("Packet sequence violated.");
        }

        // Decode RTP packet.
        VideoCodec codec = null;
        Holder<VideoCodec> codecHolder = new Holder<VideoCodec>(codec);
        boolean codecFound = HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(packet.getPayloadType()), codecHolder);
        codec = codecHolder.getValue();
        if (codecFound) {
            // Depacketize packet.
            byte[] encodedFrame = codec.depacketize(packet);

            // A null result means the codec has not assembled a whole frame yet, so nothing is
            // raised for this packet.
            if (encodedFrame != null) {
                // We've received a frame of data. Determine if it's a key frame and clear the flag.
                // If the key frame required flag is set, this depayloaded data isn't useful to us
                // so just leave it alone.
                if (getDelayDecode()) {
                    // Setting the flag here makes the check below pass, so the key frame that ends
                    // the wait is itself decoded.
                    if (isKeyFrame(codec.getEncodingName(), encodedFrame)) {
                        receiveKeyFrame();
                    } else {
                        // Non-key frames while waiting are not decoded and keep requesting a key
                        // frame, subject to the throttle.
                        sendPLI("Pending keyframe required.");
                    }
                }

                // Determine if we're going to decode.
                if (getBypassDecode()) {
                    // Raise fake decoded buffer.
                    VideoBuffer videoBuffer = new VideoBuffer(0, 0, new VideoPlane(encodedFrame));
                    videoBuffer.setPresentationTimestamp(packet.getTimestamp());
                    videoBuffer.setEncoded(true);
                    super.raiseFrame(videoBuffer);
                } else {
                    if (!getDelayDecode()) {
                        // Decode frame.
                        VideoBuffer videoBuffer = codec.decodeInternal(encodedFrame);
                        if (videoBuffer != null) {
                            videoBuffer.setPresentationTimestamp(packet.getTimestamp());

                            // Any earlier buffers the decoder returns are raised before the
                            // current one, each without a new timestamp here.
                            if (videoBuffer.getPreviousBuffers() != null) {
                                for (VideoBuffer previousBuffer : videoBuffer.getPreviousBuffers()) {
                                    super.raiseFrame(previousBuffer);
                                }
                            }
                            super.raiseFrame(videoBuffer);
                        }

                        // Have the codec notify us if it needs help.
                        if (codec.decoderNeedsKeyFrame()) {
                            sendPLI("Decoder needs keyframe.");
                        }
                    }
                }
            }
        }
    }

    private int _nextNackBufferSequenceNumber = -1;

    /**
     * Paces delivery through the NACK buffer: updates the retransmission timeout, skips ahead on
     * long gaps, stores the packet, drains every consecutive packet now available, and sends at
     * most one generic NACK per call. With the buffer disabled the packet goes straight to FEC
     * handling.
     */
    private void processNackBuffer(RTPPacket packet, double roundTripTime) throws Exception {
        if (getDisableNackBuffer()) {
            processFec(packet);
            return;
        }

        // The smoothed variation starts at half the first round-trip time; later packets blend in
        // the absolute change with weight 0.25.
        if (_smoothedVarianceEstimator == -1) {
            _smoothedVarianceEstimator = roundTripTime / 2;
        } else {
            _varianceEstimator = MathAssistant.abs(roundTripTime - _lastRoundTripTime);
            _smoothedVarianceEstimator = (1 - _smoothedVarianceEstimatorBetaValue) * _smoothedVarianceEstimator + _smoothedVarianceEstimatorBetaValue * _varianceEstimator;
        }
        _lastRoundTripTime = roundTripTime;
        // Timeout is round-trip time plus four times the smoothed variation, scaled by 1000.
        // Round-trip 0.1 first gives smoothed 0.05 and 300; then 0.14 gives change 0.04, smoothed
        // 0.75*0.05+0.25*0.04=0.0475 and 330.
        _nackBuffer.setRetransmissionTimeout((int) ((roundTripTime + (4 * _smoothedVarianceEstimator)) * 1000));

        // The first packet seeds the expected number, so no gap is seen before it.
        if (_nextNackBufferSequenceNumber == -1) {
            _nextNackBufferSequenceNumber = packet.getSequenceNumber();
        }
        // When the new packet runs more than the NACK buffer length ahead of the next expected
        // number, the buffer gives up waiting. It flushes whatever it holds in between and jumps
        // ahead, so a long gap cannot stall delivery. The gap is measured and the flushed numbers
        // stepped modulo 65536, so a lost packet just before the wrap is skipped too.
        if (RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _nextNackBufferSequenceNumber) > getNackBufferLength()) {
            // Next 65530 and packet 5 walks 65530..65535 then 0..4, stopping before 5.
            for (int i = _nextNackBufferSequenceNumber; i != packet.getSequenceNumber(); i = (i + 1) % 65536) {
                RTCPGenericNackPacket nackPacket = null;
                // The -1 timestamp and throwaway holder only collect packets already held; any
                // NACK built here is never sent.
                RTPPacket nackHoleRtpPacket = _nackBuffer.read(i, -1L, new Holder<RTCPGenericNackPacket>(nackPacket));

                if (nackHoleRtpPacket != null) {
                    processFec(nackHoleRtpPacket);
                }
            }
            _nextNackBufferSequenceNumber = packet.getSequenceNumber();
        }
        // A false result means the packet was a duplicate or too old and is not stored; draining
        // below still runs.
        if (!_nackBuffer.write(packet)) {
            if (Log.getIsDebugEnabled()) {
                Log.debug("NACK buffer is discarding stale/duplicate packet for video stream.");
            }
        }

        RTCPGenericNackPacket genericNackPacket = null;
        RTPPacket nackRtpPacket;
        // Each read returns the packet at the expected number, which then advances with 65535
        // wrapping to 0; the first missing number stops the loop and may leave a NACK in the
        // holder.
        while (true) {
            // Each new holder starts with the previous value, so the NACK that survives the loop
            // is the last one any read supplied.
            Holder<RTCPGenericNackPacket> genericNackPacketHolder = new Holder<RTCPGenericNackPacket>(genericNackPacket);
            nackRtpPacket = _nackBuffer.read(_nextNackBufferSequenceNumber, packet.getTimestamp(), genericNackPacketHolder);
            genericNackPacket = genericNackPacketHolder.getValue();
            if (nackRtpPacket == null) {
                break;
            }
            _nextNackBufferSequenceNumber = (nackRtpPacket.getSequenceNumber() + 1) % 65536;
            processFec(nackRtpPacket);
        }

        if (genericNackPacket != null) {
            getLink().sendRTCP(getStream(), genericNackPacket);

            // Counting happens only while debug logging is on; a report is logged once more than
            // 1000 ms have passed since the last one.
            if (Log.getIsDebugEnabled()) {
                _nacksSentDuringInterval++;

                if (_lastNackReportTicks == -1) {
                    _lastNackReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                }

                long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                long intervalMillis = (ticks - _lastNackReportTicks) / 10000L;
                if (intervalMillis > _nackReportingInterval) {
                    Log.debugFormat("Sent {0} generic NACKs in the last {1}ms.", new String[]{IntegerExtensions.toString(_nacksSentDuringInterval), LongExtensions.toString(intervalMillis)});
                    _nacksSentDuringInterval = 0;
                    _lastNackReportTicks = ticks;
                }
            }
        }
    }

    /**
     * Milliseconds between debug reports of how many generic NACKs were sent.
     */
    private int _nackReportingInterval = 1000;
    private int _nacksSentDuringInterval = 0;
    private long _lastNackReportTicks = -1;

    /**
     * Disabled, packets go straight to decoding in the order they leave the NACK buffer. Otherwise
     * each packet is pushed and whatever the buffer releases, none or several, is decoded in
     * order; a refused packet is logged and never decoded, but pull still releases others.
     */
    private void processJitterBuffer(RTPPacket packet) throws Exception {
        if (getDisableJitterBuffer()) {
            receivePacket(packet);
        } else {
            if (!_jitterBuffer.push(packet)) {
                if (Log.getIsDebugEnabled()) {
                    Log.debug("Jitter buffer is discarding late packet for video stream.");
                }
            }
            RTPPacket[] packets = _jitterBuffer.pull();
            for (RTPPacket innerPacket : packets) {
                receivePacket(innerPacket);
            }
        }
    }

    /**
     * Non-RED packets go straight to the jitter buffer. RED packets go to the FEC receiver; when
     * getLastPacketReceivedSoloFec reports true the RED packet itself also goes on, then
     * processReceivedFec runs. Exceptions are logged here, so the draining loop in
     * processNackBuffer carries on with the next packet.
     */
    private void processFec(RTPPacket packet) throws Exception {
        if (packet.getPayloadType() == _redPayloadType) {
            try {
                byte[] redPayload = packet.getBytes();
                if (!_fecReceiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), packet.getSequenceNumber(), redPayload, redPayload.length, _fecPayloadType)) {
                    Log.warn("Could not add received RED packet for video stream.");
                } else {
                    if (_fecReceiver.getLastPacketReceivedSoloFec()) {
                        processJitterBuffer(packet);
                    }

                    if (!_fecReceiver.processReceivedFec()) {
                        Log.warn("Could not process received FEC for video stream.");
                    }
                }
            } catch (Exception ex) {
                Log.error("An exception occurred while processing a RED packet.", ex);
            }
        } else {
            processJitterBuffer(packet);
        }
    }

    private void fecReceiverCallback(FecRawPacket raw, boolean recovered) throws Exception {
        // Bytes that do not parse give null and are dropped; recovered and passed-through packets
        // are handled alike.
        RTPPacket packet = RTPPacket.parseBytes(raw.getData(), raw.getLength());
        if (packet != null) {
            processJitterBuffer(packet);
        }
    }

    /**
     * Muted streams, non-video streams and other stream indexes are discarded before the NACK
     * buffer, so nothing is stored or requested for them. Errors are logged, so a loop of delayed
     * packets in onLinkReceiveRTP keeps going.
     */
    private void receive(LinkReceiveRTPArgs e) throws Exception {
        try {
            if (!super.getIsMuted()) {
                if (Global.equals(e.getStream().getType(), StreamType.Video)) {
                    if (e.getStreamIndex() == getStreamIndex()) {
                        // The round-trip time is taken from the link's array at this packet's
                        // media index.
                        processNackBuffer(e.getPacket(), e.getLink().getRoundTripTime()[e.getMediaIndex()]);
                    }
                }
            }
        } catch (Exception ex) {
            Log.error("Could not capture remote video frame.", ex);
        }
    }

    private void onLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception {
        // A dropped packet skips everything, including the release of packets already delayed.
        if (getDropPacketProbability() == 0 || !super.shouldDropPacket(getDropPacketProbability())) {
            long utcNowTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

            if (getDelayPacketProbability() != 0 && super.shouldDelayPacket(getDelayPacketProbability())) {
                // The delay from getPacketDelay is multiplied by 10000 to ticks, matching the
                // millisecond conversion used elsewhere in this file.
                _delayedReceives.add(new RemoteCaptureDelayedReceiveArgs(e, utcNowTicks + (super.getPacketDelay(getDelayPacketMaximum()) * 10000)));
            } else {
                receive(e);
            }

            // Delayed packets are only checked when a later packet arrives and is not dropped, so
            // they stay queued while the stream is quiet.
            for (int i = 0; i < ArrayListExtensions.getCount(_delayedReceives); ++i) {
                RemoteCaptureDelayedReceiveArgs delayedReceiveArgs = _delayedReceives.get(i);
                if (delayedReceiveArgs.isReady(utcNowTicks)) {
                    _delayedReceives.remove(i);
                    // Stepping back keeps the element that shifted into index i from being
                    // skipped.
                    --i;
                    receive(delayedReceiveArgs.getReceiveArgs());
                }
            }
        }
    }

    private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e) {
        try {
            if (Global.equals(e.getStream().getType(), StreamType.Video)) {
                // Codecs only see RTCP while unmuted, but the render provider receives the packets
                // whether muted or not.
                if (!super.getIsMuted()) {
                    for (VideoCodec codec : getCodecs()) {
                        codec.processRTCP(e.getPackets());
                    }
                }
                if (getRenderProvider() != null) {
                    getRenderProvider().enqueueRtcpPackets(e.getPackets());
                }
            }
        } catch (Exception ex) {
            Log.error("Could not capture remote video RTCP frame.", ex);
        }
    }

    public boolean start() {
        // Removing before adding keeps a second start call from leaving two registrations of the
        // same handler.
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        return true;
    }

    public void stop() {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }

    /**
     * State of the round-trip variation estimate used in processNackBuffer; -1 in the smoothed
     * value means no sample yet.
     */
    private double _varianceEstimator = -1;
    private double _smoothedVarianceEstimator = -1;
    private double _smoothedVarianceEstimatorBetaValue = .25;
}
