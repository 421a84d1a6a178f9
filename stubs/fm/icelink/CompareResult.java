// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * The result of comparing two items: the first is less than, equal to or greater than the second.
 */
public enum CompareResult
{
	Negative,
	Equal,
	Positive
}
