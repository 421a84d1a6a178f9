// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * A box for an out parameter.
 */
public class Holder<T>
{
	private T _value;

	/**
	 * Creates a holder with a value.
	 */
	public Holder(T value)
	{
		_value = value;
	}

	/**
	 * Gets the value.
	 */
	public T getValue()
	{
		return _value;
	}

	/**
	 * Sets the value.
	 */
	public void setValue(T value)
	{
		_value = value;
	}
}
