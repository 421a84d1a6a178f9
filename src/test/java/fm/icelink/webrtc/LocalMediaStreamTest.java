/*
 * Most tests build and start a LocalMediaStream through MediaTestKit.startLocal with the colour
 * and tone capture fakes, then call its methods and compare return values, state and event counts.
 * The counter helper turns each event into an AtomicInteger, so a count of 1 shows that a repeated
 * call raised nothing. Tests that start a stream stop it at the end. The frame-rate and size
 * checks call static helpers directly with no stream.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fm.SingleAction;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * LocalMediaStream's start, pause, resume and device rules, the capture providers' choices, and
 * the mute and level rules of MediaStream and AudioCaptureProvider.
 */
public class LocalMediaStreamTest
{
	/**
	 * Returns a handler that adds one to the given counter each time the event is raised.
	 */
	private static SingleAction<LocalMediaStream> counter(final AtomicInteger count)
	{
		return new SingleAction<LocalMediaStream>() {
			public void invoke(LocalMediaStream e) { count.incrementAndGet(); }};
	}

	@Test
	public void startBeforeInitializeThrows()
	{
		try
		{
			// No initialize call comes first; only the word "initialized" in the message is
			// checked.
			new LocalMediaStream().start(new LocalStartArgs());
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("initialized"));
		}
	}

	@Test
	public void videoDeviceThatDoesNotStartReachesOnFailure() throws Exception
	{
		MediaTestKit.ColourCapture capture = new MediaTestKit.ColourCapture(8, 8, 0, 0, 0, 1);
		// Start will return false, and the stream must report this through OnFailure rather than
		// throw, then drop the provider.
		capture._startResult = false;
		LocalMediaStream local = new LocalMediaStream();
		local.setVideoCaptureProvider(capture);
		local.initialize();
		final String[] message = new String[1];
		LocalStartArgs args = new LocalStartArgs();
		args.setVideo(true);
		args.setOnFailure(new SingleAction<LocalStartFailureArgs>() {
			public void invoke(LocalStartFailureArgs e) { message[0] = e.getException().getMessage(); }});
		local.start(args);
		// The message is passed as the assertion text so that a failure shows what was actually
		// reported.
		assertTrue(message[0], message[0].startsWith("Could not access video device."));
		assertNull(local.getVideoCaptureProvider());
	}

	@Test
	public void pauseAndResumeRaiseTheirEventsOnce() throws Exception
	{
		LocalMediaStream local = MediaTestKit.startLocal(new MediaTestKit.ColourCapture(8, 8, 0, 0, 0, 1), new MediaTestKit.ToneCapture((short)1), null, null);
		AtomicInteger videoPaused = new AtomicInteger(), videoResumed = new AtomicInteger(), audioPaused = new AtomicInteger(), audioResumed = new AtomicInteger();
		local.addOnVideoPaused(counter(videoPaused));
		local.addOnVideoResumed(counter(videoResumed));
		local.addOnAudioPaused(counter(audioPaused));
		local.addOnAudioResumed(counter(audioResumed));
		// The first pause returns true and a repeat returns false; resume and the audio pair
		// follow the same rule.
		assertTrue(local.pauseVideo());
		assertFalse(local.pauseVideo());
		assertTrue(local.getVideoIsPaused());
		// New parameters wait for the resume.
		local.setVideoParameters(16, 16, 2);
		assertTrue(local.getVideoIsPaused());
		assertTrue(local.resumeVideo());
		assertFalse(local.resumeVideo());
		assertTrue(local.pauseAudio());
		assertFalse(local.pauseAudio());
		assertTrue(local.resumeAudio());
		assertFalse(local.resumeAudio());
		assertEquals(1, videoPaused.get());
		assertEquals(1, videoResumed.get());
		assertEquals(1, audioPaused.get());
		assertEquals(1, audioResumed.get());
		local.stop();
	}

	@Test
	public void useNextVideoDeviceWrapsRound() throws Exception
	{
		LocalMediaStream local = MediaTestKit.startLocal(new MediaTestKit.ColourCapture(8, 8, 0, 0, 0, 3), null, null, null);
		// Three devices; start picks device 0 because no desired number is set, so the next
		// devices are 1, 2 and then 0 again.
		int[] expected = { 1, 2, 0 };
		for (int device : expected)
		{
			local.useNextVideoDevice();
			assertEquals(device, local.getVideoDeviceNumber());
		}
		local.stop();
	}

	@Test
	public void closestFrameRateAndSizeSkipInvalidEntries()
	{
		// Both helpers return an index, not a value; 30 matches index 0 exactly, and 20 is 5 from
		// 15 but 10 from 30, so index 1 wins.
		assertEquals(0, VideoCaptureProvider.getClosestFrameRate(30, new int[] { 30, 15, 0 }));
		assertEquals(1, VideoCaptureProvider.getClosestFrameRate(20, new int[] { 30, 15, 0 }));
		// A desired rate of 0 gives index 0, even though 15 is nearer; an empty array gives -1.
		assertEquals(0, VideoCaptureProvider.getClosestFrameRate(0, new int[] { 30, 15 }));
		assertEquals(-1, VideoCaptureProvider.getClosestFrameRate(30, new int[0]));
		// For 640 by 480, 800 by 600 at index 1 wins over 320 by 240 and 1280 by 720.
		assertEquals(1, VideoCaptureProvider.getClosestSize(640, 480, new int[] { 320, 800, 1280 }, new int[] { 240, 600, 720 }));
		// The widths and heights differ in length, and only index 0 has both, so it is chosen;
		// null widths give -1.
		assertEquals(0, VideoCaptureProvider.getClosestSize(640, 480, new int[] { 320, 800 }, new int[] { 240 }));
		assertEquals(-1, VideoCaptureProvider.getClosestSize(640, 480, null, new int[] { 240 }));
	}

	/**
	 * The first track's render is already muted; muting the stream still mutes the second.
	 */
	@Test
	public void muteVideoAsksEveryTrack() throws Exception
	{
		MediaStream remote = new MediaStream("peer", null);
		MediaTestKit.FrameRender first = new MediaTestKit.FrameRender(), second = new MediaTestKit.FrameRender();
		MediaStreamTrack firstTrack = MediaStreamTrack.fromVideoCapture(new MediaTestKit.ColourCapture(8, 8, 0, 0, 0, 1), false);
		MediaStreamTrack secondTrack = MediaStreamTrack.fromVideoCapture(new MediaTestKit.ColourCapture(8, 8, 0, 0, 0, 1), false);
		firstTrack.addVideoRender(first);
		secondTrack.addVideoRender(second);
		remote.addVideoTrack(firstTrack);
		remote.addVideoTrack(secondTrack);
		first.mute();
		// muteVideo returns false here, yet the second render must still be muted, so muteVideo
		// cannot stop at the first track.
		assertFalse(remote.muteVideo());
		assertTrue(second.getIsMuted());
		assertTrue(remote.getVideoIsMuted());
	}

	/**
	 * Volume and level cover the valid bytes [index, index + length) and nothing else.
	 */
	@Test
	public void audioFrameVolumeAndLevelCoverIndexToIndexPlusLength() throws Exception
	{
		MediaTestKit.ToneCapture capture = new MediaTestKit.ToneCapture((short)0);
		final double[] level = new double[1];
		capture.addOnLevel(new SingleAction<AudioCaptureLevelArgs>() {
			public void invoke(AudioCaptureLevelArgs e) { level[0] = e.getLevel(); }});
		capture.setVolume(0.5f);
		// 100 samples with 100 padding bytes on each side make 400 bytes, with the valid part at
		// [100, 300).
		AudioBuffer buffer = MediaTestKit.tone((short)16384, 100, 100);
		capture.raiseFrame(buffer);
		byte[] data = buffer.getData();
		// Byte 98 lies just before the valid part and keeps the full value 16384.
		assertEquals(16384, SoundUtility.readPcmShort(data, 98));
		for (int i = 100; i < 300; i += 2)
		{
			// Inside the valid part, volume 0.5 halves 16384 to 8192.
			assertEquals(8192, SoundUtility.readPcmShort(data, i));
		}
		assertEquals(16384, SoundUtility.readPcmShort(data, 300));
		// 0.25 matches 8192 / 32768, the halved sample over full scale.
		assertEquals(0.25, level[0], 0.001);
	}
}
