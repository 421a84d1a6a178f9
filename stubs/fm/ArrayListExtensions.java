// Part of the small working replacement of the maker's common library (package fm).

package fm;

import java.util.ArrayList;

/**
 * ArrayList helpers.
 */
public class ArrayListExtensions
{
	/**
	 * Gets the number of items in a list.
	 */
	public static <T> int getCount(ArrayList<T> list)
	{
		return list.size();
	}

	/**
	 * Gets the list itself, for indexed access with get/set.
	 */
	public static <T> ArrayList<T> getItem(ArrayList<T> list)
	{
		return list;
	}

	/**
	 * Removes the item at an index.
	 */
	public static <T> void removeAt(ArrayList<T> list, int index)
	{
		list.remove(index);
	}

	/**
	 * Adds the items of an array to a list.
	 */
	public static <T> void addRange(ArrayList<T> list, T[] items)
	{
		for (T item : items)
		{
			list.add(item);
		}
	}

	/**
	 * Adds the items of another list to a list.
	 */
	public static <T> void addRange(ArrayList<T> list, ArrayList<T> items)
	{
		list.addAll(items);
	}
}
