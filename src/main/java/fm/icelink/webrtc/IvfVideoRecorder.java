package fm.icelink.webrtc;

import java.io.RandomAccessFile;

/**
 * Writes encoded video frames to an IVF file. The 32-byte file header holds "DKIF", version 0,
 * the header size, the FourCC of the encoding, the width and height of the first frame, the
 * clock rate as timebase and the frame count; each frame follows a 12-byte header holding its
 * size and its 64-bit timestamp. All numbers are little-endian.
 */
public class IvfVideoRecorder {
	private static final int _fileHeaderLength = 32;
	private static final int _frameHeaderLength = 12;

	private String _fileName;
	private String _fourCC;
	private int _clockRate;
	private RandomAccessFile _file;
	/**
	 * Guards _file and the counters, so open, write and close from different threads do not
	 * interleave.
	 */
	private Object _fileLock = new Object();
	private int _width;
	private int _height;
	private int _frameCount;

	/**
	 * Creates a new recorder. Nothing is written until open is called.
	 * @param fileName The output file name.
	 * @param encodingName The encoding name of the frames, e.g. "VP8" (FourCC "VP80").
	 * @param clockRate The clock rate of the frame timestamps, written as the timebase.
	 */
	public IvfVideoRecorder(String fileName, String encodingName, int clockRate) throws Exception {
		_fileName = fileName;
		// Upper case, padded with '0' to four characters ("VP8" gives "VP80", "H264" stays).
		_fourCC = (encodingName.toUpperCase() + "0000").substring(0, 4);
		_clockRate = clockRate;
	}

	/**
	 * Creates (or truncates) the file and writes the file header. The size of the first frame
	 * and the frame count are filled in by close.
	 */
	public void open() throws Exception {
		synchronized (_fileLock) {
			_file = new RandomAccessFile(_fileName, "rw");
			// Opening with "rw" keeps an existing file's bytes, so its length is cut to zero
			// first.
			_file.setLength(0);
			_width = 0;
			_height = 0;
			_frameCount = 0;

			byte[] header = new byte[_fileHeaderLength];
			// Offsets: 0 signature, 4 version, 6 header length, 8 FourCC, 12 size, 16 timebase, 24
			// frame count, 28 unused and left zero.
			System.arraycopy("DKIF".getBytes("US-ASCII"), 0, header, 0, 4);
			writeLittleEndian(0, header, 4, 2);
			writeLittleEndian(_fileHeaderLength, header, 6, 2);
			System.arraycopy(_fourCC.getBytes("US-ASCII"), 0, header, 8, 4);
			// Timebase: clockRate units a second (denominator, then numerator 1).
			writeLittleEndian(_clockRate, header, 16, 4);
			writeLittleEndian(1, header, 20, 4);
			// Size and count stay zero here until close writes them.
			_file.write(header);
		}
	}

	/**
	 * Appends a frame. Frames written while the file is not open are dropped; a write that
	 * fails is logged.
	 * @param frame The encoded frame.
	 * @param width The frame width.
	 * @param height The frame height.
	 * @param timestamp The frame timestamp, in clock rate units.
	 */
	public void write(byte[] frame, int width, int height, long timestamp) {
		synchronized (_fileLock) {
			if (_file == null) {
				return;
			}
			try {
				byte[] header = new byte[_frameHeaderLength];
				writeLittleEndian(frame.length, header, 0, 4);
				// Frame header: 4-byte size, then 8-byte timestamp.
				writeLittleEndian(timestamp, header, 4, 8);
				_file.write(header);
				_file.write(frame);

				// Only the first frame's size goes into the header; later sizes are not recorded.
				if (_frameCount == 0) {
					_width = width;
					_height = height;
				}
				_frameCount++;
			}
			catch (Exception ex) {
				fm.Log.error(fm.StringExtensions.format("Could not write video frame to {0}.", _fileName), ex);
			}
		}
	}

	/**
	 * Puts the size of the first frame and the frame count into the file header and closes the
	 * file.
	 */
	public void close() throws Exception {
		synchronized (_fileLock) {
			if (_file == null) {
				return;
			}
			try {
				byte[] size = new byte[4];
				writeLittleEndian(_width, size, 0, 2);
				writeLittleEndian(_height, size, 2, 2);
				// Offset 12 holds the width, then the height, two bytes each.
				_file.seek(12);
				_file.write(size);

				byte[] count = new byte[4];
				writeLittleEndian(_frameCount, count, 0, 4);
				// Offset 24 holds the frame count.
				_file.seek(24);
				_file.write(count);
			}
			finally {
				// Closed and cleared even when the header update fails, so later writes are
				// dropped until open.
				_file.close();
				_file = null;
			}
		}
	}

	private static void writeLittleEndian(long value, byte[] data, int index, int length) {
		for (int i = 0; i < length; i++) {
			// Low byte first: 0x1234 with length 2 gives 0x34, 0x12.
			data[index + i] = (byte)(value >> (8 * i));
		}
	}
}
