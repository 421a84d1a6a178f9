package fm.icelink.webrtc;

import java.util.LinkedList;

/**
 * A source of an AudioMixer: converts the source's frames to the mixer's clock rate and channel
 * count and queues them until the mixer reads them.
 */
class AudioMixerSource {
	private int _channels;
	private int _mixChannels;
	private Resampler _resampler;
	private LinkedList<byte[]> _frames = new LinkedList<byte[]>();
	private Object _framesLock = new Object();

	/**
	 * Creates a new mixer source.
	 * @param clockRate Source clock rate.
	 * @param channels Source channel count.
	 * @param mixClockRate Mixer clock rate.
	 * @param mixChannels Mixer channel count.
	 */
	public AudioMixerSource(int clockRate, int channels, int mixClockRate, int mixChannels) throws Exception {
		_channels = channels;
		_mixChannels = mixChannels;
		// No resampler is needed when the rates match.
		if (clockRate != mixClockRate) {
			_resampler = new Resampler(clockRate, mixClockRate);
		}
	}

	/**
	 * Converts a frame and queues it. The frame itself is left as it was.
	 * @param frame A 16-bit PCM frame of the source.
	 * @return False when the frame could not be converted.
	 */
	public boolean write(AudioBuffer frame) throws Exception {
		// Wraps the same array in a new buffer, so the conversion cannot change the caller's index
		// or length.
		AudioBuffer converted = new AudioBuffer(frame.getData(), frame.getIndex(), frame.getLength());
		// When the clock rates match, the resampler passed is null.
		if (!Resampler.resampleAndConvert(converted, _resampler, _channels, _mixChannels)) {
			return false;
		}

		// Copies the result out, so the queue holds its own array whatever array converted ends up
		// pointing at.
		byte[] bytes = new byte[converted.getLength()];
		System.arraycopy(converted.getData(), converted.getIndex(), bytes, 0, bytes.length);
		synchronized (_framesLock) {
			// The queue has no limit; frames pile up for as long as the mixer does not read.
			_frames.add(bytes);
		}
		return true;
	}

	/**
	 * Takes the oldest converted frame, or null when none waits.
	 */
	public byte[] read() {
		synchronized (_framesLock) {
			// poll gives null on an empty queue rather than throwing.
			return _frames.poll();
		}
	}
}
