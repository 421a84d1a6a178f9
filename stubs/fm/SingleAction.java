// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * An action that takes one parameter.
 */
public interface SingleAction<T>
{
	/**
	 * Invokes the action.
	 */
	void invoke(T p);
}
