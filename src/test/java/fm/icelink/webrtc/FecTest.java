/*
 * Runs FecReceiver's built-in self test, then drives one frame through FecProducer and
 * FecReceiver. Every media packet is wrapped in RED for sending and also handed to the producer,
 * and FEC packets take the next sequence numbers from the same counter.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.DoubleAction;
import fm.icelink.RTPPacket;

import java.util.ArrayList;

import org.junit.Test;

public class FecTest
{
	@Test
	public void receiverSelfTestPasses() throws Exception
	{
		FecReceiverTest.runAll();
	}

	/**
	 * A frame of seven packets goes through FecProducer as RemoteVideoRenderProvider sends it
	 * (two FEC packets with the default protection), one media packet is lost, and FecReceiver
	 * hands out all seven, the lost one rebuilt byte for byte, each once.
	 */
	@Test
	public void producerToReceiverRebuildsLostPacket() throws Exception
	{
		// RED 97, FEC 98 and video 100 are the payload types shared by producer and receiver.
		int redPayloadType = 97, fecPayloadType = 98, videoPayloadType = 100;
		FecProducer producer = new FecProducer(new FecContext());
		FecProtectionParameters parameters = new FecProtectionParameters();
		parameters.setMaxFecFrames(1);
		parameters.setFecMaskType(FecMaskType.Random);
		// One frame per FEC group with a random mask.
		producer.setFecParameters(parameters, 0);

		ArrayList<byte[]> media = new ArrayList<byte[]>();
		ArrayList<RTPPacket> sent = new ArrayList<RTPPacket>();
		// Starting at 65533 makes the sequence numbers wrap: 65533, 65534, 65535, 0 and on, masked
		// to 16 bits.
		int sequenceNumber = 65533;
		for (int i = 0; i < 7; i++)
		{
			// Lengths 40, 53, up to 118, so a rebuilt packet must also get its length back.
			byte[] payload = new byte[40 + 13 * i];
			for (int k = 0; k < payload.length; k++)
			{
				// Byte k of packet i is i times 31 plus k, truncated, so every packet's bytes
				// differ.
				payload[k] = (byte)(i * 31 + k);
			}
			RTPPacket rtpPacket = new RTPPacket(payload);
			rtpPacket.setSequenceNumber(sequenceNumber++ & 0xFFFF);
			rtpPacket.setTimestamp(90000);
			rtpPacket.setSSRC(1234);
			// The marker flags the frame's last packet.
			rtpPacket.setMarker(i == 6);
			rtpPacket.setPayloadType((byte)videoPayloadType);
			byte[] packetData = rtpPacket.getBytes();
			media.add(packetData);
			int packetLength = packetData.length - RTPPacket.getHeaderLength();
			// The RED copy for sending is built before the packet is handed to the producer.
			FecRedPacket redPacket = producer.buildRedPacket(packetData, packetLength, RTPPacket.getHeaderLength(), redPayloadType);
			sent.add(RTPPacket.parseBytes(redPacket.getData(), redPacket.getLength()));
			assertTrue(producer.addRtpPacketAndGenerateFec(packetData, packetLength, RTPPacket.getHeaderLength()));
			while (producer.getFecAvailable())
			{
				redPacket = producer.getFecPacket(redPayloadType, fecPayloadType, sequenceNumber++ & 0xFFFF, RTPPacket.getHeaderLength());
				sent.add(RTPPacket.parseBytes(redPacket.getData(), redPacket.getLength()));
			}
		}
		// Seven media packets plus two FEC packets.
		assertEquals(9, sent.size());

		final ArrayList<byte[]> received = new ArrayList<byte[]>();
		FecReceiver receiver = new FecReceiver(new DoubleAction<FecRawPacket, Boolean>() {
			public void invoke(FecRawPacket packet, Boolean recovered)
			{
				received.add(packet.getData());
			}
		});
		// Index 1 is the second media packet, sequence number 65534.
		RTPPacket lost = sent.remove(1);
		sent.add(lost); // arrives again at the end, after it was rebuilt
		for (RTPPacket packet : sent)
		{
			byte[] data = packet.getBytes();
			// Each packet goes in whole, with its header length, sequence number and the FEC
			// payload type.
			assertTrue(receiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), packet.getSequenceNumber(), data, data.length, fecPayloadType));
			assertTrue(receiver.processReceivedFec());
		}

		assertEquals(7, received.size());
		// The rebuilt packet comes out last, once the FEC has arrived, and the late copy is not
		// handed out again, which keeps the count at seven.
		assertArrayEquals(media.remove(1), received.get(6));
		for (int i = 0; i < 6; i++)
		{
			assertArrayEquals(media.get(i), received.get(i));
		}
		assertEquals(1, receiver.getNumRecoveredPackets());
	}
}
