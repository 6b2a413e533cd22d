/*
 * Stand-in for the browser: the page window of one applet. It prints each eval and call it
 * receives (and keeps them in received), answers getMember for "document" and for the page's
 * functions, and throws JSException for any other name, as a browser does.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PageWindow extends JSObject {
	public final List<String> received = new CopyOnWriteArrayList<>();
	private final List<String> functions;

	/** Makes the page window of applet, whose page defines the named functions. */
	public PageWindow(Applet applet, String... functionNames) {
		functions = Arrays.asList(functionNames);
		if (applet != null) {
			WINDOWS.put(applet, this);
		}
	}

	private Object receive(String line) {
		received.add(line);
		System.out.println("page: " + line);
		return null;
	}

	@Override
	public Object call(String methodName, Object... args) {
		return receive("call " + methodName + Arrays.toString(args));
	}

	@Override
	public Object eval(String s) {
		return receive("eval " + s);
	}

	@Override
	public Object getMember(String name) {
		if (name.equals("document")) {
			return new PageWindow(null);
		}
		if (functions.contains(name)) {
			return name;
		}
		throw new JSException(name + " is not defined");
	}
}
