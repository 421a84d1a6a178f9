package fm.icelink.webrtc;

/**
 * Helpers for 16-bit little-endian PCM audio.
 */
public class SoundUtility
{
	/**
	 * Reads a 16-bit little-endian sample.
	 * @param data The PCM bytes.
	 * @param index The index of the sample's low byte.
	 */
	public static short readPcmShort(byte[] data, int index)
	{
		// The low byte is masked so its sign bit does not spread, while the high byte keeps its
		// sign; e.g. bytes 0xFF, 0x7F give 32767.
		return (short)((data[index] & 0xFF) | (data[index + 1] << 8));
	}
	
	/**
	 * Writes a 16-bit little-endian sample.
	 * @param value The sample.
	 * @param data The PCM bytes.
	 * @param index The index of the sample's low byte.
	 */
	public static void writePcmShort(short value, byte[] data, int index)
	{
		// The casts keep only the low eight bits, so the low byte goes first and the high byte
		// second.
		data[index] = (byte)value;
		data[index + 1] = (byte)(value >> 8);
	}
}
