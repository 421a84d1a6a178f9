// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * Raises an exception on another thread, so that it does not unwind the caller.
 */
public class AsyncException
{
	/**
	 * Throws an exception asynchronously, wrapped with its context.
	 */
	public static void asyncThrow(Exception exception, String context)
	{
		final RuntimeException wrapped = new RuntimeException(context, exception);
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				throw wrapped;
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
