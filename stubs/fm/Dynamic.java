// Part of the small working replacement of the maker's common library (package fm).

package fm;

import java.util.HashMap;

/**
 * Base class for objects that carry named values.
 */
public class Dynamic
{
	private HashMap<String, Object> _dynamicValues = new HashMap<String, Object>();

	/**
	 * Gets a named value, or null if it is not set.
	 */
	public Object getDynamicValue(String key)
	{
		synchronized (_dynamicValues)
		{
			return _dynamicValues.get(key);
		}
	}

	/**
	 * Sets a named value.
	 */
	public void setDynamicValue(String key, Object value)
	{
		synchronized (_dynamicValues)
		{
			_dynamicValues.put(key, value);
		}
	}

	/**
	 * Unsets a named value. Returns true if it was set.
	 */
	public boolean unsetDynamicValue(String key)
	{
		synchronized (_dynamicValues)
		{
			if (!_dynamicValues.containsKey(key))
			{
				return false;
			}
			_dynamicValues.remove(key);
			return true;
		}
	}
}
