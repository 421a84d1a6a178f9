package fm.icelink.webrtc;

/**
 * A reliable data channel of a link.
 */
public class ReliableDataChannel
{
}
