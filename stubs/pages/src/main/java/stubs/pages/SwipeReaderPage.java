/*
 * Stand-in for the browser hosting the swipe/EMV reader applet (MTSCRA), doing the page's part and
 * no more: it gives the applet the page's parameters through an AppletStub, makes the applet's
 * page window, calls init() and start(), then makes the page's calls: list the readers, open the
 * first, wait for the swipe, send one command, close. The page window prints what the applet sends.
 */
package stubs.pages;

import java.util.Map;

import com.syvivia.windows.scra.usb.MTSCRA;

import netscape.javascript.PageWindow;

public class SwipeReaderPage {
	/** The page's parameters for the applet. */
	static final Map<String, String> PARAMETERS = Map.of("dll_auto_update", "false");

	public static void main(String[] args) throws Exception {
		MTSCRA applet = new MTSCRA();
		applet.setStub(PageStub.stub(PARAMETERS));
		PageWindow window = new PageWindow(applet, "onJavaPluginVersion", "onLibLoaded", "onDeviceConnectionStateChanged",
				"onDataReceived", "onDeviceResponse");
		applet.init();
		applet.start();

		String list = applet.getDeviceList();
		System.out.println("page calls getDeviceList() = " + list);
		if (list.isEmpty()) {
			System.out.println("page: no reader is plugged in");
			return;
		}
		String reader = list.split(",")[0];
		System.out.println("page calls openDevice(" + reader + ") = " + applet.openDevice(reader));
		System.out.println("page waits for the swipe");
		waitFor(window, "onDataReceived(", 30000);
		System.out.println("page calls sendData(0003) = " + applet.sendData("0003"));
		waitFor(window, "onDeviceResponse(", 5000);
		System.out.println("page calls closeDevice() = " + applet.closeDevice());
		waitFor(window, "onDeviceConnectionStateChanged('0'", 5000);
		applet.stop();
		applet.destroy();
	}

	/** Waits until the applet has called the page's function, at most ms. */
	static void waitFor(PageWindow window, String call, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (window.received.stream().anyMatch(s -> s.contains(call))) {
				return;
			}
		}
		System.out.println("page got no " + call + ") within " + ms + " ms");
	}
}
