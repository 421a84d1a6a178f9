// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * A function that takes no parameters.
 */
public interface EmptyFunction<R>
{
	/**
	 * Invokes the function.
	 */
	R invoke();
}
