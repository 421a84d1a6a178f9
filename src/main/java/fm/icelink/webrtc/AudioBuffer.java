package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

/**
 * Provides a buffer data structure for encoding and playing audio data. The valid bytes are
 * data[index, index + length); unless the buffer is marked encoded they hold 16-bit little-endian
 * PCM.
 */
public class AudioBuffer
{
	/**
	 * Converts a 16-bit sample to a float, -1 up to (but not including) 1.
	 * @param value The sample.
	 */
	public static float floatFromShort(short value)
	{
		// Dividing by 32768 maps -32768 to exactly -1 and 32767 to about 0.99997.
		return value / 32768f;
	}
	
	private byte[] _data;
	/**
	 * Gets the data array.
	 */
	public byte[] getData()
	{
		return _data;
	}
	/**
	 * Sets the data array.
	 */
	public void setData(byte[] value)
	{
		_data = value;
	}
	
	private int _index;
	/**
	 * Gets the index of the first valid byte in the data array.
	 */
	public int getIndex()
	{
		return _index;
	}
	/**
	 * Sets the index of the first valid byte in the data array.
	 */
	public void setIndex(int value)
	{
		_index = value;
	}
	
	private int _length;
	/**
	 * Gets the number of valid bytes in the data array.
	 */
	public int getLength()
	{
		return _length;
	}
	/**
	 * Sets the number of valid bytes in the data array.
	 */
	public void setLength(int value)
	{
		_length = value;
	}
	
	private boolean _encoded;
	/**
	 * Gets whether the data is encoded rather than PCM.
	 */
	public boolean getEncoded()
	{
		return _encoded;
	}
	/**
	 * Sets whether the data is encoded rather than PCM.
	 */
	public void setEncoded(boolean value)
	{
		_encoded = value;
	}
	
	private boolean _resetTimestamp;
	/**
	 * Gets whether the packetizer should reset its timestamp for this buffer.
	 */
	public boolean getResetTimestamp()
	{
		return _resetTimestamp;
	}
	/**
	 * Sets whether the packetizer should reset its timestamp for this buffer.
	 */
	public void setResetTimestamp(boolean value)
	{
		_resetTimestamp = value;
	}
	
	private long _presentationTimestamp;
	/**
	 * Gets the presentation timestamp, or -1 when none is set.
	 */
	public long getPresentationTimestamp()
	{
		return _presentationTimestamp;
	}
	/**
	 * Sets the presentation timestamp.
	 */
	public void setPresentationTimestamp(long value)
	{
		_presentationTimestamp = value;
	}
	
	private AudioBuffer[] _previousBuffers;
	/**
	 * Gets the buffers that come before this one, if a decoder produced any.
	 */
	public AudioBuffer[] getPreviousBuffers()
	{
		return _previousBuffers;
	}
	/**
	 * Sets the buffers that come before this one.
	 */
	public void setPreviousBuffers(AudioBuffer[] value)
	{
		_previousBuffers = value;
	}
	
	/**
	 * Creates an audio buffer.
	 * @param data The data array.
	 * @param index The index of the first valid byte.
	 * @param length The number of valid bytes.
	 */
	public AudioBuffer(byte[] data, int index, int length)
	{
		// The array is kept, not copied, so later changes by the caller show in the buffer.
		_data = data;
		_index = index;
		_length = length;
		// -1 means no presentation timestamp, as in VideoBuffer.
		_presentationTimestamp = -1;
	}
	
	/**
	 * Creates an audio buffer over a whole data array.
	 * @param data The data array.
	 */
	public AudioBuffer(byte[] data)
	{
		// A null data array throws a NullPointerException here, from data.length.
		this(data, 0, data.length);
	}
	
	/**
	 * Silences the buffer by zeroing its valid bytes.
	 */
	public void mute()
	{
		// Only data[index, index + length) is zeroed; bytes outside that window and the encoded
		// flag stay as they were.
		BitAssistant.set(_data, _index, _length, (byte)0);
	}
	
	/**
	 * Cache of encoded output per codec key, so each codec encodes a given buffer at most once.
	 */
	private HashMap<String, byte[][]> __encodedData = new HashMap<String, byte[][]>();
	/**
	 * Returns the cached encoding for this codec's key, or encodes and caches it. A null result
	 * from the codec is returned but not cached, so the next call will try encoding again.
	 */
	public byte[][] encode(AudioCodec codec) throws Exception
	{
		Holder<byte[][]> h = new Holder<byte[][]>(null);
		// A hit always holds a non-null value, since only non-null results are ever stored.
		boolean gotEncoded = HashMapExtensions.tryGetValue(__encodedData, codec.getKey(), h);
		byte[][] encodedData = h.getValue();
		
		if (!gotEncoded)
		{
			// encodeInternal gives null when the codec is being destroyed or encoding fails;
			// either way the next call tries again.
			encodedData = codec.encodeInternal(this);
			
			if (encodedData != null)
			{
				HashMapExtensions.getItem(__encodedData).put(codec.getKey(), encodedData);
			}
		}
		
		return encodedData;
	}
	
	/**
	 * Looks up a cached encoding by codec key without encoding; returns null when nothing is
	 * cached for that key.
	 */
	byte[][] getEncodedData(String key)
	{
		Holder<byte[][]> h = new Holder<byte[][]>(null);
		if (!HashMapExtensions.tryGetValue(__encodedData, key, h))
		{
			return null;
		}
		return h.getValue();
	}
}
