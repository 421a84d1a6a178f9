package fm.icelink.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import fm.DateExtensions;
import fm.icelink.RTPPacket;

/**
 * Base of the VP8 and H.264 accumulators. Holds RTP packets by timestamp and joins the packets of
 * one timestamp, in sequence order, into a frame once the marker packet and every packet before it
 * back to the one that starts the frame are in.
 */
abstract class RtpFrameAccumulator
{
    // A partial frame that got no packet for one second (1e7 ticks) is aged.
    private static final long _maxAgeTicks = 10000000L;

    /**
     * All held packets of every timestamp; each add scans this list once.
     */
    private ArrayList<RTPPacket> _packets = new ArrayList<RTPPacket>();
    private HashMap<Long, Long> _lastAddTicks = new HashMap<Long, Long>();

    /**
     * Adds a packet.
     *
     * @param packet The packet to add.
     * @return The frame the packet completes, or null. A duplicate packet is ignored.
     */
    public byte[] add(RTPPacket packet)
    {
        long timestamp = packet.getTimestamp();
        // Gathers the held packets that share the new packet's timestamp.
        ArrayList<RTPPacket> frame = new ArrayList<RTPPacket>();
        for (RTPPacket p : _packets)
        {
            if (p.getTimestamp() == timestamp)
            {
                if (p.getSequenceNumber() == packet.getSequenceNumber())
                {
                    // Same timestamp and sequence number: a duplicate, dropped before it is
                    // stored.
                    return null;
                }
                frame.add(p);
            }
        }
        frame.add(packet);
        _packets.add(packet);
        // Age counts from the latest packet of the timestamp, so a frame still receiving packets
        // is not aged.
        _lastAddTicks.put(timestamp, DateExtensions.getTicks(DateExtensions.getUtcNow()));

        Collections.sort(frame, new Comparator<RTPPacket>() {
            public int compare(RTPPacket item1, RTPPacket item2)
            {
                // Ordered by sequence number delta rather than by raw value.
                return RTPPacket.getSequenceNumberDelta(item1.getSequenceNumber(), item2.getSequenceNumber());
            }
        });
        // Not yet complete if the last packet lacks the marker or the first does not start a
        // frame. A later packet may complete it.
        if (!frame.get(frame.size() - 1).getMarker() || !isFrameStart(frame.get(0).getPayload()))
        {
            return null;
        }
        for (int i = 1; i < frame.size(); i++)
        {
            // Any gap means a missing packet: 10, 11, 13 waits for 12.
            if (RTPPacket.getSequenceNumberDelta(frame.get(i).getSequenceNumber(), frame.get(i - 1).getSequenceNumber()) != 1)
            {
                return null;
            }
        }

        // Complete: the packets leave even when they do not join into a valid frame.
        _packets.removeAll(frame);
        // Clearing the age entry keeps clearAged from visiting a timestamp that has no packets
        // left.
        _lastAddTicks.remove(timestamp);
        return join(frame);
    }

    /**
     * Drops the partial frames that have waited too long for their missing packets.
     *
     * @return The number of packets dropped.
     */
    public int clearAged()
    {
        long nowTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        int count = 0;
        // Iterates over a copy of the keys, since the loop removes from the map.
        for (Long timestamp : new ArrayList<Long>(_lastAddTicks.keySet()))
        {
            if (nowTicks - _lastAddTicks.get(timestamp) > _maxAgeTicks)
            {
                _lastAddTicks.remove(timestamp);
                // Walks backwards, so removing by index does not skip the next packet.
                for (int i = _packets.size() - 1; i >= 0; i--)
                {
                    if (_packets.get(i).getTimestamp() == timestamp)
                    {
                        _packets.remove(i);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Gets whether a payload starts a frame.
     */
    protected abstract boolean isFrameStart(byte[] payload);

    /**
     * Joins the payloads of a complete frame's packets, in sequence order, into the frame, or
     * returns null when they do not form one.
     */
    protected abstract byte[] join(ArrayList<RTPPacket> packets);
}
