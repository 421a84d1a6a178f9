package fm.icelink.webrtc;

import fm.HashMapExtensions;
import fm.ManagedThread;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mixes multiple audio streams together.
 */
public class AudioMixer {
	private HashMap<String, AudioMixerSource> __sources;
	private Object __sourcesLock;
	private int __clockRate;
	private int __channels;
	private int __packetTime;

	/**
	 * Clock rate to use during mixing.
	 */
	public int getClockRate() {
		return __clockRate;
	}

	/**
	 * Channel count to use during mixing.
	 */
	public int getChannels() {
		return __channels;
	}

	/**
	 * Packet time to use during mixing.
	 */
	public int getPacketTime() {
		return __packetTime;
	}

	/**
	 * Number of sources in the mixer.
	 */
	public int getSourcesCount() {
		synchronized (__sourcesLock) {
			return fm.HashMapExtensions.getCount(__sources);
		}
	}

	/**
	 * Raised when a new mixed audio frame is ready.
	 */
	private volatile fm.SingleAction<AudioBuffer> _onFrame;
	public synchronized fm.SingleAction<AudioBuffer> addOnFrame(fm.SingleAction<AudioBuffer> value) {
		_onFrame = (fm.SingleAction) fm.Delegate.combine(_onFrame, value);
		return value;
	}
	public synchronized void removeOnFrame(fm.SingleAction<AudioBuffer> value) {
		_onFrame = (fm.SingleAction) fm.Delegate.remove(_onFrame, value);
	}

	private volatile boolean _threadActive = false;
	private volatile ManagedThread _thread;
	private Object _threadActiveLock = new Object();
	/**
	 * Adds a new source to the mixer.
	 * @param sourceId ID of the source to add.
	 * @param clockRate Source clock rate.
	 * @param channels Source channel count.
	 */
	public boolean addSource(String sourceId, int clockRate, int channels) throws Exception {
		synchronized (__sourcesLock) {
			if (!__sources.containsKey(sourceId)) {
				fm.HashMapExtensions.add(__sources, sourceId, new AudioMixerSource(clockRate, channels, this.getClockRate(), this.getChannels()));
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Adds a pending source frame.
	 * @param sourceId ID of the source.
	 * @param frame Pending audio frame.
	 */
	public boolean addSourceFrame(String sourceId, AudioBuffer frame) throws Exception {
		AudioMixerSource source = null;
		synchronized (__sourcesLock) {
			boolean foundSourceResult = false;
			fm.Holder<AudioMixerSource> sourceHolder = new fm.Holder<AudioMixerSource>(source);
			foundSourceResult = fm.HashMapExtensions.tryGetValue(__sources, sourceId, sourceHolder);
			source = sourceHolder.getValue();
			if (!foundSourceResult) {
				source = null;
				return false;
			}
		}

		if (source.write(frame)) {
			return true;
		}
		else {
			fm.Log.error(fm.StringExtensions.format("Could not resample audio buffer for {0} in audio mixer.", sourceId));
			return false;
		}
	}

	/**
	 * Removes a source from the mixer.
	 * @param sourceId ID of the source to remove.
	 */
	public boolean removeSource(String sourceId) {
		synchronized (__sourcesLock) {
			return fm.HashMapExtensions.remove(__sources, sourceId);
		}
	}

	/**
	 * Initializes a new instance of AudioMixer for mixing audio streams together.
	 * @param clockRate Clock rate to use during mixing.
	 * @param channels Channel count to use during mixing.
	 * @param packetTime Packet time to use during mixing.
	 */
	public AudioMixer(int clockRate, int channels, int packetTime) {
		__sources = new HashMap<String, AudioMixerSource>();
		__sourcesLock = new Object();

		__clockRate = clockRate;
		__channels = channels;
		__packetTime = packetTime;
	}

	private void loop(ManagedThread thread) {
		// The buffer holds one packet of 16-bit samples: clockRate * channels * 2 * packetTime /
		// 1000. For example, 48000 Hz, 2 channels and 20 ms gives 3840 bytes.
		byte[] mixedBytes = new byte[(int)((double)__clockRate * __channels * 2 * (__packetTime / 1000.0))];
		fm.ManagedStopwatch stopwatch = new fm.ManagedStopwatch();
		stopwatch.start();
		long ticks = 0;
		// This converts stopwatch ticks to milliseconds, so elapsed and ticks share the same unit.
		double multiplier = 1000.0 / fm.ManagedStopwatch.getFrequency();
		// Only the thread of the current run mixes, so a run stopped and started again within one
		// packet time leaves one loop.
		while (_threadActive && _thread == thread) {
			double elapsed = stopwatch.getElapsedTicks() * multiplier;
			// After a late wake-up, the loop emits several packets back to back so the output
			// keeps pace with wall time.
			while (ticks < elapsed) {
				// Sources are copied under the lock so that read() and the event handlers run
				// without holding it. A source removed meanwhile may still be read once.
				ArrayList<AudioMixerSource> sources = new ArrayList<AudioMixerSource>();
				synchronized (__sourcesLock) {
					for (AudioMixerSource source : HashMapExtensions.getValues(__sources)) {
						sources.add(source);
					}
				}

				fm.BitAssistant.set(mixedBytes, 0, fm.ArrayExtensions.getLength(mixedBytes), (byte)'\0');

				for (AudioMixerSource source : sources) {
					byte[] sourceBytes = source.read();
					if (sourceBytes != null) {
						for (int i = 0; i + 1 < fm.ArrayExtensions.getLength(mixedBytes); i += 2) {
							if (i + 1 < fm.ArrayExtensions.getLength(sourceBytes)) {
								// 16-bit little-endian samples are summed one by one and clamped
								// to the 16-bit range. Source samples beyond the mix length are
								// ignored, and shorter sources contribute only their own length.
								SoundUtility.writePcmShort((short)fm.MathAssistant.max(Short.MIN_VALUE, fm.MathAssistant.min(Short.MAX_VALUE, SoundUtility.readPcmShort(mixedBytes, i) + SoundUtility.readPcmShort(sourceBytes, i))), mixedBytes, i);
							}
						}
					}
				}

				fm.SingleAction<AudioBuffer> onFrame = _onFrame;
				if (onFrame != null) {
					// The same array is reused for every packet, so a handler that keeps the
					// buffer sees it overwritten by the next mix.
					onFrame.invoke(new AudioBuffer(mixedBytes, 0, fm.ArrayExtensions.getLength(mixedBytes)));
				}

				ticks += __packetTime;
			}

			fm.ManagedThread.sleep(__packetTime);
		}
		stopwatch.stop();
	}

	/**
	 * Starts the audio mixer.
	 */
	public boolean start() {
		synchronized (_threadActiveLock) {
			if (_threadActive) {
				return false;
			}

			_threadActive = true;
		}

		// An exception from the loop is logged and ends its run, so the mixer can be started again.
		ManagedThread thread = new ManagedThread(new fm.SingleAction<ManagedThread>() {
			public void invoke(ManagedThread t) {
				try {
					AudioMixer.this.loop(t);
				} catch (Exception exception) {
					// AVOID UNHANDLED EXCEPTION THROWN FROM SINGLE ACTION
					fm.Log.error("Audio mixer stopped on an error.", exception);
					synchronized (_threadActiveLock) {
						if (_thread == t) {
							_threadActive = false;
						}
					}
				}
			}
		});
		thread.setIsBackground(true);
		_thread = thread;
		thread.start();

		fm.Log.info("Started audio mixer.");

		return true;
	}

	/**
	 * Stops the audio mixer.
	 */
	public boolean stop() {
		synchronized (_threadActiveLock) {
			if (!_threadActive) {
				return false;
			}
			// This only clears the flag. The thread exits after its current sleep, at most one
			// packet time later, and a start before then gives the new run a thread of its own.
			_threadActive = false;
		}

		fm.Log.info("Stopped audio mixer.");

		return true;
	}
}
