package fm.icelink.webrtc;

/**
 * Receives the data channel data of a remote peer.
 */
class RemoteDataChannelCaptureProvider
{
}
