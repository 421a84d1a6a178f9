package fm.video;

/**
 * One video frame: its planes, size, the clockwise rotation that turns it upright, and the FourCC
 * of its pixel format (0 when unknown).
 */
public class Buffer {

    /**
     * Width and height describe the frame as stored, before the rotation is applied.
     */
    private int _width;
    private int _height;
    /**
     * Stored as given, so this Buffer and the caller share the array and its planes.
     */
    private Plane[] _planes;
    private int _rotate;
    /**
     * 0 means the pixel format is unknown.
     */
    private int _fourCC;

    public int getWidth() { return this._width; }
    public int getHeight() { return this._height; }
    public Plane[] getPlanes() { return this._planes; }
    public int getRotate() { return this._rotate; }
    public int getFourCC() { return this._fourCC; }

    public void setWidth(int value) { this._width = value; }
    public void setHeight(int value) { this._height = value; }
    public void setPlanes(Plane[] value) { this._planes = value; }
    public void setRotate(int value) { this._rotate = value; }
    public void setFourCC(int value) { this._fourCC = value; }
}
