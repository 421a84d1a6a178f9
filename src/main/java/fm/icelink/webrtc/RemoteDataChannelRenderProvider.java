package fm.icelink.webrtc;

import fm.Log;
import fm.icelink.Link;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;

/**
 * Sends data channel data to a remote peer, one RTP packet a buffer or message.
 */
class RemoteDataChannelRenderProvider
{
	private Link _link;
	private Stream _stream;
	private StreamFormat _format;
	private DataChannelInfo[] _channels;
	/**
	 * A random start, so sequence numbers do not begin at a fixed value.
	 */
	private int _sequenceNumber = 512 + fm.LockedRandomizer.next(64512);

	RemoteDataChannelRenderProvider(Link link, Stream stream, StreamFormat format, DataChannelInfo[] channels)
	{
		_link = link;
		_stream = stream;
		_format = format;
		_channels = channels;
	}

	/**
	 * Sends a data channel buffer on the channel its SSRC names.
	 * @param buffer The buffer to send.
	 * @return The number of UTF-8 bytes of data sent, or -1 if the SSRC names none of the
	 * stream's channels or the packet could not be sent.
	 */
	int render(DataChannelBuffer buffer)
	{
		for (DataChannelInfo channel : _channels)
		{
			// Only the first channel with the buffer's SSRC sends it.
			if (channel.getSynchronizationSource() == buffer.getSynchronizationSource())
			{
				byte[] data = fm.Encoding.getUTF8().getBytes(buffer.getData());
				if (send(DataChannelStream.createPayload(DataChannelStream.DataKind, buffer.getSynchronizationSource(), channel.getLabel(), data)))
				{
					// Counts bytes, not characters, so "é" counts as 2.
					return data.length;
				}
				return -1;
			}
		}
		Log.error(fm.StringExtensions.format("No data channel has SSRC {0}.", fm.LongExtensions.toString(buffer.getSynchronizationSource())));
		return -1;
	}

	/**
	 * Sends a payload in an RTP packet with the next sequence number.
	 * @return False if the link could not send it.
	 */
	synchronized boolean send(byte[] payload)
	{
		RTPPacket packet = new RTPPacket(payload);
		packet.setSequenceNumber(_sequenceNumber);
		// The mask wraps 65535 to 0, keeping the 16-bit RTP range.
		_sequenceNumber = (_sequenceNumber + 1) & 0xFFFF;
		// The format's clock rate is 1000, so the timestamp counts milliseconds.
		packet.setTimestamp((fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow()) / 10000) & 0xFFFFFFFFL);
		try
		{
			_link.sendRTP(_stream, _format, packet);
			return true;
		}
		catch (Exception ex)
		{
			Log.error("Could not send data channel packet.", ex);
			return false;
		}
	}
}
