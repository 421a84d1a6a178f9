/*
 * Links two conferences, each carrying a data channel and a reliable channel, by relaying their
 * offers and answers by hand. The setup makes A offer and B answer, so B's link is up while A's
 * still waits for B's answer, and each test chooses when A gets it. One test sends text over the
 * data channel and checks that sending after unlink returns -1. The other queues reliable strings,
 * bytes and nulls on B before A is up and expects each to arrive once, in order.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.ConferenceLinkOfferAnswerArgs;
import fm.icelink.Link;
import fm.icelink.OfferAnswer;
import fm.icelink.Stream;

public class DataChannelTest
{
    private DataChannelInfo _channelA = new DataChannelInfo("chat");
    private DataChannelInfo _channelB = new DataChannelInfo("chat");
    private ReliableDataChannel _reliableA = new ReliableDataChannel("files");
    private ReliableDataChannel _reliableB = new ReliableDataChannel("files");
    /**
     * Field initializers run in order, so the channels exist before the conferences built from
     * them.
     */
    private Conference _a = conference(_channelA, _reliableA);
    private Conference _b = conference(_channelB, _reliableB);
    // Each conference's last offer or answer, which the test relays as an app's signalling would.
    private final OfferAnswer[] _sent = new OfferAnswer[2];
    private final LinkedBlockingQueue<DataChannelReceiveArgs> _received = new LinkedBlockingQueue<DataChannelReceiveArgs>();

    private static Conference conference(DataChannelInfo channel, ReliableDataChannel reliable)
    {
        return new Conference(new Stream[] { new DataChannelStream(new DataChannelInfo[] { channel }, new ReliableDataChannel[] { reliable }) });
    }

    /**
     * Stores each raised offer or answer in the given slot, replacing the previous one.
     */
    private SingleAction<ConferenceLinkOfferAnswerArgs> keep(final int index)
    {
        return new SingleAction<ConferenceLinkOfferAnswerArgs>() {
            public void invoke(ConferenceLinkOfferAnswerArgs e) { _sent[index] = e.getOfferAnswer(); }};
    }

    /**
     * The blocking queue lets the test wait, with a timeout, for data raised on another thread.
     */
    private SingleAction<DataChannelReceiveArgs> collect()
    {
        return new SingleAction<DataChannelReceiveArgs>() {
            public void invoke(DataChannelReceiveArgs e) { _received.add(e); }};
    }

    /** A offers to B, and B, which answers, comes up first. */
    @Before
    public void linkB() throws Exception
    {
        _a.addOnLinkOfferAnswer(keep(0));
        _b.addOnLinkOfferAnswer(keep(1));
        // _sent[0] is read right after, so the offer has to be raised during link.
        _a.link("b", null);
        // B's answer lands in _sent[1] and is held until a test passes it to A.
        _b.receiveOfferAnswer(_sent[0], "a", null);
    }

    @After
    public void unlink()
    {
        // Both sides unlink after every test, even where A never got B's answer.
        _a.unlink("b");
        _b.unlink("a");
    }

    @Test
    public void sendDataArrivesOnThePeersChannelWithTheSameLabel() throws Exception
    {
        // Completes A's link before anything is sent.
        _a.receiveOfferAnswer(_sent[1], "b", null);
        _channelB.addOnReceive(collect());
        Link link = _a.getLink("b");
        // sendData returns 5 for the five-character text.
        assertEquals(5, LinkExtensions.sendData(link, _channelA, "hello"));
        assertEquals("hello", _received.poll(5, TimeUnit.SECONDS).getData());

        // Link down takes the data stream off the link.
        _a.unlink("b");
        // Uses the link object taken before unlink.
        assertEquals(-1, LinkExtensions.sendData(link, _channelA, "hello"));
    }

    @Test
    public void reliableMessagesSentBeforeThePeerIsUpArriveOnceEachInOrder() throws Exception
    {
        // A's link is not up yet, so it drops the first sends; only resends reach it.
        _reliableA.addOnReceive(collect());
        assertTrue(LinkExtensions.sendReliableString(_b.getLink("a"), _reliableB, "one"));
        assertTrue(LinkExtensions.sendReliableBytes(_b.getLink("a"), _reliableB, new byte[] { 1, 2 }));
        // A null string arrives as the empty string.
        assertTrue(LinkExtensions.sendReliableString(_b.getLink("a"), _reliableB, null));
        // Null bytes arrive with null data and an empty byte array.
        assertTrue(LinkExtensions.sendReliableBytes(_b.getLink("a"), _reliableB, null));
        _a.receiveOfferAnswer(_sent[1], "b", null);

        assertEquals("one", _received.poll(5, TimeUnit.SECONDS).getData());
        assertArrayEquals(new byte[] { 1, 2 }, _received.poll(5, TimeUnit.SECONDS).getDataBytes());
        assertEquals("", _received.poll(5, TimeUnit.SECONDS).getData());
        DataChannelReceiveArgs empty = _received.poll(5, TimeUnit.SECONDS);
        assertNull(empty.getData());
        assertArrayEquals(new byte[0], empty.getDataBytes());
        // No fifth message within 500 ms, so resends did not duplicate any message.
        assertNull(_received.poll(500, TimeUnit.MILLISECONDS));
    }
}
