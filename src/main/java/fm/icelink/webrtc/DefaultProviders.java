package fm.icelink.webrtc;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import fm.EmptyAction;

import java.util.concurrent.CountDownLatch;

/**
 * Hooks into the platform that the library runs on.
 */
public class DefaultProviders
{
	/**
	 * Gets whether the library runs on a mobile platform (Android).
	 */
	public static boolean isMobile()
	{
		// Only an Android runtime gives the Android classes a platform version; without one they
		// fail to load.
		try
		{
			return Build.VERSION.SDK_INT > 0;
		}
		catch (LinkageError e)
		{
			// No Android classes, or Android classes without their runtime: a desktop JVM.
			return false;
		}
	}
	
	/**
	 * Volatile so a context set on one thread is seen by providers running on another.
	 */
	private static volatile Context _androidContext;
	/**
	 * Gets the Android context that providers use when none is given to them.
	 */
	public static Context getAndroidContext()
	{
		return _androidContext;
	}
	/**
	 * Sets the Android context that providers use when none is given to them. An app calls this
	 * once, typically with its application context.
	 */
	public static void setAndroidContext(Context value)
	{
		_androidContext = value;
	}
	
	/**
	 * Runs an action on the Android UI (main looper) thread.
	 * @param wait Whether to wait until the action has run. An exception it throws is then
	 * thrown here.
	 * @param action The action to run.
	 */
	public static void runOnAndroidUIThread(final boolean wait, final EmptyAction action) throws Exception
	{
		Looper mainLooper = Looper.getMainLooper();
	
		// Waiting on the UI thread for a task queued behind the current one would never end, so
		// the action runs at once there.
		if (wait && mainLooper.getThread() == Thread.currentThread())
		{
			action.invoke();
			return;
		}
	
		final CountDownLatch done = new CountDownLatch(1);
		// An array, because the anonymous Runnable can only capture final locals; it carries the
		// failure back to the waiting thread.
		final RuntimeException[] error = new RuntimeException[1];
		boolean posted = new Handler(mainLooper).post(new Runnable()
		{
			public void run()
			{
				try
				{
					action.invoke();
				}
				catch (RuntimeException ex)
				{
					// Nobody waits for an action that was only posted, so its failure goes to the
					// UI thread as that of any posted task would.
					if (!wait)
					{
						throw ex;
					}
					error[0] = ex;
				}
				finally
				{
					// Counted down even when the action throws, so a waiting caller is never left
					// blocked.
					done.countDown();
				}
			}
		});
	
		if (!posted)
		{
			// Handler.post returns false when the main looper is quitting, and the action will
			// then never run.
			throw new Exception("Could not post to the Android UI thread.");
		}
	
		if (wait)
		{
			// The latch makes the Runnable's write of error[0] visible here once await returns.
			done.await();
			if (error[0] != null)
			{
				throw error[0];
			}
		}
	}
}
