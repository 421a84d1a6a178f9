package fm.icelink.webrtc;

import fm.DateExtensions;
import fm.MathAssistant;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * A JPEG video codec. Each frame is a JPEG image of a BGR video buffer. A frame is sent as RTP
 * packets of at most 1200 payload bytes that share one timestamp, with the marker on the last;
 * each payload begins with a one-byte header whose top bit marks the first packet of a frame.
 * Every frame stands alone, so the decoder never needs a key frame.
 */
public class JpegCodec extends VideoCodec
{
	/**
	 * The largest RTP payload, header byte included.
	 */
	private static final int _maxPayloadLength = 1200;

	/**
	 * The header bit that marks the first packet of a frame.
	 */
	private static final int _startOfFrame = 0x80;

	/**
	 * The JPEG compression quality, from 0 to 1.
	 */
	private static final float _quality = 0.85f;

	/**
	 * -1 until the first packetize call; timestamps count from then.
	 */
	private long _startTicks = -1;

	private ByteArrayOutputStream _frame = new ByteArrayOutputStream();
	private boolean _assembling;
	private long _frameTimestamp;
	/**
	 * The sequence number expected next; it only matters while a frame is being assembled.
	 */
	private int _nextSequenceNumber;

	/**
	 * Creates a JPEG codec.
	 */
	public JpegCodec()
	{
		super();
	}

	/**
	 * Encodes a BGR frame (three bytes a pixel, rows packed) to a JPEG image; ImageUtility refuses
	 * other formats.
	 */
	public byte[] encode(VideoBuffer frame)
		throws Exception
	{
		BufferedImage image = ImageUtility.bufferToBufferedImage(frame);

		// The first JPEG writer ImageIO offers is used.
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext())
		{
			throw new Exception("No JPEG image writer is available.");
		}
		ImageWriter writer = writers.next();
		try
		{
			ImageWriteParam param = writer.getDefaultWriteParam();
			// setCompressionQuality applies only in explicit compression mode.
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(_quality);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			MemoryCacheImageOutputStream imageOutput = new MemoryCacheImageOutputStream(output);
			writer.setOutput(imageOutput);
			writer.write(null, new IIOImage(image, null, null), param);
			// Closing flushes the cached bytes into output before they are read.
			imageOutput.close();
			return output.toByteArray();
		}
		finally
		{
			// Releases the writer even when writing throws.
			writer.dispose();
		}
	}

	/**
	 * Decodes a JPEG image to a BGR frame of the image's size.
	 */
	public VideoBuffer decode(byte[] encodedFrame)
		throws Exception
	{
		// ImageIO.read closes the stream it is given.
		BufferedImage image = ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(encodedFrame)));
		if (image == null)
		{
			// ImageIO.read gives null when no reader recognises the bytes.
			return null;
		}

		return ImageUtility.bufferedImageToBuffer(image);
	}

	/**
	 * Splits a JPEG image into RTP packets with one timestamp, taken from the wall clock since
	 * the first frame, and the marker on the last packet.
	 */
	public RTPPacket[] packetize(byte[] encodedFrame)
		throws Exception
	{
		long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
		if (_startTicks == -1)
		{
			_startTicks = ticks;
		}
		// Ticks are 100 ns units; the timestamp wraps at 32 bits.
		long timestamp = ((ticks - _startTicks) * getClockRate() / 10000000L) % 4294967296L;

		int chunkLength = _maxPayloadLength - 1;
		// Ceiling division: 2500 bytes at 1199 a chunk give 3 packets of 1199, 1199 and 102.
		int count = (encodedFrame.length + chunkLength - 1) / chunkLength;
		if (count == 0)
		{
			// An empty image still goes as one packet holding only the header byte, both first and
			// marked.
			count = 1;
		}

		RTPPacket[] packets = new RTPPacket[count];
		for (int i = 0; i < count; i++)
		{
			int offset = i * chunkLength;
			int length = MathAssistant.min(chunkLength, encodedFrame.length - offset);
			byte[] payload = new byte[length + 1];
			// Only the first packet has the start bit; the rest get a zero header byte.
			payload[0] = (byte)(i == 0 ? _startOfFrame : 0);
			System.arraycopy(encodedFrame, offset, payload, 1, length);

			RTPPacket packet = new RTPPacket(payload);
			packet.setTimestamp(timestamp);
			packet.setMarker(i == count - 1);
			packets[i] = packet;
		}
		return packets;
	}

	/**
	 * Collects the packets of a frame. The frame is returned when its marker packet arrives after
	 * a first packet and every packet between, in sequence and with the first packet's timestamp;
	 * a gap drops the frame, and null is returned until a frame is complete.
	 */
	public byte[] depacketize(RTPPacket packet)
		throws Exception
	{
		byte[] payload = packet.getPayload();
		if (payload == null || payload.length < 1)
		{
			// An empty payload breaks any frame being collected.
			_assembling = false;
			return null;
		}

		if ((payload[0] & _startOfFrame) != 0)
		{
			// A first packet restarts collection, dropping any unfinished frame.
			_frame.reset();
			_assembling = true;
			_frameTimestamp = packet.getTimestamp();
		}
		else if (!_assembling || packet.getSequenceNumber() != _nextSequenceNumber || packet.getTimestamp() != _frameTimestamp)
		{
			// A packet is missing or belongs to another frame: wait for the next first packet.
			_assembling = false;
			return null;
		}

		_frame.write(payload, 1, payload.length - 1);
		// 65535 wraps to 0.
		_nextSequenceNumber = (packet.getSequenceNumber() + 1) % 65536;

		if (packet.getMarker())
		{
			_assembling = false;
			// A frame that starts and ends in one packet is returned at once.
			return _frame.toByteArray();
		}
		return null;
	}

	/**
	 * Every JPEG frame stands alone, so there is no feedback to act on.
	 */
	public void processRTCP(RTCPPacket[] rtcpPackets)
	{
	}

	/**
	 * Drops a partly collected frame.
	 */
	public void destroy()
	{
		_frame.reset();
		_assembling = false;
	}
}
