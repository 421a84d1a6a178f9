// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Math helpers.
 */
public class MathAssistant
{
	/** Gets the larger of two ints. */
	public static int max(int a, int b)
	{
		return Math.max(a, b);
	}

	/** Gets the larger of two longs. */
	public static long max(long a, long b)
	{
		return Math.max(a, b);
	}

	/** Gets the larger of two floats. */
	public static float max(float a, float b)
	{
		return Math.max(a, b);
	}

	/** Gets the smaller of two ints. */
	public static int min(int a, int b)
	{
		return Math.min(a, b);
	}

	/** Gets the absolute value of an int. */
	public static int abs(int a)
	{
		return Math.abs(a);
	}

	/** Gets the absolute value of a double. */
	public static double abs(double a)
	{
		return Math.abs(a);
	}

	/** Raises a number to a power. */
	public static double pow(double a, double b)
	{
		return Math.pow(a, b);
	}

	/** Gets the square root of a number. */
	public static double sqrt(double a)
	{
		return Math.sqrt(a);
	}
}
