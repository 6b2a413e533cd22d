/*
 * Stand-in for the browser and the web page that host the check-scanner applet
 * (com.syvivia.windows.usb.MTImageSafe): it gives the applet its page's parameters and page window,
 * starts it, then makes the page's calls: list the scanners, open one, process the check in the
 * feeder, read its MICR values, get its front image, close. Run it from run/ (see README.md).
 */
package stubs.pages;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import com.syvivia.windows.usb.IMTImageSafe.KEY;
import com.syvivia.windows.usb.IMTImageSafe.SECTION;
import com.syvivia.windows.usb.MTImageSafe;

import netscape.javascript.PageWindow;

public class CheckScannerPage {
	public static void main(String[] args) throws MalformedURLException {
		URL page = Paths.get("").toAbsolutePath().toUri().toURL();
		Map<String, String> parameters = Map.of("dll_auto_update", "false", "code_base_url", page.toString());
		MTImageSafe applet = new MTImageSafe();
		applet.setStub(PageStub.stub(parameters));
		applet.init();
		new PageWindow(applet, "onLibLoaded", "onJavaPluginVersion");
		applet.start();

		String[] devices = applet.GetDevice();
		System.out.println("scanners: " + Arrays.toString(devices));
		if (devices.length == 0) {
			return;
		}
		System.out.println("open " + devices[0] + ": " + applet.OpenDevice(devices[0]));
		String doc = applet.ProcessCheck(devices[0], "[ImageOptions]\r\nNumber=2\r\n");
		System.out.print("process check:\n" + doc);
		for (String key : new String[] {KEY.KEY_MICR_TRANSIT, KEY.KEY_MICR_ACCT, KEY.KEY_MICR_SERIAL_NUMBER, KEY.KEY_MICR_AMT}) {
			System.out.println(key + ": " + applet.GetValue(doc, SECTION.SECTION_DOC_INFO, key));
		}
		String id = applet.GetIndexValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_ID, 1);
		String size = applet.GetIndexValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_SIZE, 1);
		if (!id.isEmpty()) {
			String image = applet.GetImageAsBase64Format(devices[0], id, Long.parseLong(size), false);
			System.out.println("image " + id + " (" + size + " bytes), base64: " + image.substring(0, Math.min(40, image.length())) + "...");
		}
		System.out.println("close " + devices[0] + ": " + applet.CloseDevice(devices[0]));
	}
}
