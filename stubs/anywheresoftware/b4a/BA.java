// Stand-in for the runtime's BA, written for this program: subs by name and one message loop.
package anywheresoftware.b4a;

import anywheresoftware.b4a.objects.B4AException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

public class BA {
	private final HashMap<String, Method> subs = new HashMap<>();
	private final LinkedBlockingQueue<Callable<?>> queue = new LinkedBlockingQueue<>();

	public void loadHtSubs(Class<?> c) {
		for (Method m : c.getMethods())
			if (m.getName().startsWith("_") && Modifier.isStatic(m.getModifiers()))
				subs.put(m.getName().substring(1).toLowerCase(), m);
	}

	public Object raiseEvent(Object sender, String event, Object... params) {
		return raiseEvent2(sender, false, event, false, params);
	}

	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
		// Both flags are ignored here, and a missing sub simply gives null, whereas the runtime's
		// BA throws when throwErrorIfMissingSub is true.
		Method m = subs.get(event.toLowerCase());
		try {
			return m == null ? null : m.invoke(null, params);
		} catch (ReflectiveOperationException e) {
			throw new B4AException(e instanceof InvocationTargetException ? e.getCause() : e);
		}
	}

	/** Queues work for the message loop. */
	public void post(Callable<?> work) {
		queue.add(work);
	}

	/** The message loop: runs the queued work one item at a time, on the calling thread, and never returns. */
	public void loop() {
		while (true) {
			try {
				queue.take().call();
			} catch (Throwable t) {
				B4AException e = t instanceof B4AException ? (B4AException) t : new B4AException(t);
				StringWriter trace = new StringWriter();
				e.getCause().printStackTrace(new PrintWriter(trace));
				if (Boolean.TRUE.equals(raiseEvent(null, "application_error", e, trace.toString())))
					printException(e, true);
			}
		}
	}

	public static void printException(Throwable t, boolean full) {
		t.printStackTrace();
	}

	public static String ObjectToString(Object o) {
		return String.valueOf(o);
	}

	public static String NumberToString(int n) {
		return String.valueOf(n);
	}

	public static int switchObjectToInt(Object test, Object... values) {
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(test))
				return i;
		return -1;
	}

	public abstract static class ResumableSub {
		public int state;

		public abstract void resume(BA ba, Object[] result) throws Exception;
	}
}
