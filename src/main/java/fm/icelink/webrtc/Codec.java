package fm.icelink.webrtc;

import fm.ManagedThread;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;

/**
 * Represents the base class for an RTC codec.
 */
public abstract class Codec {

    private Conference _conference;
    /**
     * Gets the conference which owns the codec.
     */
    public Conference getConference() { return _conference; }
    private void setConference(Conference value) { _conference = value; }

    private int _clockRate;
    /**
     * Gets the encoding clock rate.
     */
    public int getClockRate() { return _clockRate; }
    private void setClockRate(int value) { _clockRate = value; }

    private String _encodingName;
    /**
     * Gets the encoding name.
     */
    public String getEncodingName() { return _encodingName; }
    private void setEncodingName(String value) { _encodingName = value; }

    private boolean _initialized;
    /**
     * Gets whether the codec has been initialized.
     */
    public boolean getInitialized() { return _initialized; }
    private void setInitialized(boolean value) { _initialized = value; }

    private Link _link;
    /**
     * Gets the link which owns the codec.
     */
    public Link getLink() { return _link; }
    private void setLink(Link value) { _link = value; }

    private int _payloadType;
    /**
     * Gets the payload type.
     */
    public int getPayloadType() { return _payloadType; }
    public void setPayloadType(int value) { _payloadType = value; }

    private String _peerId;
    /**
     * Gets the peer ID.
     */
    public String getPeerId() { return _peerId; }
    private void setPeerId(String value) { _peerId = value; }

    private Object _peerState;
    /**
     * Gets the peer state.
     */
    public Object getPeerState() { return _peerState; }
    private void setPeerState(Object value) { _peerState = value; }

    private CodecUsage _usage;
    /**
     * Gets the usage.
     */
    public CodecUsage getUsage() { return _usage; }
    private void setUsage(CodecUsage value) { _usage = value; }

    /**
     * The encode and decode paths set these flags while they work, and destroyInternal waits for
     * both to clear before calling destroy.
     */
    volatile boolean __destroying = false;
    volatile boolean __encoding = false;
    volatile boolean __decoding = false;

    protected Codec() {

    }

    public abstract void destroy();

    void destroyInternal() {
        // Setting the destroying flag first lets encode and decode stop starting new work, so the
        // wait below can end.
        __destroying = true;
        // wait for any in-progress encode/decode to finish
        while (__encoding || __decoding) {
            try {
                ManagedThread.sleep(1);
            }
            catch (Exception ex) { }
        }
        destroy();
    }

    /**
     * Initialize this codec.
     */
    boolean initializeBase(final CodecUsage usage, final Conference conference, final Link link, final String peerId, final Object peerState, final String encodingName, final int clockRate) throws Exception {
        // Returns false on any later call, so a codec is initialized once only.
        if (!getInitialized()) {
            // The flag is set after validation, so a call with invalid arguments throws and
            // leaves the codec free to be initialized again.
            if (StringExtensions.isNullOrEmpty(encodingName)) {
                throw new Exception("Invalid encoding name.");
            }
            // The clock rate must be at least 1; zero or a negative value is rejected.
            if (clockRate <= 0) {
                throw new Exception("Invalid clock rate.");
            }
            setUsage(usage);
            setConference(conference);
            setLink(link);
            setPeerId(peerId);
            setPeerState(peerState);
            setEncodingName(encodingName);
            setClockRate(clockRate);
            setInitialized(true);
            return true;
        }
        return false;
    }

    /**
     * Process RTCP packets.
     */
    public abstract void processRTCP(final RTCPPacket[] rtcpPackets);
}
