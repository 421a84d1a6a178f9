package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.DateExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.LongExtensions;
import fm.MathAssistant;
import fm.ParseAssistant;
import fm.icelink.RTCPFbGenericNack;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTPPacket;

/**
 * Ring buffer of received RTP packets addressed by extended sequence number. read returns a stored
 * packet or builds a generic NACK for a missing one.
 */
class RemoteCaptureNackBuffer
{
    private java.util.HashMap<String, String> _recentNackedPacketIndexes;

        public int getLength()
        {
            return _length;
        }

        private void setLength(int value)
        {
            _length = value;
        }
    private int _length;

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

        public String getName()
        {
            return _name;
        }

        private void setName(String value)
        {
            _name = value;
        }
    private String _name;

        public int getRetransmissionTimeout()
        {
            return _retransmissionTimeout;
        }

        public void setRetransmissionTimeout(int value)
        {
            _retransmissionTimeout = value;
        }
    private int _retransmissionTimeout;

        /* Constructors */

        public RemoteCaptureNackBuffer(String name, int size)
        {
            super();
            // -1 in the "highest" fields means nothing has been seen yet.
            _highestPacketIndex = 0;
            _sequenceNumberRolloverCounter = 0;

            _highestSequenceNumber = -1;
            _timestampRolloverCounter = 0;
            _highestTimestamp = -1;

            setName(name);
            // size must be positive. A zero-length buffer makes the modulus in write and getPacket
            // throw ArithmeticException.
            _buffer = new RTPPacket[size];
            _recentTimestampsUsedToNack = new java.util.ArrayList<String>();
            _recentNackedPacketIndexes = new java.util.LinkedHashMap<String, String>();
        }

        /* Public Methods */

        public RTPPacket read(int sequenceNumber, long lastWrittenTimestamp, Holder<RTCPGenericNackPacket> rtcpGenericNack) throws Exception
        {
            // This also advances the sequence rollover state, so reads affect how later sequence
            // numbers are extended.
            long packetIndex = getPacketIndex(sequenceNumber);

            // The packet is newer than the most recently received packet. No nacking needed here.
            if (packetIndex > _highestPacketIndex)
            {
                rtcpGenericNack.setValue(null);
                return null;
            }

            // The requested packet exists and hasn't been overwritten. Return it.
            RTPPacket rtpPacket = getPacket(packetIndex);
            if (rtpPacket != null)
            {
                // A successful read frees this timestamp, so a later miss under it can NACK again.
                _recentTimestampsUsedToNack.remove(LongExtensions.toString(rtpPacket.getTimestamp()));
                rtcpGenericNack.setValue(null);
                return rtpPacket;
            }

            // Throttle NACKs to a max of one per retransmission timeout per packet.
            long nowMillis = DateExtensions.getTicks(DateExtensions.getUtcNow()) / 10000;
            String packetIndexKey = LongExtensions.toString(packetIndex);
            if (_recentNackedPacketIndexes.containsKey(packetIndexKey))
            {
                long lastNackTime = ParseAssistant.parseLongValue(HashMapExtensions.getItem(_recentNackedPacketIndexes).get(packetIndexKey));
                if (lastNackTime > 0)
                {
                    // We have nacked this packet previously and we are within the timeout window. Don't nack again.
                    long delta = nowMillis - lastNackTime;
                    if (delta < getRetransmissionTimeout())
                    {
                        rtcpGenericNack.setValue(null);
                        return null;
                    }
                }
            }

            // Don't send a NACK if we've received a different packet with the same timestamp since our
            // last call. This covers the case where we have encountered someone calling read() with junk
            // and allows us to continue to read more packets from the SSRC.
            if (lastWrittenTimestamp != -1)
            {
                String lastWrittenTimestampString = LongExtensions.toString(lastWrittenTimestamp);
                // This timestamp already produced a NACK, so none is sent again. rtpPacket is null
                // at this point.
                if (_recentTimestampsUsedToNack.contains(lastWrittenTimestampString))
                {
                    rtcpGenericNack.setValue(null);
                    return rtpPacket;
                }

                // Entries leave this list when a packet with the same timestamp is later read
                // successfully, or, oldest first, when it outgrows the buffer.
                _recentTimestampsUsedToNack.add(lastWrittenTimestampString);
                if (_recentTimestampsUsedToNack.size() > ArrayExtensions.getLength(_buffer)) _recentTimestampsUsedToNack.remove(0);
            }

            // How far the requested packet lies behind the highest written one.
            long delta = _highestPacketIndex - packetIndex;
            // The NACK time feeds the throttle above. No more entries are kept than the buffer has
            // slots, the oldest leaving first.
            HashMapExtensions.getItem(_recentNackedPacketIndexes).put(packetIndexKey, LongExtensions.toString(nowMillis));
            if (_recentNackedPacketIndexes.size() > ArrayExtensions.getLength(_buffer)) _recentNackedPacketIndexes.remove(_recentNackedPacketIndexes.keySet().iterator().next());
            rtcpGenericNack.setValue(new RTCPGenericNackPacket());
            RTCPFbGenericNack fb = new RTCPFbGenericNack();
            fb.setPacketId(sequenceNumber); // The requested packet wasn't found. Tell the client.

            // The bitmask covers the next 16 packets, but only those strictly before the highest
            // index. With highest 110 and requested 100, delta is 10, so bits 1 to 9 cover packets
            // 101 to 109.
            for (int i = 1; i <= 16; i++)
            {
                if (delta > i)
                {
                    fb.setLostPacketIdPlus(i, getPacket(packetIndex + i) == null);
                }
            }
            rtcpGenericNack.getValue().addGenericNACK(fb);
            return null;
        }

        public boolean write(RTPPacket rtpPacket)
        {
            // Don't write a packet that will overwrite an already received and newer packet.
            long packetIndex = getPacketIndex(rtpPacket.getSequenceNumber());
            int bufferIndex = Math.floorMod(packetIndex, ArrayExtensions.getLength(_buffer));
            RTPPacket currentRTPPacket = _buffer[bufferIndex];
            // Both timestamps are extended before comparing so a newer packet across a timestamp
            // rollover still counts as newer. Each call advances the timestamp rollover state.
            if (currentRTPPacket != null && getLongTimestamp(currentRTPPacket.getTimestamp()) > getLongTimestamp(rtpPacket.getTimestamp()))
            {
                return false;
            }

            _buffer[bufferIndex] = rtpPacket;
            _highestPacketIndex = MathAssistant.max(_highestPacketIndex, packetIndex);
            return true;
        }

        /* Private Methods */

        private long _highestPacketIndex;
        private RTPPacket getPacket(long packetIndex)
        {
            // Slot is the index modulo the buffer size. With size 128, index 65540 lands in slot
            // 4, and index -6, a packet from before the wrap when the stream began low, in 122.
            int bufferIndex = Math.floorMod(packetIndex, ArrayExtensions.getLength(_buffer));
            RTPPacket rtpPacket = _buffer[bufferIndex];

            // The packet was overwritten.
            if (rtpPacket == null || rtpPacket.getSequenceNumber() != Math.floorMod(packetIndex, 65536))
            {
                // A slot is shared by every index congruent modulo the size, so the stored
                // sequence number must equal this index modulo 65536.
                return null;
            }

            return rtpPacket;
        }

        private long _sequenceNumberRolloverCounter;
        private int _highestSequenceNumber;
        /**
         * Extends a 16-bit sequence number as 65536 * rolloverCounter + sequenceNumber. With
         * highest 65530 and seq 3, 65530 - 32768 > 3 counts as a rollover: the counter becomes 1
         * and the index 65539.
         */
        private long getPacketIndex(int sequenceNumber)
        {
            long packetIndex;

            if (_highestSequenceNumber == -1)
            {
                _highestSequenceNumber = sequenceNumber;
                packetIndex = sequenceNumber;
            }
            else if (_highestSequenceNumber < 32768L)
            {
                // Nothing much to consider here. Just keep updating the highest sequence number(ish). Account
                // for the edge case of missing packets at the beginning of a rollover interval where
                // the sequence number delta from _highestSequenceNumber would ordinarily trigger a rollover to restart.
                if (sequenceNumber - _highestSequenceNumber > 32768)
                {
                    // Special case: Ignore rollover by not adding 2^16.
                    packetIndex = 65536L * ((_sequenceNumberRolloverCounter - 1) % 4294967296L) + sequenceNumber;
                }
                else
                {
                    packetIndex = 65536L * _sequenceNumberRolloverCounter + sequenceNumber;
                    _highestSequenceNumber = MathAssistant.max(_highestSequenceNumber, sequenceNumber);
                }
            }
            // Rollover time!
            else if (_highestSequenceNumber - 32768 > sequenceNumber)
            {
                // Rollover!
                _sequenceNumberRolloverCounter = (_sequenceNumberRolloverCounter + 1) % 4294967296L;
                _highestSequenceNumber = sequenceNumber;
                packetIndex = 65536L * _sequenceNumberRolloverCounter + sequenceNumber;
            }
            // Still near the end of the rollover period.
            else
            {
                // Account for the edge case where here we have receieved some of the very first
                // packets at the beginning of the next rollover interval. Just keep updating the
                // highest number in this case but ignore a rollover.
                packetIndex = 65536L * _sequenceNumberRolloverCounter + sequenceNumber;
                // A number within half the range of the highest is treated as the same cycle, so
                // late packets from just before the wrap keep their counter.
                _highestSequenceNumber = MathAssistant.max(_highestSequenceNumber, sequenceNumber);
            }

            return packetIndex;
        }

        // A modulus operation turns the sequence number into an index to find the place in the buffer
        // where a particular packet would be located (if that packet hasn't been overwritten). To actually
        // check for packet existance, the packet's number is read and must match the requested number parameter.
        private RTPPacket[] _buffer;

        // When a client tries to read a packet, they may simultaneously try to NACK if the packet does not
        // exist. To prevent attempts to re-send the NACK again and again over a short period, this collection
        // contains the recent timestamps that were used to NACK. To return a valid NACK eventually, a NACK
        // timestamp is only added to this collection when it differs from the most recent read timestamp.
        private java.util.ArrayList<String> _recentTimestampsUsedToNack;
}
