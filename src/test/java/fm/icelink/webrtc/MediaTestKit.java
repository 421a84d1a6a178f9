package fm.icelink.webrtc;

import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.Conference;
import fm.icelink.ConferenceLinkOfferAnswerArgs;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The caller's part for the media tests: capture providers that raise frames of a known colour or
 * sample value, render providers that record what reaches them, a pass-through PCM codec, and the
 * signalling between two conferences.
 */
class MediaTestKit
{
	/**
	 * Waits up to 10 s until the counter reaches the value.
	 */
	static boolean waitFor(AtomicInteger counter, int value) throws Exception
	{
		// 1000 steps of 10 ms. Returns whether the value was reached.
		for (int i = 0; i < 1000 && counter.get() < value; i++)
		{
			Thread.sleep(10);
		}
		return counter.get() >= value;
	}

	/**
	 * Relays offers and answers between the conferences, as an app's signalling would, and links a to b.
	 */
	static void connect(final Conference a, final Conference b) throws Exception
	{
		// "a" and "b" are the peer IDs that the tests pass to getLink and unlink.
		a.addOnLinkOfferAnswer(new SingleAction<ConferenceLinkOfferAnswerArgs>() {
			public void invoke(ConferenceLinkOfferAnswerArgs e) {
				// This invoke declares no checked exceptions, so they are wrapped.
				try { b.receiveOfferAnswer(e.getOfferAnswer(), "a", null); } catch (Exception ex) { throw new RuntimeException(ex); }
			}});
		b.addOnLinkOfferAnswer(new SingleAction<ConferenceLinkOfferAnswerArgs>() {
			public void invoke(ConferenceLinkOfferAnswerArgs e) {
				try { a.receiveOfferAnswer(e.getOfferAnswer(), "b", null); } catch (Exception ex) { throw new RuntimeException(ex); }
			}});
		a.link("b", null);
	}

	/**
	 * A local stream with the given providers, started; renders for peers are made by the factories.
	 */
	static LocalMediaStream startLocal(VideoCaptureProvider video, AudioCaptureProvider audio, final VideoRenderProvider[] videoRenders, final AudioRenderProvider audioRender) throws Exception
	{
		LocalMediaStream local = new LocalMediaStream();
		local.setVideoCaptureProvider(video);
		local.setAudioCaptureProvider(audio);
		local.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() {
			int _next;
			// Hands out the renders in array order, one per call. A call beyond the array's end
			// throws.
			public VideoRenderProvider invoke(CreateVideoRenderProviderArgs e) { return videoRenders == null ? null : videoRenders[_next++]; }});
		local.setCreateAudioRenderProvider(new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>() {
			public AudioRenderProvider invoke(CreateAudioRenderProviderArgs e) { return audioRender; }});
		local.initialize();
		LocalStartArgs args = new LocalStartArgs();
		// Only the kinds that were given a provider are started.
		args.setVideo(video != null);
		args.setAudio(audio != null);
		local.start(args);
		return local;
	}

	/**
	 * Raises frames of one colour every 30 ms while running; start returns what it is told to.
	 */
	static class ColourCapture extends VideoCaptureProvider
	{
		final int _width, _height, _red, _green, _blue;
		final String[] _devices;
		boolean _startResult = true;
		volatile Thread _thread;

		ColourCapture(int width, int height, int red, int green, int blue, int devices)
		{
			_width = width; _height = height; _red = red; _green = green; _blue = blue;
			_devices = new String[devices];
		}

		public boolean start() throws Exception
		{
			// The device number is set before the start result is checked, so it holds even when
			// start fails.
			setDeviceNumber(getDesiredDeviceNumber().getHasValue() ? getDesiredDeviceNumber().getValue() : 0);
			if (!_startResult)
			{
				return false;
			}
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					// The loop ends once stop or destroy clears _thread, or once a later start
					// replaces it.
					while (_thread == Thread.currentThread())
					{
						raiseFrame(VideoBuffer.createCustom(_width, _height, _red, _green, _blue));
						try { Thread.sleep(30); } catch (InterruptedException e) { return; }
					}
				}});
			// A daemon thread will not keep the JVM running after the tests.
			thread.setDaemon(true);
			// Set before the thread starts; otherwise its first check would fail and it would end
			// at once.
			_thread = thread;
			thread.start();
			return true;
		}
		public void stop() { _thread = null; }
		public void destroy() { _thread = null; }
		public void initialize(VideoCaptureInitializeArgs args) { }
		public String[] getDeviceNames() { return _devices; }
		public int getFrontDeviceNumber() { return 0; }
		public int getRearDeviceNumber() { return 0; }
		public String getLabel() { return "colour"; }
		public Object getPreviewControl() { return null; }
	}

	/**
	 * Raises 20 ms of 48 kHz stereo PCM, every sample of one value, every 20 ms while running.
	 */
	static class ToneCapture extends AudioCaptureProvider
	{
		final short _sample;
		volatile Thread _thread;

		ToneCapture(short sample) { _sample = sample; }

		public boolean start()
		{
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					while (_thread == Thread.currentThread())
					{
						// 1920 samples are 960 stereo frames, which is 20 ms at 48 kHz.
						raiseFrame(tone(_sample, 960 * 2, 0));
						try { Thread.sleep(20); } catch (InterruptedException e) { return; }
					}
				}});
			thread.setDaemon(true);
			_thread = thread;
			thread.start();
			return true;
		}
		public void stop() { _thread = null; }
		public void destroy() { _thread = null; }
		public void initialize(AudioCaptureInitializeArgs args) { }
		public String[] getDeviceNames() { return new String[] { "tone" }; }
		public String getLabel() { return "tone"; }
	}

	/**
	 * A buffer of samples of one value, with index bytes before them and as many after.
	 */
	static AudioBuffer tone(short sample, int samples, int index)
	{
		// tone(16384, 100, 100) gives 400 bytes with the samples at 100 to 300. Every byte pair,
		// padding included, holds the sample, so a check can tell whether the padding was touched.
		byte[] data = new byte[2 * index + samples * 2];
		// Stops before a pair that would run past the end.
		for (int i = 0; i + 1 < data.length; i += 2)
		{
			SoundUtility.writePcmShort(sample, data, i);
		}
		return new AudioBuffer(data, index, samples * 2);
	}

	/**
	 * Records the frames it renders.
	 */
	static class FrameRender extends VideoRenderProvider
	{
		final AtomicInteger _count = new AtomicInteger();
		final AtomicInteger _destroyed = new AtomicInteger();
		/**
		 * The test thread reads the frames that render stores here.
		 */
		volatile VideoBuffer _last;

		public void render(VideoBuffer frame) { _last = frame; _count.incrementAndGet(); }
		public void initialize(VideoRenderInitializeArgs args) { }
		public void destroy() { _destroyed.incrementAndGet(); }
		public Object getControl() { return null; }
	}

	/**
	 * Records the frames it renders.
	 */
	static class SoundRender extends AudioRenderProvider
	{
		final AtomicInteger _count = new AtomicInteger();
		volatile AudioBuffer _last;

		public void render(AudioBuffer frame) { _last = frame; _count.incrementAndGet(); }
		public void initialize(AudioRenderInitializeArgs args) { }
		public void destroy() { }
	}

	/**
	 * Sends 16-bit PCM as it is, one frame a packet, with timestamps counted in sample frames.
	 */
	static class PcmCodec extends AudioCodec
	{
		long _timestamp;

		public byte[] encode(AudioBuffer frame)
		{
			byte[] data = new byte[frame.getLength()];
			// Copies only the valid range, skipping the buffer's padding.
			System.arraycopy(frame.getData(), frame.getIndex(), data, 0, data.length);
			return data;
		}
		public AudioBuffer decode(byte[] encodedFrame) { return new AudioBuffer(encodedFrame); }
		public RTPPacket[] packetize(byte[] encodedFrame)
		{
			RTPPacket packet = new RTPPacket(encodedFrame);
			packet.setTimestamp(_timestamp);
			// Advances by sample frames, so 3840 bytes of stereo 16-bit PCM move it by 960. The
			// mask wraps it at 32 bits, as RTP timestamps do.
			_timestamp = (_timestamp + encodedFrame.length / (2 * getChannels())) & 0xFFFFFFFFL;
			return new RTPPacket[] { packet };
		}
		public byte[] depacketize(RTPPacket packet) { return packet.getPayload(); }
		public void destroy() { }
		public void processRTCP(RTCPPacket[] rtcpPackets) { }
	}
}
