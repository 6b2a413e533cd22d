/*
 * Stand-in for the browser's Java plug-in: a JavaScript object as an applet sees it. The browser
 * is not here; a host (see PageWindow) makes the page window of each applet it starts.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JSObject {
	static final Map<Applet, JSObject> WINDOWS = new ConcurrentHashMap<>();

	public abstract Object call(String methodName, Object... args) throws JSException;

	public abstract Object eval(String s) throws JSException;

	public abstract Object getMember(String name) throws JSException;

	/** The page window that the host made for this applet. */
	public static JSObject getWindow(Applet applet) throws JSException {
		JSObject window = WINDOWS.get(applet);
		if (window == null) {
			throw new JSException("no page window for this applet");
		}
		return window;
	}
}
