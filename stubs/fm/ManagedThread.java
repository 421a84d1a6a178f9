// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * A thread whose body is an action given the thread itself.
 */
public class ManagedThread
{
	private Thread _thread;

	/**
	 * Creates a thread that runs the loop action once started.
	 */
	public ManagedThread(final SingleAction<ManagedThread> loop)
	{
		final ManagedThread self = this;
		_thread = new Thread(new Runnable()
		{
			public void run()
			{
				loop.invoke(self);
			}
		});
	}

	/**
	 * Sets whether the thread is a background (daemon) thread.
	 */
	public void setIsBackground(boolean value)
	{
		_thread.setDaemon(value);
	}

	/**
	 * Starts the thread.
	 */
	public void start()
	{
		_thread.start();
	}

	/**
	 * Sleeps the current thread for a number of milliseconds.
	 */
	public static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}
}
