package fm.video;

/**
 * One image plane. The valid bytes are data[0, length), in rows of stride bytes.
 */
public class Plane {

    private byte[] _data;
    /**
     * Valid bytes start at 0. data may be longer, so readers stop here, not at data.length.
     */
    private int _length;
    /**
     * Bytes from the start of one row to the start of the next.
     */
    private int _stride;

    public byte[] getData() { return this._data; }
    public int getLength() { return this._length; }
    public int getStride() { return this._stride; }

    public void setData(byte[] value) { this._data = value; }
    public void setLength(int value) { this._length = value; }
    public void setStride(int value) { this._stride = value; }
}
