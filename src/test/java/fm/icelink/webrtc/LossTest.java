package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTCPReportPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loss on a link between two conferences: NACKed resends, FEC turned on by the peer's reports,
 * and the NACK buffer's skip across the sequence number wrap.
 */
public class LossTest
{
	/**
	 * Filled in pairs by connect, sender's conference first; unlink relies on that order.
	 */
	private final ArrayList<Conference> _conferences = new ArrayList<Conference>();

	/**
	 * Raises the frames the test hands it.
	 */
	static class Camera extends MediaTestKit.ColourCapture
	{
		/**
		 * start raises nothing, so only frames passed to send go out.
		 */
		Camera() { super(0, 0, 0, 0, 0, 1); }
		public boolean start() { return true; }
		void send(VideoBuffer frame) { raiseFrame(frame); }
	}

	/**
	 * Counts the NACKs, the PLIs and the report blocks showing 5 % loss or more that reach a link.
	 */
	static class Feedback implements SingleAction<LinkReceiveRTCPArgs>
	{
		final AtomicInteger _nacks = new AtomicInteger(), _plis = new AtomicInteger(), _lossyReports = new AtomicInteger();

		public void invoke(LinkReceiveRTCPArgs e)
		{
			for (RTCPPacket packet : e.getPackets())
			{
				if (packet instanceof RTCPGenericNackPacket)
				{
					_nacks.incrementAndGet();
				}
				if (packet instanceof RTCPPliPacket)
				{
					_plis.incrementAndGet();
				}
				// This is the loss fraction of the first report block only; 0.05 is 5 %.
				if (packet instanceof RTCPReportPacket && ((RTCPReportPacket)packet).getReportBlocks().length > 0 && ((RTCPReportPacket)packet).getReportBlocks()[0].getPercentLost() >= 0.05)
				{
					_lossyReports.incrementAndGet();
				}
			}
		}
	}

	@BeforeClass
	public static void registerJpeg() throws Exception
	{
		// Registered once for every test in the class.
		VideoStream.registerJpegCodec();
	}

	@After
	public void unlink()
	{
		for (int i = 0; i < _conferences.size(); i += 2)
		{
			_conferences.get(i).unlink("b");
			_conferences.get(i + 1).unlink("a");
		}
	}

	private static VideoStream stream(VideoCaptureProvider capture, VideoRenderProvider render) throws Exception
	{
		return new VideoStream(MediaTestKit.startLocal(capture, null, new VideoRenderProvider[] { render }, null));
	}

	/**
	 * Links a sender's stream to a receiver's; returns the sender's link and the receiver's.
	 */
	private Link[] connect(VideoStream sender, VideoStream receiver) throws Exception
	{
		Conference a = new Conference(new Stream[] { sender }), b = new Conference(new Stream[] { receiver });
		_conferences.add(a);
		_conferences.add(b);
		MediaTestKit.connect(a, b);
		// "a" and "b" are the peer IDs that MediaTestKit.connect links the conferences under.
		return new Link[] { a.getLink("b"), b.getLink("a") };
	}

	private static boolean fecActive(Link link)
	{
		return LinkExtensions.getRemoteVideoRenderProvider(link, 0).getFecActive();
	}

	@Test
	public void nackedPacketsAreSentAgainAndFramesArriveWhole() throws Exception
	{
		final AtomicInteger whole = new AtomicInteger();
		Camera camera = new Camera();
		VideoStream receiver = stream(null, new MediaTestKit.FrameRender() {
			// Only 96 x 64 frames count, which are the big frames arriving whole.
			public void render(VideoBuffer frame) { if (frame.getWidth() == 96 && frame.getHeight() == 64) whole.incrementAndGet(); }});
		receiver.setIncomingDropPacketProbability(10);
		Link[] links = connect(stream(camera, null), receiver);
		Feedback feedback = new Feedback();
		links[0].addOnReceiveRTCP(feedback);

		// Noise makes each of the 20 big JPEG frames take several packets. Small frames come
		// before them, as the receiver's NACK buffer starts at the first packet it gets, and
		// after them, so that the last big frames' gaps are noticed.
		byte[] noise = new byte[96 * 64 * 3];
		new Random(1).nextBytes(noise);
		VideoBuffer big = new VideoBuffer(96, 64, new VideoPlane(noise), VideoFormat.BGR);
		// At most 500 frames, 30 ms apart, stopping once all 20 big frames have arrived.
		for (int i = 0; i < 500 && whole.get() < 20; i++)
		{
			camera.send(i >= 5 && i < 25 ? big : VideoBuffer.createCustom(16, 16, 0, 0, 200));
			Thread.sleep(30);
		}
		assertEquals(20, whole.get());
		// The receiver asked for lost packets at least once.
		assertTrue(feedback._nacks.get() > 0);
	}

	@Test
	public void reportedLossTurnsFecOnAndLostPacketsAreRebuilt() throws Exception
	{
		// Frames of one packet each, so that a frame rendered without its packet arriving was
		// rebuilt from FEC (the receiver sends no NACKs, so nothing is sent again).
		final MediaTestKit.FrameRender render = new MediaTestKit.FrameRender();
		final VideoStream sender = stream(new MediaTestKit.ColourCapture(32, 32, 200, 40, 40, 1), null), receiver = stream(null, render);
		sender.setOutgoingDropPacketProbability(10);
		// Without NACKs, a lost packet can come back only through FEC.
		receiver.setDisableNackBuffer(true);
		receiver.setDisableJitterBuffer(true);
		Link[] links = connect(sender, receiver);
		final AtomicInteger media = new AtomicInteger(), red = new AtomicInteger(), rebuilt = new AtomicInteger();
		// Runs after the capture provider's handler, on the link's thread, so the counts agree.
		links[1].addOnReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() {
			public void invoke(LinkReceiveRTPArgs e) {
				RTPPacket packet = e.getPacket();
				// Packets not of the JPEG payload type are RED.
				boolean isRed = packet.getPayloadType() != VideoStream.getJpegPayloadType();
				red.addAndGet(isRed ? 1 : 0);
				// A RED packet counts as media only when the low 7 bits of its first byte, the
				// block's payload type, name JPEG.
				media.addAndGet(!isRed || (packet.getPayload()[0] & 0x7F) == VideoStream.getJpegPayloadType() ? 1 : 0);
				// More renders than media packets means a frame was rendered without its packet.
				rebuilt.addAndGet(render._count.get() > media.get() ? 1 : 0);
			}});

		// Waits up to 15 s, until FEC is on and at least one frame has been rebuilt.
		for (int i = 0; i < 1500 && (!fecActive(links[0]) || rebuilt.get() == 0); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(fecActive(links[0]));
		assertTrue(red.get() > 0);
		assertTrue(rebuilt.get() > 0);
	}

	@Test
	public void fecStaysOffWhenDisabledOrBelowTheTrigger() throws Exception
	{
		VideoStream disabled = stream(new MediaTestKit.ColourCapture(32, 32, 0, 200, 0, 1), null), belowTrigger = stream(new MediaTestKit.ColourCapture(32, 32, 0, 200, 0, 1), null);
		disabled.setDisableFEC(true);
		// FEC must stay off even after three lossy reports, as they fall below this trigger.
		belowTrigger.setPercentLossToTriggerFEC(50);
		Link[] links = new Link[2];
		Feedback[] feedback = { new Feedback(), new Feedback() };
		VideoStream[] senders = { disabled, belowTrigger };
		for (int i = 0; i < 2; i++)
		{
			VideoStream receiver = stream(null, null);
			receiver.setDisableNackBuffer(true);
			senders[i].setOutgoingDropPacketProbability(10);
			links[i] = connect(senders[i], receiver)[0];
			links[i].addOnReceiveRTCP(feedback[i]);
		}

		// Three reports at 5 % loss or more: the third report turns FEC on by default.
		for (int i = 0; i < 1500 && (feedback[0]._lossyReports.get() < 3 || feedback[1]._lossyReports.get() < 3); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(feedback[0]._lossyReports.get() >= 3 && feedback[1]._lossyReports.get() >= 3);
		assertFalse(fecActive(links[0]));
		assertFalse(fecActive(links[1]));
	}

	@Test
	public void nackBufferSkipsALostPacketAcrossTheSequenceWrap() throws Exception
	{
		MediaTestKit.FrameRender render = new MediaTestKit.FrameRender();
		VideoStream sender = stream(null, null), receiver = stream(null, render);
		// The buffer holds 8 packets.
		receiver.setNackBufferLength(8);
		receiver.setDisableJitterBuffer(true);
		Link[] links = connect(sender, receiver);

		// One-packet JPEG frames numbered 65520 to 65535 and 0 to 20; 65530 is lost, so the
		// buffer must give up on it once packet 3 runs more than 8 ahead.
		byte[] jpeg = new JpegCodec().encode(VideoBuffer.createCustom(16, 16, 0, 200, 0));
		byte[] payload = new byte[jpeg.length + 1];
		payload[0] = (byte)0x80;
		System.arraycopy(jpeg, 0, payload, 1, jpeg.length);
		StreamFormat format = new StreamFormat(VideoStream.getJpegPayloadType(), VideoStream.getJpegEncodingName(), 90000, null);
		// 16 packets before the wrap and 21 after make 37. Without 65530, 36 frames render.
		for (int i = 65520; i < 65536 + 21; i++)
		{
			if (i != 65530)
			{
				RTPPacket packet = new RTPPacket(payload);
				// The sequence number wraps from 65535 to 0.
				packet.setSequenceNumber(i % 65536);
				packet.setTimestamp(3000L * i);
				// The marker ends the frame, so each packet is a whole frame.
				packet.setMarker(true);
				links[0].sendRTP(sender, format, packet);
				Thread.sleep(2);
			}
		}
		for (int i = 0; i < 1000 && render._count.get() < 36; i++)
		{
			Thread.sleep(10);
		}
		assertEquals(36, render._count.get());
	}

	@Test
	public void eachReceiverSendsItsOwnPliOnLoss() throws Exception
	{
		// A packet is skipped between the first two parts of a frame, on one link and then on
		// another: each receiver asks its own sender for a key frame.
		StreamFormat format = new StreamFormat(VideoStream.getJpegPayloadType(), VideoStream.getJpegEncodingName(), 90000, null);
		for (int n = 0; n < 2; n++)
		{
			VideoStream sender = stream(null, null), receiver = stream(null, null);
			receiver.setDisableNackBuffer(true);
			receiver.setDisableJitterBuffer(true);
			Link[] links = connect(sender, receiver);
			Feedback feedback = new Feedback();
			links[0].addOnReceiveRTCP(feedback);
			for (int sequenceNumber : new int[] { 0, 2 })
			{
				RTPPacket packet = new RTPPacket(new byte[] { (byte)0x80, 1 });
				packet.setSequenceNumber(sequenceNumber);
				links[0].sendRTP(sender, format, packet);
			}
			for (int i = 0; i < 300 && feedback._plis.get() == 0; i++)
			{
				Thread.sleep(10);
			}
			// There is a fresh Feedback per link, so exactly one PLI came back on each.
			assertEquals(1, feedback._plis.get());
		}
	}
}
