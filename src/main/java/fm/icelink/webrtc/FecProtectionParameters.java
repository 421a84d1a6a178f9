package fm.icelink.webrtc;

/**
 * How much FEC a FecProducer adds and over how many frames.
 */
public class FecProtectionParameters
{
	/**
	 * 85 of 255 is about one third: 3 media packets give (255 + 128) >> 8 = 1 FEC packet.
	 */
	private int _fecRate = 85;
	/**
	 * With 1, every marker bit closes a group.
	 */
	private int _maxFecFrames = 1;
	private FecMaskType _fecMaskType = FecMaskType.Random;

	public FecProtectionParameters()
	{
	}

	/**
	 * Gets the protection factor, FEC packets per media packet scaled to 255. The default, 85,
	 * gives one FEC packet for every three media packets, and at least one per group.
	 */
	public int getFecRate()
	{
		return _fecRate;
	}

	/**
	 * Gets the number of frames protected together.
	 */
	public int getMaxFecFrames()
	{
		return _maxFecFrames;
	}
	/**
	 * Sets the number of frames protected together.
	 */
	public void setMaxFecFrames(int value)
	{
		_maxFecFrames = value;
	}

	/**
	 * Gets the mask type.
	 */
	public FecMaskType getFecMaskType()
	{
		return _fecMaskType;
	}
	/**
	 * Sets the mask type.
	 */
	public void setFecMaskType(FecMaskType value)
	{
		_fecMaskType = value;
	}
}
