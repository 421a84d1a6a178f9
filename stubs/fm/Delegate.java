// Part of the small working replacement of the maker's common library (package fm).

package fm;

import java.util.ArrayList;

/**
 * Multicast delegate helpers: combines handlers of the same action interface (the
 * single and double actions that events use) into one handler that invokes each in
 * turn, and removes them again.
 */
public class Delegate
{
	/**
	 * Combines two handlers into one that invokes a, then b. A null side gives the other.
	 */
	public static Object combine(Object a, Object b)
	{
		if (a == null)
		{
			return b;
		}
		if (b == null)
		{
			return a;
		}
		ArrayList<Object> handlers = flatten(a);
		handlers.addAll(flatten(b));
		return create(a, handlers);
	}

	/**
	 * Removes the last occurrence of a handler (or of a combined handler's sequence)
	 * from a source handler. Gives null when no handler is left.
	 */
	public static Object remove(Object source, Object value)
	{
		if (source == null || value == null)
		{
			return source;
		}
		ArrayList<Object> handlers = flatten(source);
		ArrayList<Object> removed = flatten(value);
		for (int start = handlers.size() - removed.size(); start >= 0; start--)
		{
			boolean match = true;
			for (int i = 0; i < removed.size(); i++)
			{
				if (!handlers.get(start + i).equals(removed.get(i)))
				{
					match = false;
					break;
				}
			}
			if (match)
			{
				handlers.subList(start, start + removed.size()).clear();
				if (handlers.size() == 0)
				{
					return null;
				}
				if (handlers.size() == 1)
				{
					return handlers.get(0);
				}
				return create(source, handlers);
			}
		}
		return source;
	}

	private static ArrayList<Object> flatten(Object handler)
	{
		ArrayList<Object> list = new ArrayList<Object>();
		if (handler instanceof Multicast)
		{
			for (Object h : ((Multicast) handler)._handlers)
			{
				list.add(h);
			}
		}
		else
		{
			list.add(handler);
		}
		return list;
	}

	private static Object create(Object kind, ArrayList<Object> handlers)
	{
		Object[] array = handlers.toArray();
		if (kind instanceof SingleAction)
		{
			return new MulticastSingleAction(array);
		}
		if (kind instanceof DoubleAction)
		{
			return new MulticastDoubleAction(array);
		}
		throw new IllegalArgumentException("Not a delegate: " + kind.getClass().getName());
	}

	private static abstract class Multicast
	{
		protected final Object[] _handlers;

		protected Multicast(Object[] handlers)
		{
			_handlers = handlers;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static class MulticastSingleAction extends Multicast implements SingleAction
	{
		MulticastSingleAction(Object[] handlers)
		{
			super(handlers);
		}

		public void invoke(Object p)
		{
			for (Object h : _handlers)
			{
				((SingleAction) h).invoke(p);
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static class MulticastDoubleAction extends Multicast implements DoubleAction
	{
		MulticastDoubleAction(Object[] handlers)
		{
			super(handlers);
		}

		public void invoke(Object p1, Object p2)
		{
			for (Object h : _handlers)
			{
				((DoubleAction) h).invoke(p1, p2);
			}
		}
	}
}
