// Part of the small working replacement of the maker's common library (package fm).

package fm;

import java.util.Random;

/**
 * A thread-safe random number source.
 */
public class LockedRandomizer
{
	private static final Random _random = new Random();

	/**
	 * Gets a random number in [0, maxValue).
	 */
	public static synchronized int next(int maxValue)
	{
		return _random.nextInt(maxValue);
	}
}
