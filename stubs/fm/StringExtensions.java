// Part of the small working replacement of the maker's common library (package fm).

package fm;

/**
 * String helpers.
 */
public class StringExtensions
{
	/**
	 * Checks whether a string is null or empty.
	 */
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * Concatenates strings; nulls count as empty.
	 */
	public static String concat(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
		{
			if (part != null)
			{
				sb.append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * Fills the {0}, {1}, ... placeholders of a format with the arguments; {{ and }} give braces.
	 */
	public static String format(String format, Object... args)
	{
		StringBuilder sb = new StringBuilder(format.length());
		int i = 0;
		while (i < format.length())
		{
			char c = format.charAt(i);
			if ((c == '{' || c == '}') && i + 1 < format.length() && format.charAt(i + 1) == c)
			{
				sb.append(c);
				i += 2;
				continue;
			}
			if (c == '{')
			{
				int end = format.indexOf('}', i);
				if (end < 0)
				{
					throw new IllegalArgumentException("Input string was not in a correct format.");
				}
				int index = Integer.parseInt(format.substring(i + 1, end).trim());
				if (index >= args.length)
				{
					throw new IllegalArgumentException("Index (zero based) must be less than the size of the argument list.");
				}
				Object arg = args[index];
				if (arg != null)
				{
					sb.append(arg.toString());
				}
				i = end + 1;
				continue;
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Gets the lower-case form of a string.
	 */
	public static String toLower(String s)
	{
		return s.toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * Gets the length of a string; null has a length of 0.
	 */
	public static int getLength(String s)
	{
		return (s == null) ? 0 : s.length();
	}

	/**
	 * Joins strings with a separator.
	 */
	public static String join(String separator, String[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
			{
				sb.append(separator);
			}
			if (values[i] != null)
			{
				sb.append(values[i]);
			}
		}
		return sb.toString();
	}
}
