// Part of the small working replacement of the maker's common library (package fm).

package fm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * HashMap helpers.
 */
public class HashMapExtensions
{
	/**
	 * Gets the number of entries in a map.
	 */
	public static <K, V> int getCount(HashMap<K, V> map)
	{
		return map.size();
	}

	/**
	 * Adds an entry; throws if the key is already present.
	 */
	public static <K, V> void add(HashMap<K, V> map, K key, V value)
	{
		if (map.containsKey(key))
		{
			throw new IllegalArgumentException("An item with the same key has already been added.");
		}
		map.put(key, value);
	}

	/**
	 * Gets the value of a key into the holder. Returns false (and sets null) if the key is missing.
	 */
	public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value)
	{
		if (map.containsKey(key))
		{
			value.setValue(map.get(key));
			return true;
		}
		value.setValue(null);
		return false;
	}

	/**
	 * Removes a key. Returns true if it was present.
	 */
	public static <K, V> boolean remove(HashMap<K, V> map, K key)
	{
		if (!map.containsKey(key))
		{
			return false;
		}
		map.remove(key);
		return true;
	}

	/**
	 * Gets a copy of the values of a map.
	 */
	public static <K, V> ArrayList<V> getValues(HashMap<K, V> map)
	{
		return new ArrayList<V>(map.values());
	}

	/**
	 * Gets a copy of the keys of a map.
	 */
	public static <K, V> ArrayList<K> getKeys(HashMap<K, V> map)
	{
		return new ArrayList<K>(map.keySet());
	}

	/**
	 * Gets the map itself, for keyed access with get/put.
	 */
	public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map)
	{
		return map;
	}
}
