package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.DoubleFunction;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.icelink.CompareResult;
import fm.icelink.RTPPacket;
import fm.icelink.Sort;

/**
 * Holds received RTP packets sorted by sequence number and releases them once the RTP timestamps
 * they span exceed getLength() milliseconds. A packet arriving at or behind the last released one
 * is dropped and may grow the length.
 */
class RemoteCaptureJitterBuffer
{
    private java.util.ArrayList<RTPPacket> _buffer = new java.util.ArrayList<RTPPacket>();

        public int getClockRate()
        {
            return _clockRate;
        }

        private void setClockRate(int value)
        {
            _clockRate = value;
        }
    private int _clockRate;

        private int getDeltaMillis()
        {
            // An empty buffer gives -1, which ends the pull loop for any non-negative length.
            if (ArrayListExtensions.getCount(_buffer) == 0)
            {
                return -1;
            }

            // Span from the first to the last packet in sequence order, in ms: 9000 ticks at
            // clockRate 90000 gives 9000 * 1000 / 90000 = 100. Each call advances the rollover
            // state in getLongTimestamp twice.
            int deltaMillis = (int)((getLongTimestamp(ArrayListExtensions.getItem(_buffer).get(ArrayListExtensions.getCount(_buffer) - 1).getTimestamp()) - getLongTimestamp(ArrayListExtensions.getItem(_buffer).get(0).getTimestamp())) * 1000 / getClockRate());
            if (deltaMillis < 0)
            {
                Log.debug("Timestamp reset detected on the remote stream.");
                // While the span stays negative, pull keeps removing packets one at a time until
                // it is non-negative or the buffer is empty.
                return getLength() + 1; // Force a release to dispose of the current data and reset the timeline.
            }
            else
            {
                return deltaMillis;
            }
        }

        public int getLength()
        {
            return _length;
        }

        private void setLength(int value)
        {
            _length = value;
        }
    private int _length;

        /**
         * Extends a 32-bit RTP timestamp to 64 bits by counting rollovers. This is stateful, so
         * the order of calls matters. With a counter of 1, timestamp 5 gives 4294967296 + 5 =
         * 4294967301.
         */
        private long getLongTimestamp(long timestamp)
        {
            long longTimestamp;

            if (_highestTimestamp == -1)
            {
                // First packet.
                _highestTimestamp = timestamp;
                longTimestamp = timestamp;
            }
            else if (_highestTimestamp < 2147483648L)
            {
                // Nothing much to consider here. Just keep updating the highest timestamp(ish). Account
                // for the edge case of missing packets at the beginning of a rollover interval where
                // the timestamp delta from _highestTimestamp would ordinarily trigger a rollover to restart.
                if (timestamp - _highestTimestamp > 2147483648L)
                {
                    // Special case: Ignore rollover by not adding 2^32.
                    longTimestamp = 4294967296L * ((_timestampRolloverCounter - 1) % 4294967296L) + timestamp;
                }
                else
                {
                    longTimestamp = 4294967296L * _timestampRolloverCounter + timestamp;
                    _highestTimestamp = MathAssistant.max(_highestTimestamp, timestamp);
                }
            }
            // Rollover time!
            else if (_highestTimestamp - 2147483648L > timestamp)
            {
                // Rollover!
                _timestampRolloverCounter = (_timestampRolloverCounter + 1) % 4294967296L;
                // After a rollover the highest value restarts from the new small timestamp, so the
                // next packets fall into the lower-half branch.
                _highestTimestamp = timestamp;
                longTimestamp = 4294967296L * _timestampRolloverCounter + timestamp;
            }
            // Still near the end of the rollover period.
            else
            {
                // Account for the edge case where here we have receieved some of the very first
                // packets at the beginning of the next rollover interval. Just keep updating the
                // highest numbertimestamp in this case but ignore a rollover.
                longTimestamp = 4294967296L * _timestampRolloverCounter + timestamp;
                _highestTimestamp = MathAssistant.max(_highestTimestamp, timestamp);
            }

            return longTimestamp;
        }

    private long _timestampRolloverCounter;
    private long _highestTimestamp;

        public int getMaxLength()
        {
            return _maxLength;
        }

        private void setMaxLength(int value)
        {
            _maxLength = value;
        }
    private int _maxLength;

        public int getMinLength()
        {
            return _minLength;
        }

        private void setMinLength(int value)
        {
            _minLength = value;
        }
    private int _minLength;

        public String getName()
        {
            return _name;
        }

        private void setName(String value)
        {
            _name = value;
        }
    private String _name;

        /* Constructors */

        public RemoteCaptureJitterBuffer(String name, int clockRate, int length, int maxLength)
        {
            super();
            _lastIncreaseTimestamp = -1;
            // Each increase adds 10 ms.
            _increaseMillis = 10;
            // Ten million ticks of 100 ns: one second between increases.
            _minIncreaseInterval = 10000000;
            _timestampRolloverCounter = 0;
            // -1 marks that no timestamp has been seen yet.
            _highestTimestamp = -1;

            setName(name);
            setLength(length);
            setMaxLength(maxLength);
            setClockRate(clockRate);
        }

        /* Public Methods */

        public RTPPacket[] pull()
        {
            java.util.ArrayList<RTPPacket> output = new java.util.ArrayList<RTPPacket>();

            // Removing the oldest packet shrinks the span, so the loop stops once the buffered
            // span fits in the length.
            while (getDeltaMillis() > getLength())
            {
                RTPPacket nextPacket = ArrayListExtensions.getItem(_buffer).get(0);
                // Remembered so that push rejects any packet at or behind what has already been
                // released.
                _lastReturnedSequenceNumber = nextPacket.getSequenceNumber();
                output.add(nextPacket);
                ArrayListExtensions.removeAt(_buffer, 0);
            }

            return output.toArray(new RTPPacket[0]);
        }

        public boolean push(RTPPacket rtpPacket)
        {
            // Don't insert if the packet is old.
            if (_lastReturnedSequenceNumber != -1)
            {
                int delta = RTPPacket.getSequenceNumberDelta(rtpPacket.getSequenceNumber(), _lastReturnedSequenceNumber);
                if (delta <= 0)
                {
                    // A late arrival means the buffer was too short. Growth is rate-limited so a
                    // burst of late packets counts once.
                    if (canIncreaseLength())
                    {
                        increaseLength();
                    }
                    return false;
                }
            }

            _buffer.add(rtpPacket);
            final RemoteCaptureJitterBuffer jitterBuffer = this;
            // The whole list is re-sorted on every push, so sequence order holds even for
            // out-of-order arrivals.
            Sort.quickSort(_buffer, new DoubleFunction<RTPPacket, RTPPacket, CompareResult>() {
                @Override
                public CompareResult invoke(RTPPacket item1, RTPPacket item2)
                {
                    try
                    {
                        return jitterBuffer.compareSequenceNumbers(item1, item2);
                    }
                    catch (Exception ex) { // Suppress to please compiler. Exception will never be thrown.
                        return null;
                    }
                }
            });

            return true;
        }

        /* Private Methods */

        private int _lastReturnedSequenceNumber = -1;
        private boolean canIncreaseLength()
        {
            return _lastIncreaseTimestamp == -1 || DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastIncreaseTimestamp > _minIncreaseInterval;
        }

        private CompareResult compareSequenceNumbers(RTPPacket item1, RTPPacket item2)
        {
            int delta = RTPPacket.getSequenceNumberDelta(item1.getSequenceNumber(), item2.getSequenceNumber());
            if (delta > 0)
            {
                return CompareResult.Positive;
            }
            else if (delta < 0)
            {
                return CompareResult.Negative;
            }
            else
            {
                return CompareResult.Equal;
            }
        }

        private long _lastIncreaseTimestamp;
        private int _increaseMillis;
        private int _minIncreaseInterval;
        private void increaseLength()
        {
            // Capped at maxLength. For example, length 50 with max 55 becomes 55, not 60.
            int newLength = MathAssistant.min(getLength() + _increaseMillis, getMaxLength());
            if (newLength != getLength())
            {
                Log.infoFormat("Increasing {0} jitter buffer length to {1} ms.", getName(), IntegerExtensions.toString(newLength));
                setLength(newLength);
            }

            // Stamped even when the cap blocked a change, so attempts stay rate-limited.
            _lastIncreaseTimestamp = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }
}
