// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * A function that takes two parameters.
 */
public interface DoubleFunction<T1, T2, R>
{
	/**
	 * Invokes the function.
	 */
	R invoke(T1 p1, T2 p2);
}
