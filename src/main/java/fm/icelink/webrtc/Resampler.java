package fm.icelink.webrtc;

/**
 * Resamples 16-bit PCM audio from one clock rate to another by linear interpolation.
 */
public class Resampler {
	private int _inputClockRate;
	private int _outputClockRate;

	/**
	 * Creates a new resampler.
	 * @param inputClockRate The clock rate of the input audio.
	 * @param outputClockRate The clock rate of the output audio.
	 */
	public Resampler(int inputClockRate, int outputClockRate) throws Exception {
		_inputClockRate = inputClockRate;
		_outputClockRate = outputClockRate;
	}

	/**
	 * Resamples interleaved 16-bit PCM. For example, 160 samples at 8000 Hz give 960 at 48000 Hz.
	 * @param data The PCM bytes.
	 * @param index The index of the first byte.
	 * @param length The number of bytes.
	 * @param channels The number of interleaved channels.
	 * @return The resampled PCM bytes.
	 */
	public byte[] resample(byte[] data, int index, int length, int channels) {
		// A trailing partial frame is ignored. Empty input gives empty output.
		int inputFrames = length / (2 * channels);
		// The product is computed as a long so frames times rate cannot overflow. Truncates: 100
		// frames from 44100 to 8000 Hz give 18, not 18.14.
		int outputFrames = (int)((long)inputFrames * _outputClockRate / _inputClockRate);
		byte[] output = new byte[outputFrames * channels * 2];
		for (int i = 0; i < outputFrames; i++) {
			// Each output sample lies between two input samples; the last one has no successor.
			double position = (double)i * _inputClockRate / _outputClockRate;
			int before = (int)position;
			// Clamped so the last output samples repeat the final frame instead of reading past
			// the input.
			int after = fm.MathAssistant.min(before + 1, inputFrames - 1);
			double fraction = position - before;
			for (int c = 0; c < channels; c++) {
				short a = SoundUtility.readPcmShort(data, index + (before * channels + c) * 2);
				short b = SoundUtility.readPcmShort(data, index + (after * channels + c) * 2);
				// The interpolated value lies between a and b, so it fits in a short.
				SoundUtility.writePcmShort((short)Math.round(a + (b - a) * fraction), output, (i * channels + c) * 2);
			}
		}
		return output;
	}

	/**
	 * Resamples the buffer when a resampler is given, then converts mono to stereo (each sample
	 * goes to both channels) or stereo to mono (the average of the two). The buffer is changed
	 * to hold the result.
	 * @param buffer The 16-bit PCM buffer.
	 * @param resampler The resampler, or null to keep the clock rate.
	 * @param inputChannels The channel count of the buffer.
	 * @param outputChannels The channel count wanted.
	 * @return False when the channel counts are not 1 or 2.
	 */
	public static boolean resampleAndConvert(AudioBuffer buffer, Resampler resampler, int inputChannels, int outputChannels) throws Exception {
		if (inputChannels < 1 || inputChannels > 2 || outputChannels < 1 || outputChannels > 2) {
			return false;
		}

		if (resampler != null) {
			// Resampled first, at inputChannels, before the channel conversion.
			setData(buffer, resampler.resample(buffer.getData(), buffer.getIndex(), buffer.getLength(), inputChannels));
		}

		if (inputChannels != outputChannels) {
			byte[] data = buffer.getData();
			int index = buffer.getIndex();
			int frames = buffer.getLength() / (2 * inputChannels);
			byte[] output = new byte[frames * outputChannels * 2];
			for (int i = 0; i < frames; i++) {
				if (inputChannels == 1) {
					short sample = SoundUtility.readPcmShort(data, index + i * 2);
					// A stereo output frame is 4 bytes, and the sample fills both halves.
					SoundUtility.writePcmShort(sample, output, i * 4);
					SoundUtility.writePcmShort(sample, output, i * 4 + 2);
				}
				else {
					// Summed as int so two loud samples cannot overflow a short. For example,
					// 30000 and 30000 average to 30000.
					int left = SoundUtility.readPcmShort(data, index + i * 4);
					int right = SoundUtility.readPcmShort(data, index + i * 4 + 2);
					SoundUtility.writePcmShort((short)((left + right) / 2), output, i * 2);
				}
			}
			setData(buffer, output);
		}

		return true;
	}

	/**
	 * The result starts at 0 with its own length, so the old index no longer applies.
	 */
	private static void setData(AudioBuffer buffer, byte[] data) {
		buffer.setData(data);
		buffer.setIndex(0);
		buffer.setLength(data.length);
	}
}
