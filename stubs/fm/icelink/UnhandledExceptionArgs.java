// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * Arguments for an unhandled-exception event. A handler sets handled when it dealt with the
 * exception.
 */
public class UnhandledExceptionArgs
{
	private Exception _exception;
	private boolean _handled;

	/**
	 * Gets the exception.
	 */
	public Exception getException()
	{
		return _exception;
	}
	/**
	 * Sets the exception.
	 */
	public void setException(Exception value)
	{
		_exception = value;
	}

	/**
	 * Gets whether a handler dealt with the exception.
	 */
	public boolean getHandled()
	{
		return _handled;
	}
	/**
	 * Sets whether a handler dealt with the exception.
	 */
	public void setHandled(boolean value)
	{
		_handled = value;
	}
}
