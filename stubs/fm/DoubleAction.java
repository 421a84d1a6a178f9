// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * An action that takes two parameters.
 */
public interface DoubleAction<T1, T2>
{
	/**
	 * Invokes the action.
	 */
	void invoke(T1 p1, T2 p2);
}
