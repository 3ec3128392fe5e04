/*
 * Builds a dynamic proxy for an interface whose handler sends every call to record. record appends
 * the method name and the argument list to two parallel lists and then picks a return value. Tests
 * put entries in answers before the dialog makes its calls, then read the calls through last or
 * names.
 */
package app.dialog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: an implementation of an interface (the controller, a chess server) that records the
 * calls the dialogs make and answers them with the answer set for the method, else with nothing
 * (null, false or 0), or with the given name for getUsername and getServerName.
 */
class Recording<T> {
	/**
	 * Synchronized so calls can be added from other threads while a test reads, as in the
	 * user-name test that polls for changeUsername. names and arguments grow together, so an index
	 * in one matches the other.
	 */
	final List<String> names = Collections.synchronizedList(new ArrayList<>());
	final List<List<Object>> arguments = Collections.synchronizedList(new ArrayList<>());
	final T proxy;
	/**
	 * Keyed by method name only, so overloads share one answer. It is checked before any default
	 * value.
	 */
	final Map<String, Object> answers = new HashMap<>();
	private final String name;

	Recording(Class<T> type, String name) {
		this.name = name;
		this.proxy = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> record(method, args)));
	}

	private Object record(Method method, Object[] args) {
		names.add(method.getName());
		// The proxy passes null args for a method without parameters. That is stored as an empty
		// list, so last never hands back null.
		arguments.add(args == null ? new ArrayList<>() : Arrays.asList(args));
		if (answers.containsKey(method.getName())) {
			return answers.get(method.getName());
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class) {
			return false;
		}
		// The zero is boxed in the matching type, since the proxy unboxes the result to the
		// method's primitive return type.
		if (type == int.class || type == long.class) {
			return type == int.class ? (Object) 0 : (Object) 0L;
		}
		if (method.getName().equals("getUsername") || method.getName().equals("getServerName")) {
			return name;
		}
		return null;
	}

	/** The arguments of the last call of that name. */
	List<Object> last(String method) {
		// lastIndexOf picks the most recent call when a method was called more than once.
		int i = names.lastIndexOf(method);
		if (i < 0) {
			// The message lists every recorded call, to show what was called instead.
			throw new AssertionError(method + " not called; calls: " + names);
		}
		return arguments.get(i);
	}
}
