package fm.icelink.webrtc;

import fm.Global;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.Stream;

/**
 * Receives the data channel data of a remote peer: data is raised on the local channel that the
 * peer's SSRC names through the link's SSRC map, and reliable messages and acknowledgements go
 * to the link's reliable data manager.
 */
class RemoteDataChannelCaptureProvider
{
	private Link _link;
	private Stream _stream;
	private DataChannelInfo[] _channels;
	private ReliableDataManager _reliableDataManager;
	private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;

	RemoteDataChannelCaptureProvider(Link link, Stream stream, DataChannelInfo[] channels, ReliableDataManager reliableDataManager)
	{
		_link = link;
		_stream = stream;
		_channels = channels;
		_reliableDataManager = reliableDataManager;

		final RemoteDataChannelCaptureProvider captureProvider = this;
		// One stored instance, so stop removes the same handler that start added.
		_onReceiveRTP = new SingleAction<LinkReceiveRTPArgs>() {
				public void invoke(LinkReceiveRTPArgs e) {
					captureProvider.receive(e);
				}};
	}

	void start()
	{
		_link.addOnReceiveRTP(_onReceiveRTP);
	}

	void stop()
	{
		_link.removeOnReceiveRTP(_onReceiveRTP);
	}

	private void receive(LinkReceiveRTPArgs e)
	{
		// The link raises packets of every stream, so those of other streams are ignored.
		if (e.getStream() != _stream)
		{
			return;
		}
		byte[] payload = e.getPacket().getPayload();
		// Any other kind is a reliable message or an acknowledgement.
		if (payload[0] != DataChannelStream.DataKind)
		{
			_reliableDataManager.receive(payload);
			return;
		}

		java.util.HashMap<String, String> ssrcMap = LinkExtensions.getDataChannelSsrcMap(_link);
		if (ssrcMap == null)
		{
			// Without an SSRC map, the packet is dropped.
			return;
		}
		// Each packet names the label of the peer's channel, so the map learns the peer's SSRC
		// from it; the channel is then the local one with the label the SSRC maps to.
		String ssrc = fm.LongExtensions.toString(DataChannelStream.readNumber(payload, 1));
		String label;
		synchronized (ssrcMap)
		{
			ssrcMap.put(ssrc, DataChannelStream.readLabel(payload));
			label = ssrcMap.get(ssrc);
		}
		// Decoded as UTF-8, matching how the render side encodes it.
		String data = new String(DataChannelStream.readBody(payload), java.nio.charset.StandardCharsets.UTF_8);
		// Every channel with the label is raised, not just the first.
		for (DataChannelInfo channel : _channels)
		{
			if (Global.equals(channel.getLabel(), label))
			{
				channel.raiseReceive(data);
			}
		}
	}
}
