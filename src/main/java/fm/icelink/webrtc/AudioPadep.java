package fm.icelink.webrtc;

import fm.DateExtensions;
import fm.icelink.RTPPacket;

public abstract class AudioPadep extends Padep {
	private long _startTicks = -1;
	private long _nextTimestamp;
	private long _lastTimestamp;
	private boolean _disableTimestampReset;
	private int __timestampResetInterval;

	/**
	 * Initializes a new instance of AudioPadep.
	 */
	protected AudioPadep() {
		__timestampResetInterval = 1000;
		_nextTimestamp = 0;
		_lastTimestamp = -1;
	}

	/**
	 * Disables timestamp reset.
	 */
	public boolean getDisableTimestampReset() {
		return _disableTimestampReset;
	}
	public void setDisableTimestampReset(boolean value) {
		_disableTimestampReset = value;
	}

	public abstract RTPPacket[] packetize(byte[] bytes, int index, int count);

	/**
	 * Gets the value representing the next timestamp.
	 * @param clockRate Clock rate (samples/sec)
	 * @param packetTime Packet time (ms)
	 */
	public long getNextTimestamp(int clockRate, int packetTime) {
		return this.getNextTimestamp(clockRate, packetTime, false);
	}
	public long getNextTimestamp(int clockRate, int packetTime, boolean resetTimestamp) {
		// Ticks are 100 ns units, so 10,000,000 ticks make one second, and the reset interval in
		// ms is multiplied by 10,000.
		long nowTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
		if (_startTicks == -1) {
			_startTicks = nowTicks;
		}
		long nextTimestamp = _nextTimestamp;
		// At 8000 Hz and 20 ms this gives 160 timestamp units per packet. Integer division
		// truncates when packetTime * clockRate is not a multiple of 1000.
		int timestampIncrement = packetTime * clockRate / 1000;
		if (!this.getDisableTimestampReset()) {
			long ticksSinceStart = nowTicks - _startTicks;
			long timestampTicksSinceStart = nextTimestamp * 10000000L / clockRate;
			long ticksDiff = ticksSinceStart - timestampTicksSinceStart;
			if (resetTimestamp) {
				if (fm.Log.getIsInfoEnabled()) {
					fm.Log.info("Audio timestamp reset requested.");
				}
			}
			else if (ticksDiff > (this.getTimestampResetInterval() * 10000)) {
				resetTimestamp = true;
				if (fm.Log.getIsInfoEnabled()) {
					fm.Log.info("Audio leap detected. Resetting timestamp using wall clock.");
				}
			}

			if (resetTimestamp) {
				{
					//Reset timestamp using wall clock.
					nextTimestamp = ticksSinceStart * clockRate / 10000000L;
					// The reset timestamp is aligned down to a whole packet increment and then
					// kept strictly above the last one issued, so timestamps never repeat or go
					// backwards.
					nextTimestamp = nextTimestamp - (nextTimestamp % timestampIncrement);
					while (nextTimestamp <= _lastTimestamp) {
						nextTimestamp += timestampIncrement;
					}
				}
			}
		}
		_nextTimestamp = nextTimestamp + timestampIncrement;
		_lastTimestamp = nextTimestamp;
		// Wrap into the 32-bit RTP timestamp range.
		while (nextTimestamp >= 4294967296L) {
			nextTimestamp = nextTimestamp - 4294967296L;
		}
		return nextTimestamp;
	}

	/**
	 * Timestamp reset interval that defines when the timestamps will reset if too large of a delay is detected.
	 */
	public int getTimestampResetInterval() {
		return __timestampResetInterval;
	}
	public void setTimestampResetInterval(int value) {
		__timestampResetInterval = value;
	}
}
