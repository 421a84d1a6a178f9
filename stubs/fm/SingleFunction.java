// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * A function that takes one parameter.
 */
public interface SingleFunction<T, R>
{
	/**
	 * Invokes the function.
	 */
	R invoke(T p);
}
