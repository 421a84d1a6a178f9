/*
 * Exercises the FEC receiver end to end. Each test builds media frames with a frame generator and
 * computes FEC packets over them with an FEC context. It then wraps chosen media and FEC packets
 * as RED packets, feeds them to the receiver, calls processReceivedFec and checks what the
 * receiver delivered. Every delivered packet, received or recovered, reaches a callback that
 * appends it to a shared list; verifyReconstructedMediaPacket checks and empties that list after
 * each step, so each check counts only the deliveries since the previous one. Loss is simulated by
 * never adding a packet, and a failed check throws an Exception that runAll lets propagate.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.DoubleAction;
import fm.icelink.RTPPacket;

import java.util.ArrayList;

/**
 * Each instance owns one receiver, one FEC context, one generator and one callback list, so
 * receiver state lives for exactly one test.
 */
public class FecReceiverTest
{
	/**
	 * Throws a plain Exception instead of using the Java assert statement, so checks run whether
	 * or not the JVM has assertions enabled.
	 */
	private static void assertIsTrue(boolean condition) throws Exception {
        if (!condition) {
            throw new Exception("Assertion failed.");
        }
    }

    /**
     * Packets handed to the receiver's callback, in delivery order; filled by rtpDataCallback and
     * emptied by verifyReconstructedMediaPacket.
     */
    private ArrayList<FecRawPacket> _callbackPackets;
    private FrameGenerator _generator;
    private FecContext _fec;
    private FecReceiver _receiverFec;

    /**
     * Wraps an FEC packet as RED through the generator and hands it to the receiver with the RED
     * packet's own header length, sequence number, data and length. The test fails if the receiver
     * rejects it, and callers follow each add with processReceivedFec before checking deliveries.
     */
    private void buildAndAddRedFecPacket(FecRawPacket packet) throws Exception {
        FecRtpPacket fecRedPacket = _generator.buildFecRedPacket(packet);
        assertIsTrue(_receiverFec.addReceivedRedPacket(fecRedPacket.getRtpHeaderLength(), FrameGenerator.getRtpSequenceNumber(fecRedPacket.getData()), fecRedPacket.getData(), fecRedPacket.getLength(), 0x60));
    }

    /**
     * Same as buildAndAddRedFecPacket but for a media packet, built with buildMediaRedPacket; both
     * pass the same final argument to the receiver.
     */
    private void buildAndAddRedMediaPacket(FecRtpPacket packet) throws Exception {
        FecRtpPacket fecRedPacket = _generator.buildMediaRedPacket(packet);
        assertIsTrue(_receiverFec.addReceivedRedPacket(fecRedPacket.getRtpHeaderLength(), FrameGenerator.getRtpSequenceNumber(fecRedPacket.getData()), fecRedPacket.getData(), fecRedPacket.getLength(), 0x60));
    }

    /**
     * Empties the list by removing index 0 until the count is zero. Only this list is emptied, so
     * packet objects shared with another list, such as the matching media_rtp_packets, stay
     * reachable there.
     */
    private void deletePackets(ArrayList<FecRawPacket> packets)
    {
        while (ArrayListExtensions.getCount(packets) != 0)
        {
            ArrayListExtensions.removeAt(packets, 0);
        }
    }

    public FecReceiverTest()
    {
        _callbackPackets = new ArrayList<FecRawPacket>();
        _fec = new FecContext();
        {
            final FecReceiverTest outer = this;
            // The receiver reports each delivered packet through this callback; any exception from
            // rtpDataCallback is caught and ignored here.
            _receiverFec = new FecReceiver((new DoubleAction<FecRawPacket,Boolean>() {
                public void invoke(FecRawPacket packet, Boolean recovered) {
                    try {
                        outer.rtpDataCallback(packet, recovered);
                    }
                    catch (Exception ex) {}
                }
            }));
        }

        _generator = new FrameGenerator();
    }

    private void generateFEC(ArrayList<FecRawPacket> media_packets, ArrayList<FecRawPacket> fec_packets, int num_fec_packets) throws Exception {
        // Protection is scaled to 0..255 of the media count with truncating integer division. For
        // example, 1 FEC over 2 media gives 127, 2 over 2 gives 255, and 1 over 48 gives 5. An
        // empty media list would divide by zero.
        int protection_factor = num_fec_packets * 255 / ArrayListExtensions.getCount(media_packets);
        // Generation must succeed and must yield exactly the requested number of FEC packets
        // despite the rounding of protection_factor.
        assertIsTrue(_fec.generate(media_packets, protection_factor, 0, false, FecMaskType.Bursty, fec_packets));
        assertIsTrue(num_fec_packets == ArrayListExtensions.getCount(fec_packets));
    }

    /**
     * Starts a new frame of num_media_packets in the generator and creates one packet per
     * nextPacket call. The first argument runs upward from frame_offset, and the second is the RTP
     * header length plus 10.
     */
    private void generateFrame(int num_media_packets, int frame_offset, ArrayList<FecRtpPacket> media_rtp_packets, ArrayList<FecRawPacket> media_packets) {
        _generator.newFrame(num_media_packets);
        for (int i = 0; i < num_media_packets; i++)
        {
            media_rtp_packets.add(_generator.nextPacket(frame_offset + i, RTPPacket.getHeaderLength() + 10));
            // Adds the packet just created, the last element of media_rtp_packets, to
            // media_packets as well, so both lists share the same objects in the same order.
            media_packets.add(ArrayListExtensions.getItem(media_rtp_packets).get(ArrayListExtensions.getCount(media_rtp_packets) - 1));
        }
    }

    /**
     * The recovered flag is ignored; tests tell received packets from recovered ones only by count
     * and content.
     */
    private void rtpDataCallback(FecRawPacket packet, boolean recovered)
    {
        _callbackPackets.add(packet);
    }

    /**
     * A fresh instance per test keeps receiver and callback state from leaking between tests; the
     * first failing check throws, and the remaining tests do not run.
     */
    public static void runAll() throws Exception {
        new FecReceiverTest().testTwoMediaOneFec();
        new FecReceiverTest().testTwoMediaTwoFec();
        new FecReceiverTest().testTwoFramesOneFec();
        new FecReceiverTest().testOneCompleteOneUnrecoverableFrame();
        new FecReceiverTest().testMaxFramesOneFec();

        new FecReceiverTest().testTooManyFrames();
        new FecReceiverTest().testPacketNotDroppedTooEarly();
        new FecReceiverTest().testPacketDroppedWhenTooOld();
        new FecReceiverTest().testOldFecPacketDropped();
    }

    /**
     * Forty-eight single-packet frames share one FEC packet. Every media packet except the first
     * arrives and is delivered once unchanged. When the FEC packet arrives last, the first packet
     * must be recovered with identical data and length.
     */
    public void testMaxFramesOneFec() throws Exception {
        int num_fec_packets = 1;
        int num_frames = 48;
        ArrayList<FecRtpPacket> media_rtp_packets = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets = new ArrayList<FecRawPacket>();
        for (int i = 0; i < num_frames; i++)
        {
            generateFrame(1, i, media_rtp_packets, media_packets);
        }
        ArrayList<FecRawPacket> fec_packets = new ArrayList<FecRawPacket>();
        generateFEC(media_packets, fec_packets, num_fec_packets);
        int fec_index = 0;
        // Skip the first media packet so that it has to be recovered from FEC.
        for (int frame_offset = 1; frame_offset != ArrayListExtensions.getCount(media_rtp_packets); frame_offset++)
        {
            buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset));
            assertIsTrue(_receiverFec.processReceivedFec());
            verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        }
        // The FEC packet arrives only after all 47 other media packets, and processing must then
        // yield exactly one callback, the recovered first packet.
        buildAndAddRedFecPacket(ArrayListExtensions.getItem(fec_packets).get(fec_index));
        int frame_offset = 0;
        assertIsTrue(_receiverFec.processReceivedFec());
        verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        deletePackets(media_packets);
    }

    /**
     * Runs 49 iterations (98 / 2), each making a two-packet frame with one FEC packet and
     * delivering only that FEC packet. With both media packets of the frame missing, each step
     * must deliver nothing.
     */
    public void testOldFecPacketDropped() throws Exception {
        int num_frames = 98;
        ArrayList<FecRtpPacket> media_rtp_packets = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets = new ArrayList<FecRawPacket>();
        for (int j = 0; j < num_frames / 2; j++)
        {
            ArrayList<FecRtpPacket> frame_packets = new ArrayList<FecRtpPacket>();
            ArrayList<FecRawPacket> rtp_media_packets = new ArrayList<FecRawPacket>();
            ArrayList<FecRawPacket> fec_packets = new ArrayList<FecRawPacket>();
            int frame_length = 2;
            generateFrame(frame_length, 0, frame_packets, rtp_media_packets);

            generateFEC(rtp_media_packets, fec_packets, 1);
            {
                int i = 0;
                while (i != ArrayListExtensions.getCount(fec_packets))
                {
                    buildAndAddRedFecPacket(ArrayListExtensions.getItem(fec_packets).get(i));
                    assertIsTrue(_receiverFec.processReceivedFec());

                    verifyReconstructedMediaPacket(null, 0);
                    ++i;
                }
            }

            // Frames are kept so the first media packet can be replayed after the loop and the
            // lists emptied at the end.
            ArrayListExtensions.addRange(media_packets, rtp_media_packets);
            ArrayListExtensions.addRange(media_rtp_packets, frame_packets);
        }
        {
            // After all 49 FEC packets are stored, the first media packet of the first frame
            // arrives. Exactly one delivery is expected, so the stored FEC packets must produce no
            // recovery alongside it; content is not compared.
            int i = 0;

            buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(i));
            assertIsTrue(_receiverFec.processReceivedFec());

            verifyReconstructedMediaPacket(null, 1);
        }

        deletePackets(media_packets);
    }

    /**
     * A one-packet frame and a two-packet frame share one FEC packet over all three media packets.
     * Packets 0 and 1 arrive and each is delivered once unchanged. The FEC packet and packet 2
     * never arrive, so nothing is recovered.
     */
    public void testOneCompleteOneUnrecoverableFrame() throws Exception {
        int num_fec_packets = 1;
        ArrayList<FecRtpPacket> media_rtp_packets = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets = new ArrayList<FecRawPacket>();
        {
            int num_media_packets = 1;
            generateFrame(num_media_packets, 0, media_rtp_packets, media_packets);
        }
        {
            int num_media_packets = 2;
            generateFrame(num_media_packets, 1, media_rtp_packets, media_packets);
        }
        ArrayList<FecRawPacket> fec_packets = new ArrayList<FecRawPacket>();
        generateFEC(media_packets, fec_packets, num_fec_packets);
        int frame_offset = 0;
        buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset));
        assertIsTrue(_receiverFec.processReceivedFec());
        verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        ++frame_offset;
        buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset));
        assertIsTrue(_receiverFec.processReceivedFec());

        verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        deletePackets(media_packets);
    }

    /**
     * One two-packet frame with one FEC packet. Only packet 0 arrives, and the FEC packet is held
     * back while 48 later single-packet frames arrive, each delivered once. When the held FEC
     * packet finally arrives it must produce no delivery. testPacketNotDroppedTooEarly differs
     * only in sending 46 frames in between.
     */
    public void testPacketDroppedWhenTooOld() throws Exception {
        FecRawPacket fecPacketToDrop = null;
        int num_fec_packets = 1;
        int num_frames = 2;
        ArrayList<FecRtpPacket> media_rtp_packets = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets = new ArrayList<FecRawPacket>();
        generateFrame(num_frames, 0, media_rtp_packets, media_packets);
        ArrayList<FecRawPacket> fec_packets = new ArrayList<FecRawPacket>();
        generateFEC(media_packets, fec_packets, num_fec_packets);
        int fec_index = 0;
        int frame_offset = 0;
        buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset));
        assertIsTrue(_receiverFec.processReceivedFec());
        // Passing null checks only that one packet was delivered, not its content.
        verifyReconstructedMediaPacket(null, 1);
        fecPacketToDrop = ArrayListExtensions.getItem(fec_packets).get(fec_index);
        int num_frames_second = 48;
        ArrayList<FecRtpPacket> media_rtp_packets_2 = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets_2 = new ArrayList<FecRawPacket>();
        for (int j = 0; j < num_frames_second; j++)
        {
            generateFrame(1, j, media_rtp_packets_2, media_packets_2);
        }
        {
            int i = 0;
            while (i != ArrayListExtensions.getCount(media_rtp_packets_2))
            {
                buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets_2).get(i));
                assertIsTrue(_receiverFec.processReceivedFec());
                verifyReconstructedMediaPacket(null, 1);
                ++i;
            }
        }

        // The FEC packet for the first frame arrives only now, after all 48 later frames.
        buildAndAddRedFecPacket(fecPacketToDrop);
        assertIsTrue(_receiverFec.processReceivedFec());
        verifyReconstructedMediaPacket(null, 0);
        deletePackets(media_packets);
        deletePackets(media_packets_2);
    }

    /**
     * Same setup as testPacketDroppedWhenTooOld with 46 intervening frames instead of 48. Here the
     * late FEC packet must still yield one delivery; only the count is checked. Together the two
     * tests place the receiver's age cutoff between 46 and 48 intervening frames.
     */
    public void testPacketNotDroppedTooEarly() throws Exception {
        FecRawPacket fecPacketToDrop = null;
        int num_fec_packets = 1;
        int num_frames = 2;
        ArrayList<FecRtpPacket> media_rtp_packets = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets = new ArrayList<FecRawPacket>();
        generateFrame(num_frames, 0, media_rtp_packets, media_packets);
        ArrayList<FecRawPacket> fec_packets = new ArrayList<FecRawPacket>();
        generateFEC(media_packets, fec_packets, num_fec_packets);
        int fec_index = 0;
        int frame_offset = 0;
        buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset));
        assertIsTrue(_receiverFec.processReceivedFec());
        verifyReconstructedMediaPacket(null, 1);
        fecPacketToDrop = ArrayListExtensions.getItem(fec_packets).get(fec_index);
        int num_frames_second = 46;
        ArrayList<FecRtpPacket> media_rtp_packets_2 = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets_2 = new ArrayList<FecRawPacket>();
        for (int j = 0; j < num_frames_second; j++)
        {
            generateFrame(1, j, media_rtp_packets_2, media_packets_2);
        }
        {
            int i = 0;
            while (i != ArrayListExtensions.getCount(media_rtp_packets_2))
            {
                buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets_2).get(i));
                assertIsTrue(_receiverFec.processReceivedFec());
                verifyReconstructedMediaPacket(null, 1);
                ++i;
            }
        }

        buildAndAddRedFecPacket(fecPacketToDrop);
        assertIsTrue(_receiverFec.processReceivedFec());
        verifyReconstructedMediaPacket(null, 1);
        deletePackets(media_packets);
        deletePackets(media_packets_2);
    }

    /**
     * Forty-nine single-packet frames with protection 255 / 49 = 5; generate must refuse them by
     * returning false, while testMaxFramesOneFec shows 48 are accepted.
     */
    public void testTooManyFrames() throws Exception {
        int kTooManyFrames = 49;
        int num_fec_packets = 1;
        int num_frames = kTooManyFrames;
        ArrayList<FecRtpPacket> media_rtp_packets = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets = new ArrayList<FecRawPacket>();
        for (int i = 0; i < num_frames; i++)
        {
            generateFrame(1, i, media_rtp_packets, media_packets);
        }
        ArrayList<FecRawPacket> fec_packets = new ArrayList<FecRawPacket>();
        assertIsTrue(!_fec.generate(media_packets, num_fec_packets * 255 / num_frames, 0, false, FecMaskType.Bursty, fec_packets));
        deletePackets(media_packets);
    }

    /**
     * Two single-packet frames share one FEC packet. Frame 0 arrives, then the FEC packet arrives
     * in place of frame 1, and the second processing must deliver an exact copy of packet 1,
     * recovered across a frame boundary.
     */
    public void testTwoFramesOneFec() throws Exception {
        int num_fec_packets = 1;
        ArrayList<FecRtpPacket> media_rtp_packets = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets = new ArrayList<FecRawPacket>();
        {
            int num_media_packets = 1;
            generateFrame(num_media_packets, 0, media_rtp_packets, media_packets);
        }
        {
            int num_media_packets = 1;
            generateFrame(num_media_packets, 1, media_rtp_packets, media_packets);
        }
        ArrayList<FecRawPacket> fec_packets = new ArrayList<FecRawPacket>();
        generateFEC(media_packets, fec_packets, num_fec_packets);
        int fec_index = 0;
        int frame_offset = 0;
        buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset));
        assertIsTrue(_receiverFec.processReceivedFec());
        verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        buildAndAddRedFecPacket(ArrayListExtensions.getItem(fec_packets).get(fec_index));
        // From here frame_offset selects the packet expected to be recovered, not a packet to
        // send.
        ++frame_offset;
        assertIsTrue(_receiverFec.processReceivedFec());
        verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        deletePackets(media_packets);
    }

    /**
     * Same flow as testTwoFramesOneFec, but both media packets belong to one frame, and the
     * receiver's counters are checked afterwards.
     */
    public void testTwoMediaOneFec() throws Exception {
        int num_fec_packets = 1;
        ArrayList<FecRtpPacket> media_rtp_packets = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets = new ArrayList<FecRawPacket>();
        {
            int num_media_packets = 2;
            generateFrame(num_media_packets, 0, media_rtp_packets, media_packets);
        }
        ArrayList<FecRawPacket> fec_packets = new ArrayList<FecRawPacket>();
        generateFEC(media_packets, fec_packets, num_fec_packets);
        int fec_index = 0;
        int frame_offset = 0;
        buildAndAddRedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset));
        assertIsTrue(_receiverFec.processReceivedFec());

        verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        buildAndAddRedFecPacket(ArrayListExtensions.getItem(fec_packets).get(fec_index));
        ++frame_offset;
        assertIsTrue(_receiverFec.processReceivedFec());

        verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        // After one media packet, one FEC packet and one recovery, the counters must read 2
        // packets, 1 FEC packet and 1 recovered packet.
        assertIsTrue(2 == _receiverFec.getNumPackets());
        assertIsTrue(1 == _receiverFec.getNumFecPackets());
        assertIsTrue(1 == _receiverFec.getNumRecoveredPackets());
        deletePackets(media_packets);
    }

    /**
     * Protection 255 gives two FEC packets for two media packets, and no media packet is ever
     * sent. The first FEC packet alone must yield packet 0, and the second must yield packet 1,
     * each matching in data and length.
     */
    public void testTwoMediaTwoFec() throws Exception {
        int num_fec_packets = 2;
        ArrayList<FecRtpPacket> media_rtp_packets = new ArrayList<FecRtpPacket>();
        ArrayList<FecRawPacket> media_packets = new ArrayList<FecRawPacket>();
        {
            int num_media_packets = 2;
            generateFrame(num_media_packets, 0, media_rtp_packets, media_packets);
        }
        ArrayList<FecRawPacket> fec_packets = new ArrayList<FecRawPacket>();
        generateFEC(media_packets, fec_packets, num_fec_packets);
        int fec_index = 0;
        int frame_offset = 0;
        buildAndAddRedFecPacket(ArrayListExtensions.getItem(fec_packets).get(fec_index));
        assertIsTrue(_receiverFec.processReceivedFec());
        verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        ++fec_index;
        buildAndAddRedFecPacket(ArrayListExtensions.getItem(fec_packets).get(fec_index));
        ++frame_offset;
        assertIsTrue(_receiverFec.processReceivedFec());
        verifyReconstructedMediaPacket(ArrayListExtensions.getItem(media_rtp_packets).get(frame_offset), 1);
        deletePackets(media_packets);
    }

    /**
     * Requires exactly times deliveries since the last call. When packet is non-null, every
     * delivery must match its bytes and length; null checks only the count. The list is cleared at
     * the end so the next call sees only new deliveries.
     */
    private void verifyReconstructedMediaPacket(FecRtpPacket packet, int times) throws Exception {
        assertIsTrue(times == ArrayListExtensions.getCount(_callbackPackets));
        for (int i = 0; i < times; i++)
        {
            if (packet != null)
            {
                assertIsTrue(BitAssistant.sequencesAreEqual(packet.getData(), ArrayListExtensions.getItem(_callbackPackets).get(i).getData()));
                assertIsTrue(packet.getLength() == ArrayListExtensions.getItem(_callbackPackets).get(i).getLength());
            }
        }
        _callbackPackets.clear();
	}
}
