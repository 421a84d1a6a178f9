// Part of the small working replacement of the maker's common library (package fm).

package fm;

import java.util.UUID;

/**
 * A globally unique identifier.
 */
public class Guid
{
	private UUID _uuid;

	private Guid(UUID uuid)
	{
		_uuid = uuid;
	}

	/**
	 * Creates a new random identifier.
	 */
	public static Guid newGuid()
	{
		return new Guid(UUID.randomUUID());
	}

	/**
	 * Gets the identifier text.
	 */
	@Override
	public String toString()
	{
		return _uuid.toString();
	}
}
