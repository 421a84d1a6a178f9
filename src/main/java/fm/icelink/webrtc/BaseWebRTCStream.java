package fm.icelink.webrtc;

import fm.Global;
import fm.StringExtensions;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;

/**
 * Represents the base class for a WebRTC media stream.
 */
public abstract class BaseWebRTCStream extends Stream
{
	private boolean _offerDtls;
	/**
	 * Gets whether the stream offers DTLS.
	 */
	public boolean getOfferDtls()
	{
		return _offerDtls;
	}

	/**
	 * Creates a stream. RED and ulpfec, which are not media codecs, are offered after the media
	 * formats, so the first negotiated format is a media codec.
	 * 
	 * @param type The stream type.
	 * @param protocol The stream protocol.
	 * @param formats The formats to include in the offer/answer.
	 * @param offerDtls If <code>true</code>, the stream will offer DTLS.
	 */
	public BaseWebRTCStream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, boolean offerDtls)
		throws Exception
	{
		// Formats are reordered before the base class receives them, so the offer lists media
		// codecs first.
		super(type, protocol, orderFormats(formats));
		_offerDtls = offerDtls;
	}

	/**
	 * Keeps the media formats in their order and moves RED and ulpfec behind them.
	 */
	private static StreamFormat[] orderFormats(StreamFormat[] formats)
	{
		ArrayList<StreamFormat> mediaFormats = new ArrayList<StreamFormat>();
		ArrayList<StreamFormat> otherFormats = new ArrayList<StreamFormat>();
		for (StreamFormat format : formats)
		{
			// Names are compared in lowercase, so "RED" and "red" both move to the end.
			String encodingName = StringExtensions.toLower(format.getEncodingName());
			if (Global.equals(encodingName, StringExtensions.toLower(VideoStream.getRedEncodingName())) || Global.equals(encodingName, StringExtensions.toLower(VideoStream.getUlpFecEncodingName())))
			{
				otherFormats.add(format);
			}
			else
			{
				mediaFormats.add(format);
			}
		}
		// Order inside each group is kept, so [red, opus, ulpfec, PCMU] becomes [opus, PCMU, red,
		// ulpfec].
		mediaFormats.addAll(otherFormats);
		return mediaFormats.toArray(new StreamFormat[mediaFormats.size()]);
	}
}
