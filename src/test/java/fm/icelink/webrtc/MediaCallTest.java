/*
 * Each test builds two local streams from MediaTestKit fakes and wraps them in streams inside two
 * conferences. MediaTestKit.connect then relays the offer and answer between them and links a to
 * b. Media runs on capture threads, so results are polled with waitFor, and a mute is checked by
 * comparing counts taken some time apart. Both sides unlink before the local streams are stopped,
 * and the checks after each step show what unlinking ends and what stopping ends.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.EmptyFunction;
import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.ConferenceLinkOfferAnswerArgs;
import fm.icelink.Link;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Calls between two conferences on this machine, through LocalMediaStream, VideoStream,
 * AudioStream and LinkExtensions.
 */
public class MediaCallTest
{
	/**
	 * Builds a stream that offers JPEG at payload type 26 first; the offer checks expect VP8 and
	 * H264, given -1 here, to appear as 96 and 97.
	 */
	private static VideoStream jpegStream(LocalMediaStream local) throws Exception
	{
		// VP8 and H264 are offered after JPEG, without codecs, so that VideoStream's SDP lines appear.
		return new VideoStream(local, false, new StreamFormat[] { new StreamFormat(26, "JPEG", 90000, null), new StreamFormat(-1, "VP8", 90000, null), new StreamFormat(-1, "H264", 90000, null) });
	}

	/**
	 * Takes both renders' counts at one moment so they can be compared with later counts.
	 */
	private static int[] counts(MediaTestKit.FrameRender[] renders)
	{
		return new int[] { renders[0]._count.get(), renders[1]._count.get() };
	}

	/**
	 * JPEG frames of a known colour go from a to b over two video streams; b renders them at their
	 * size and colour, mutes and unmutes them, and unlinking tears down both sides.
	 */
	@Test
	public void videoCallRendersMutesAndTearsDown() throws Exception
	{
		// The JPEG codec is registered before any stream is built.
		VideoStream.registerJpegCodec();
		// b's render factory hands these out in order, one per render provider it is asked for.
		MediaTestKit.FrameRender[] renders = { new MediaTestKit.FrameRender(), new MediaTestKit.FrameRender() };
		LocalMediaStream aLocal = MediaTestKit.startLocal(new MediaTestKit.ColourCapture(64, 48, 200, 40, 90, 1), null, null, null);
		LocalMediaStream bLocal = MediaTestKit.startLocal(null, null, renders, null);
		// Both of a's streams share one camera, so the offer holds two video sections and both
		// carry the same frames.
		Conference a = new Conference(new Stream[] { jpegStream(aLocal), jpegStream(aLocal) });
		Conference b = new Conference(new Stream[] { jpegStream(bLocal), jpegStream(bLocal) });
		final String[] offer = new String[1];
		a.addOnLinkOfferAnswer(new SingleAction<ConferenceLinkOfferAnswerArgs>() {
			public void invoke(ConferenceLinkOfferAnswerArgs e) { offer[0] = e.getOfferAnswer().getSdpMessage(); }});
		MediaTestKit.connect(a, b);
		Link aLink = a.getLink("b"), bLink = b.getLink("a");

		// Splitting gives the text before the first section plus one part per section, so two
		// streams give 3 parts.
		String[] media = offer[0].split("m=video ");
		assertEquals(3, media.length);
		for (int i = 1; i < 3; i++)
		{
			// The dynamic types 96 and 97 must each get NACK and PLI feedback lines, with a
			// profile-level-id line for 97, while JPEG's 26 gets no feedback lines.
			assertTrue(media[i], media[i].contains("a=rtcp-fb:96 nack\r\na=rtcp-fb:96 nack pli\r\n"));
			assertTrue(media[i], media[i].contains("a=rtcp-fb:97 nack\r\na=rtcp-fb:97 nack pli\r\na=fmtp:97 profile-level-id=42e01f;"));
			assertFalse(media[i], media[i].contains("a=rtcp-fb:26"));
		}

		assertTrue(MediaTestKit.waitFor(renders[0]._count, 5));
		assertTrue(MediaTestKit.waitFor(renders[1]._count, 5));
		for (MediaTestKit.FrameRender render : renders)
		{
			VideoBuffer frame = render._last;
			assertEquals(64, frame.getWidth());
			assertEquals(48, frame.getHeight());
			byte[] bgr = frame.getPlane().getData();
			// The centre pixel (32, 24) of a 64-wide BGR frame starts at byte (24 * 64 + 32) * 3 =
			// 4704, with blue, green and red expected to be 90, 40 and 200 within the JPEG
			// tolerance of 12.
			int centre = (24 * 64 + 32) * 3;
			assertEquals(90, bgr[centre] & 0xFF, 12);
			assertEquals(40, bgr[centre + 1] & 0xFF, 12);
			assertEquals(200, bgr[centre + 2] & 0xFF, 12);
		}
		assertNotNull(LinkExtensions.getRemoteStream(bLink));
		assertEquals(2, LinkExtensions.getRemoteStream(bLink).getVideoTracks().length);
		assertEquals(64, LinkExtensions.getRemoteVideoWidth(bLink));
		assertEquals(48, LinkExtensions.getRemoteVideoHeight(bLink));

		assertTrue(LinkExtensions.muteRemoteVideo(bLink));
		assertTrue(LinkExtensions.remoteVideoIsMuted(bLink));
		// The first wait lets frames already in flight arrive; no count may rise in the next 400
		// ms, which at one frame per 30 ms would otherwise bring about 13 frames.
		Thread.sleep(100);
		int[] muted = counts(renders);
		Thread.sleep(400);
		assertEquals(muted[0], counts(renders)[0]);
		assertEquals(muted[1], counts(renders)[1]);
		assertTrue(LinkExtensions.unmuteRemoteVideo(bLink));
		assertTrue(MediaTestKit.waitFor(renders[0]._count, muted[0] + 3));
		assertTrue(MediaTestKit.waitFor(renders[1]._count, muted[1] + 3));

		MediaStream remote = LinkExtensions.getRemoteStream(bLink);
		MediaStreamTrack localTrack = aLocal.getVideoTracks()[0], remoteTrack = remote.getVideoTracks()[0];
		// a's local track holds two renders while linked and none after both sides unlink.
		assertEquals(2, localTrack.getVideoRenders().length);
		assertEquals(MediaStreamTrackState.Live, remoteTrack.getState());
		// Unlinking ends the remote stream and its track and clears the providers the link kept,
		// but a's local track stays Live until aLocal.stop.
		a.unlink("b");
		b.unlink("a");
		assertEquals(0, localTrack.getVideoRenders().length);
		assertNull(LinkExtensions.getRemoteVideoRenderProvider(aLink, 0));
		assertNull(LinkExtensions.getRemoteStream(bLink));
		assertNull(LinkExtensions.getLocalVideoRenderProvider(bLink, 1));
		assertTrue(remote.getEnded());
		assertEquals(MediaStreamTrackState.Ended, remoteTrack.getState());
		assertEquals(MediaStreamTrackState.Live, localTrack.getState());
		// Each of b's renders must be destroyed exactly once during teardown.
		assertEquals(1, renders[0]._destroyed.get());
		assertEquals(1, renders[1]._destroyed.get());
		aLocal.stop();
		bLocal.stop();
		assertEquals(MediaStreamTrackState.Ended, localTrack.getState());
	}

	/**
	 * PCM goes from a to b with a caller's codec; the level is raised on capture, and the remote
	 * volume and mute act on b's render provider.
	 */
	@Test
	public void audioCallRendersAndSetsRemoteVolumeAndMute() throws Exception
	{
		// Registers L16 at 48 kHz stereo with the pass-through PcmCodec, so the samples b renders
		// can be compared with what a captured.
		AudioStream.registerCodec("L16", 48000, 2, new EmptyFunction<AudioCodec>() {
			public AudioCodec invoke() { return new MediaTestKit.PcmCodec(); }});
		MediaTestKit.SoundRender render = new MediaTestKit.SoundRender();
		LocalMediaStream aLocal = MediaTestKit.startLocal(null, new MediaTestKit.ToneCapture((short)8192), null, null);
		LocalMediaStream bLocal = MediaTestKit.startLocal(null, null, null, render);
		final AtomicInteger levels = new AtomicInteger();
		final double[] level = new double[1];
		aLocal.addOnAudioLevel(new SingleAction<AudioCaptureLevelArgs>() {
			public void invoke(AudioCaptureLevelArgs e) { level[0] = e.getLevel(); levels.incrementAndGet(); }});
		Conference a = new Conference(new Stream[] { new AudioStream(aLocal, false) });
		Conference b = new Conference(new Stream[] { new AudioStream(bLocal, false) });
		MediaTestKit.connect(a, b);
		Link bLink = b.getLink("a");

		assertTrue(MediaTestKit.waitFor(levels, 3));
		// Samples of 8192 give a level of 8192 / 32768 = 0.25.
		assertEquals(0.25, level[0], 0.001);
		assertTrue(MediaTestKit.waitFor(render._count, 5));
		AudioBuffer frame = render._last;
		// Each frame is 960 stereo sample frames at 4 bytes each, 3840 bytes, which is 20 ms at 48
		// kHz.
		assertEquals(960 * 4, frame.getLength());
		// The pass-through codec leaves sample values unchanged, so a sample inside the frame
		// still reads 8192.
		assertEquals(8192, SoundUtility.readPcmShort(frame.getData(), frame.getIndex() + 100));

		// The volume set through the link must reach b's render provider and be read back through
		// the link.
		assertTrue(LinkExtensions.setRemoteAudioVolume(bLink, 0.5f));
		assertEquals(0.5f, render.getVolume(), 0);
		assertEquals(0.5f, LinkExtensions.getRemoteAudioVolume(bLink), 0);
		assertTrue(LinkExtensions.muteRemoteAudio(bLink));
		assertTrue(render.getIsMuted());
		// Same pattern as the video mute: one frame every 20 ms would otherwise add about 15
		// renders in 300 ms.
		Thread.sleep(100);
		int muted = render._count.get();
		Thread.sleep(300);
		assertEquals(muted, render._count.get());

		a.unlink("b");
		b.unlink("a");
		aLocal.stop();
		bLocal.stop();
	}
}
