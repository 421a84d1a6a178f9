// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Measures elapsed time in ticks (100 ns units).
 */
public class ManagedStopwatch
{
	private long _startNanos;
	private long _elapsedNanos;
	private boolean _running;

	/**
	 * Creates a stopped stopwatch.
	 */
	public ManagedStopwatch()
	{
	}

	/**
	 * Gets the number of ticks a second.
	 */
	public static long getFrequency()
	{
		return 10000000L;
	}

	/**
	 * Starts (or resumes) measuring.
	 */
	public void start()
	{
		if (!_running)
		{
			_startNanos = System.nanoTime();
			_running = true;
		}
	}

	/**
	 * Stops measuring; the elapsed time is kept.
	 */
	public void stop()
	{
		if (_running)
		{
			_elapsedNanos += System.nanoTime() - _startNanos;
			_running = false;
		}
	}

	/**
	 * Gets the elapsed ticks.
	 */
	public long getElapsedTicks()
	{
		long nanos = _elapsedNanos;
		if (_running)
		{
			nanos += System.nanoTime() - _startNanos;
		}
		return nanos / 100;
	}
}
