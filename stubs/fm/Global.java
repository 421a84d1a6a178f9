// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * General helpers.
 */
public class Global
{
	/**
	 * Null-safe equality.
	 */
	public static boolean equals(Object a, Object b)
	{
		if (a == null)
		{
			return b == null;
		}
		return a.equals(b);
	}

	/**
	 * Casts an object to a type, or returns null if it is not an instance of it.
	 */
	public static <T> T tryCast(Object o, Class<T> c)
	{
		if (c.isInstance(o))
		{
			return c.cast(o);
		}
		return null;
	}
}
