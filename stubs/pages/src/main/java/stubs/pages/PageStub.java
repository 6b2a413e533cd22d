/*
 * Stand-in for the browser: its side of an applet (AppletStub), for the example pages.
 */
package stubs.pages;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

class PageStub {
	/** The browser's side of an applet on a page in the working directory with these parameters. */
	static AppletStub stub(Map<String, String> parameters) throws MalformedURLException {
		URL page = new File(".").getAbsoluteFile().toURI().toURL();
		return new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return page;
			}

			public URL getCodeBase() {
				return page;
			}

			public String getParameter(String name) {
				return parameters.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		};
	}
}
