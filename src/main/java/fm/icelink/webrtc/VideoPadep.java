package fm.icelink.webrtc;

import fm.DateExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.icelink.RTPPacket;

/**
 * Provides base class for all video depacketizing and packetizing logic.
 */
public abstract class VideoPadep extends Padep
{
    private long _startTicks = -1;
    private long _frameCount;
	private long _lastLogFrameRateTimestamp;
	private long _logFrameRateIntervalTicks;
	
    /**
     * Gets the average frame rate.
     *
     * @return The average frame rate.
     */
    public int getAverageFrameRate() {
        // Returns -1 until getNextTimestamp has counted a first frame and at least one second (1e7
        // ticks) has passed since it. Integer division truncates: 59 frames over 2e7 ticks gives
        // 29.
        if (_frameCount == 0) return -1;
        long elapsedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow()) - _startTicks;
        if (elapsedTicks < (long)1e7) return -1; // Require 1 second to pass.
        return (int)((_frameCount * (long)1e7) / elapsedTicks);
    }

    /**
     * Gets the next timestamp required for RTP.
     *
     * @param clockRate The timestamp clock rate.
     * @return The next timestamp to use.
     */
    public long getNextTimestamp(int clockRate) {
        // Every call counts one frame, and the first call fixes the zero point, so the first
        // timestamp is 0. At a 90000 clock rate, 0.5 s (5e6 ticks) gives 45000.
        long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        if (_startTicks == -1) {
            _startTicks = ticks;
        }
        _frameCount++;
        logFrameRate(ticks);
        long elapsedTicks = ticks - _startTicks;
        long timestamp = (elapsedTicks * clockRate) / ((long)1e7);
        while (timestamp >= 0x0100000000L) {
            // Wrap around the 32-bit RTP timestamp range.
            timestamp -= 0x0100000000L;
        }
        return timestamp;
    }

    /**
     * Logs only with debug enabled and a rate available, then at most once per interval. The -1
     * sentinel makes the first log immediate.
     */
    private void logFrameRate(long nowTicks) {
        if (Log.getIsDebugEnabled() && getAverageFrameRate() >= 0) {
            if (_lastLogFrameRateTimestamp == -1 ||
				(nowTicks - _lastLogFrameRateTimestamp) > _logFrameRateIntervalTicks) {
                Log.debugFormat("Average video frame rate: {0}", new String[] { IntegerExtensions.toString(getAverageFrameRate()) });
                _lastLogFrameRateTimestamp = nowTicks;
            }
        }
    }

    /**
     * Packetizes an encoded video frame to an array of RTP packets.
     *
     * @param frame     Frame to packetize.
     * @param clockRate The timestamp clock rate.
     * @return An array of RTP packets.
     */
    public abstract RTPPacket[] packetize(byte[] frame, int clockRate);
	
	protected VideoPadep() {
        _frameCount = 0;
        _lastLogFrameRateTimestamp = -1;
        // 15e7 ticks is 15 seconds between frame-rate log lines.
        _logFrameRateIntervalTicks = (long)15e7;
    }
	
}// end class
