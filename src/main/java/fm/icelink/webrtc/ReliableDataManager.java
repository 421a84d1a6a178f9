package fm.icelink.webrtc;

import fm.Global;
import fm.ManagedThread;
import fm.SingleAction;

/**
 * Sends data over the reliable data channels of a link: each message is numbered and resent
 * until the peer acknowledges it, and received messages are delivered in order, once each, as a
 * string or as bytes by their payload protocol identifier.
 */
class ReliableDataManager
{
	/**
	 * Milliseconds between resends of every unacknowledged message.
	 */
	private static final int ResendInterval = 100;

	private RemoteDataChannelRenderProvider _renderProvider;
	private ReliableDataChannel[] _channels;
	private Object _lock = new Object();
	private long _nextSendNumber;
	private long _nextReceiveNumber;
	/**
	 * Sorted by number, so resends go out oldest first.
	 */
	private java.util.TreeMap<Long, byte[]> _unacknowledged = new java.util.TreeMap<Long, byte[]>();
	/**
	 * Messages that arrived ahead of _nextReceiveNumber, held until the gap fills.
	 */
	private java.util.HashMap<Long, byte[]> _received = new java.util.HashMap<Long, byte[]>();
	private volatile boolean _stopped;

	ReliableDataManager(RemoteDataChannelRenderProvider renderProvider, ReliableDataChannel[] channels)
	{
		_renderProvider = renderProvider;
		_channels = channels;
	}

	/**
	 * Sends data over a reliable data channel.
	 * @param channel The channel to send over.
	 * @param data The data to send.
	 * @param ppid The payload protocol identifier that tells the receiver how to read the data.
	 */
	void sendData(ReliableDataChannel channel, byte[] data, long ppid) throws Exception
	{
		int length = (data == null) ? 0 : data.length;
		// A 4-byte ppid, then the data. For example, 3 bytes of data make a 7-byte body, and null
		// data sends the ppid alone.
		byte[] body = new byte[4 + length];
		DataChannelStream.writeNumber(body, 0, ppid);
		if (data != null)
		{
			System.arraycopy(data, 0, body, 4, length);
		}
		byte[] payload;
		synchronized (_lock)
		{
			// Numbered, recorded and incremented under one lock, so each number is used once and
			// is recorded before the peer can acknowledge it.
			payload = DataChannelStream.createPayload(DataChannelStream.MessageKind, _nextSendNumber, channel.getLabel(), body);
			_unacknowledged.put(_nextSendNumber, payload);
			_nextSendNumber++;
		}
		// Sent outside the lock. A send that fails is still resent by the loop, since the payload
		// stays recorded until acknowledged.
		_renderProvider.send(payload);
	}

	/**
	 * Starts resending the unacknowledged messages every ResendInterval milliseconds.
	 */
	void start()
	{
		final ReliableDataManager reliableDataManager = this;
		ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() {
				public void invoke(ManagedThread t) {
					reliableDataManager.resendLoop();
				}});
		thread.setIsBackground(true);
		thread.start();
	}

	/**
	 * The loop notices within one interval. Messages still unacknowledged after that are never
	 * resent.
	 */
	void stop()
	{
		_stopped = true;
	}

	private void resendLoop()
	{
		while (!_stopped)
		{
			ManagedThread.sleep(ResendInterval);
			byte[][] payloads;
			synchronized (_lock)
			{
				// A snapshot taken under the lock, so sending does not hold it and
				// acknowledgements can remove entries meanwhile.
				payloads = _unacknowledged.values().toArray(new byte[0][]);
			}
			for (byte[] payload : payloads)
			{
				if (!_stopped)
				{
					_renderProvider.send(payload);
				}
			}
		}
	}

	/**
	 * Takes a reliable message (acknowledged, and delivered with any that were waiting for it)
	 * or an acknowledgement from the peer.
	 */
	void receive(byte[] payload)
	{
		long number = DataChannelStream.readNumber(payload, 1);
		if (payload[0] == DataChannelStream.AckKind)
		{
			synchronized (_lock)
			{
				_unacknowledged.remove(number);
			}
			return;
		}
		// Every message is acknowledged, even a duplicate, since a duplicate means the earlier
		// acknowledgement was lost.
		_renderProvider.send(DataChannelStream.createPayload(DataChannelStream.AckKind, number, "", new byte[0]));
		synchronized (_lock)
		{
			// Numbers already delivered are resends whose acknowledgement was lost.
			if (number >= _nextReceiveNumber)
			{
				_received.put(number, payload);
			}
			byte[] next;
			// With 5 expected, messages 6 and 7 wait. When 5 arrives, it delivers 5, 6 and 7 in
			// that order.
			while ((next = _received.remove(_nextReceiveNumber)) != null)
			{
				_nextReceiveNumber++;
				// Handlers run while _lock is held. A handler calling sendData re-enters it on the
				// same thread.
				deliver(next);
			}
		}
	}

	/**
	 * Raises a message on the local channel with its label: ppids 51 and 56 (empty) are strings,
	 * 53 and 57 (empty) bytes.
	 */
	private void deliver(byte[] payload)
	{
		String label = DataChannelStream.readLabel(payload);
		byte[] body = DataChannelStream.readBody(payload);
		long ppid = DataChannelStream.readNumber(body, 0);
		// The data starts after the 4-byte ppid.
		byte[] data = java.util.Arrays.copyOfRange(body, 4, body.length);
		for (ReliableDataChannel channel : _channels)
		{
			// Every local channel with the label gets the message. A ppid other than these four
			// raises nothing.
			if (Global.equals(channel.getLabel(), label))
			{
				if (ppid == 51 || ppid == 56)
				{
					channel.raiseReceive(new String(data, java.nio.charset.StandardCharsets.UTF_8), null);
				}
				else if (ppid == 53 || ppid == 57)
				{
					channel.raiseReceive(null, data);
				}
			}
		}
	}
}
