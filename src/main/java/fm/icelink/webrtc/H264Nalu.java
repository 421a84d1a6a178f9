package fm.icelink.webrtc;

/**
 * H.264 NAL unit header constants (RFC 6184, 1.3 and 5.8).
 */
class H264Nalu
{
    /**
     * Gets the mask of the type bits in a NAL unit header.
     */
    public static int getTypeMask()
    {
        // The low five bits of the header byte.
        return 0x1f;
    }

    /**
     * Gets the type of an FU-A fragmentation unit.
     */
    public static int getFuAType()
    {
        // Carried in the type bits of the FU indicator.
        return 28;
    }
}
