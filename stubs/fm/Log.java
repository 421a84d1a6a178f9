// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Static logging facade. Debug messages are off; info and above are written,
 * debug and info to standard output, warn, error and fatal to standard error.
 */
public class Log
{
	private static final boolean _debugEnabled = false;
	private static final boolean _infoEnabled = true;

	/**
	 * Gets whether debug messages are written.
	 */
	public static boolean getIsDebugEnabled()
	{
		return _debugEnabled;
	}

	/**
	 * Gets whether info messages are written.
	 */
	public static boolean getIsInfoEnabled()
	{
		return _infoEnabled;
	}

	/** Writes a debug message. */
	public static void debug(String message)
	{
		if (_debugEnabled)
		{
			System.out.println("DEBUG " + message);
		}
	}

	/** Writes an info message. */
	public static void info(String message)
	{
		if (_infoEnabled)
		{
			System.out.println("INFO  " + message);
		}
	}

	/** Writes a warning. */
	public static void warn(String message)
	{
		System.err.println("WARN  " + message);
	}

	/** Writes an error. */
	public static void error(String message)
	{
		System.err.println("ERROR " + message);
	}

	/** Writes an error with its exception. */
	public static void error(String message, Exception ex)
	{
		System.err.println("ERROR " + message);
		if (ex != null)
		{
			ex.printStackTrace(System.err);
		}
	}

	/** Writes a fatal error. */
	public static void fatal(String message)
	{
		System.err.println("FATAL " + message);
	}

	/** Writes a fatal error with its exception. */
	public static void fatal(String message, Exception ex)
	{
		System.err.println("FATAL " + message);
		if (ex != null)
		{
			ex.printStackTrace(System.err);
		}
	}

	/** Writes a debug message from a {0}-style format. */
	public static void debugFormat(String format, String... args)
	{
		if (_debugEnabled)
		{
			debug(StringExtensions.format(format, (Object[]) args));
		}
	}

	/** Writes an info message from a {0}-style format. */
	public static void infoFormat(String format, String... args)
	{
		if (_infoEnabled)
		{
			info(StringExtensions.format(format, (Object[]) args));
		}
	}

	/** Writes a warning from a {0}-style format. */
	public static void warnFormat(String format, String... args)
	{
		warn(StringExtensions.format(format, (Object[]) args));
	}

	/** Writes an error from a {0}-style format. */
	public static void errorFormat(String format, String... args)
	{
		error(StringExtensions.format(format, (Object[]) args));
	}
}
