// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

import java.util.ArrayList;

import fm.DoubleFunction;

/**
 * Sorting helpers.
 */
public class Sort
{
	/**
	 * Sorts a list in place, in ascending order as the comparer tells it.
	 * @param list The list to sort.
	 * @param comparer Returns Positive when its first item belongs after the second.
	 */
	public static <T> void quickSort(ArrayList<T> list, DoubleFunction<T, T, CompareResult> comparer)
	{
		quickSort(list, 0, list.size() - 1, comparer);
	}

	private static <T> void quickSort(ArrayList<T> list, int low, int high, DoubleFunction<T, T, CompareResult> comparer)
	{
		while (low < high)
		{
			// Hoare partition around the middle item, so a list that is already sorted (the usual
			// case) splits evenly.
			T pivot = list.get(low + (high - low) / 2);
			int i = low;
			int j = high;
			while (i <= j)
			{
				while (comparer.invoke(list.get(i), pivot) == CompareResult.Negative)
				{
					i++;
				}
				while (comparer.invoke(list.get(j), pivot) == CompareResult.Positive)
				{
					j--;
				}
				if (i <= j)
				{
					T item = list.get(i);
					list.set(i, list.get(j));
					list.set(j, item);
					i++;
					j--;
				}
			}
			// Recurse into the smaller part and loop over the larger one.
			if (j - low < high - i)
			{
				quickSort(list, low, j, comparer);
				low = i;
			}
			else
			{
				quickSort(list, i, high, comparer);
				high = j;
			}
		}
	}
}
