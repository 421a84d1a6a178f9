/*
 * Holds one captured audio chunk: a byte array, the offset and count of valid bytes in it, and a
 * timestamp-reset flag.
 */
package fm.audio;

public class Buffer {

	private int _index;
	private int _length;
	/**
	 * Stored as given; the capturer passes its reused read array here.
	 */
	private byte[] _data;
	private boolean _resetTimestamp;

	public byte[] getData() { return this._data; }
	public int getIndex() { return this._index; }
	public int getLength() { return this._length; }
	public boolean getResetTimestamp() { return this._resetTimestamp; }
	
	public void setData(byte[] value) { this._data = value; }
	public void setIndex(int value) { this._index = value; }
	public void setLength(int value) { this._length = value; }
	public void setResetTimestamp(boolean value) { this._resetTimestamp = value; }
}
