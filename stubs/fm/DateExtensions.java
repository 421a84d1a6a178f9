// Part of the small working replacement of the maker's common library (package fm).

package fm;

import java.util.Date;

/**
 * Date helpers. Ticks are 100 ns units counted from 0001-01-01 UTC.
 */
public class DateExtensions
{
	private static final long EPOCH_OFFSET_MILLIS = 62135596800000L;

	/**
	 * Gets the current time.
	 */
	public static Date getUtcNow()
	{
		return new Date();
	}

	/**
	 * Gets the ticks (100 ns units since 0001-01-01 UTC) of a date.
	 */
	public static long getTicks(Date date)
	{
		return (date.getTime() + EPOCH_OFFSET_MILLIS) * 10000;
	}
}
