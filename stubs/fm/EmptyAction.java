// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * An action that takes no parameters.
 */
public interface EmptyAction
{
	/**
	 * Invokes the action.
	 */
	void invoke();
}
