// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * An int that may have no value.
 */
public class NullableInteger
{
	private boolean _hasValue;
	private int _value;

	/**
	 * Creates a nullable integer with no value.
	 */
	public NullableInteger()
	{
	}

	/**
	 * Creates a nullable integer with a value.
	 */
	public NullableInteger(int value)
	{
		_value = value;
		_hasValue = true;
	}

	/**
	 * Gets whether there is a value.
	 */
	public boolean getHasValue()
	{
		return _hasValue;
	}

	/**
	 * Gets the value; throws if there is none.
	 */
	public int getValue()
	{
		if (!_hasValue)
		{
			throw new IllegalStateException("Nullable object must have a value.");
		}
		return _value;
	}
}
