package com.syvivia.windows.usb;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletStub;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.syvivia.windows.usb.IMTImageSafe.KEY;
import com.syvivia.windows.usb.IMTImageSafe.SECTION;

import netscape.javascript.PageWindow;

/**
 * Runs in a fixed order against one shared static scanner, which is why each test closes what it
 * opened and restores any setting it changes. Before every test, feeder() rewrites the cardholder
 * file with a check's MICR line and size. The first time, it also inits the scanner and picks the
 * first listed device, both of which later tests depend on. Tests read results by parsing the
 * document strings that ProcessCheck, QueryInfo and SendCommand return. Some rewrite the
 * cardholder file mid-test to unplug the device or empty the feeder.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MTImageSafeTest {
	static final Path CARDHOLDER = Paths.get(System.getenv("SYVIVIA_CARDHOLDER"));
	static final String MICR = "micr=T123456780T 1234567890U 0101";
	static MTImageSafe scanner = new MTImageSafe();
	/**
	 * -1 until the init listener runs; the first test expects 1.
	 */
	static int loaded = -1;
	static String device;

	static void cardholder(String... lines) throws Exception {
		Files.write(CARDHOLDER, Arrays.asList(lines));
	}

	@BeforeEach
	void feeder() throws Exception {
		cardholder(MICR, "checksize=6x2.75");
		if (device == null) {
			// Runs only once, because device stays set for the rest of the class.
			scanner.init(value -> loaded = value);
			device = scanner.GetDevice()[0];
		}
	}

	/** A document of the check in the feeder, the scanner open. */
	static String check() {
		assertEquals(IMTImageSafe.MICR_ST_OK, scanner.OpenDevice(device));
		// The document is returned with the device left open; each caller closes it.
		return scanner.ProcessCheck(device, "");
	}

	@Test
	@Order(1)
	void loadReportsToListenerAndPage() throws Exception {
		assertEquals(1, loaded);
		MTImageSafe applet = new MTImageSafe();
		// Every AppletStub call answers null, so start() sees no parameters and no code base.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class}, (p, m, a) -> null));
		PageWindow page = new PageWindow(applet, "onLibLoaded");
		applet.start();
		// start() must reach the page as a setTimeout call of onLibLoaded with '1'.
		assertTrue(page.received.contains("call setTimeout[onLibLoaded('1'), 1]"), page.received.toString());

		// one file that does not load (the working directory itself) leaves the whole not loaded,
		// and the next load tries again
		Field flag = MTLoadJNI.class.getDeclaredField("mJNILoad");
		// The static load flag is reset so that the next LoadJNILib really tries to load again.
		flag.setAccessible(true);
		flag.set(null, false);
		new MTLoadJNI("test").LoadJNILib("", "", new String[] { ".", "ImageSafeJ.dll" });
		assertFalse(applet.isLibraryLoaded());
		new MTLoadJNI("test").LoadJNILib("", "", new String[] { "ImageSafeJ.dll" });
		assertTrue(applet.isLibraryLoaded());
	}

	@Test
	@Order(2)
	void openCloseListScanners() throws Exception {
		assertEquals(IMTImageSafe.MICR_ST_OK, scanner.OpenDevice(device));
		// An unknown name fails with MICR_ST_DEVICE_NOT_OPEN, and so does closing a device that is
		// already closed.
		assertEquals(IMTImageSafe.MICR_ST_DEVICE_NOT_OPEN, scanner.OpenDevice("no such scanner"));
		assertEquals(IMTImageSafe.MICR_ST_OK, scanner.CloseDevice(device));
		assertEquals(IMTImageSafe.MICR_ST_DEVICE_NOT_OPEN, scanner.CloseDevice(device));
		// The next test's feeder() restores plugged, so this change lasts only until this test
		// ends.
		cardholder(MICR, "plugged=no");
		assertArrayEquals(new String[0], scanner.GetDevice());
	}

	@Test
	@Order(3)
	void processCheckOrEmptyFeeder() throws Exception {
		String doc = check();
		assertEquals("0", scanner.GetValue(doc, SECTION.SECTION_COMMAND_STATUS, KEY.KEY_RETURN_STATUS));
		// From the MICR line T123456780T 1234567890U 0101, the document gives transit 123456780,
		// account 1234567890 and serial 0101.
		assertEquals("123456780", scanner.GetValue(doc, SECTION.SECTION_DOC_INFO, KEY.KEY_MICR_TRANSIT));
		assertEquals("1234567890", scanner.GetValue(doc, SECTION.SECTION_DOC_INFO, KEY.KEY_MICR_ACCT));
		assertEquals("0101", scanner.GetValue(doc, SECTION.SECTION_DOC_INFO, KEY.KEY_MICR_SERIAL_NUMBER));
		cardholder("micr=");
		doc = scanner.ProcessCheck(device, "");
		// An empty feeder still returns a document. The failure code appears as text in its
		// command status section.
		assertEquals("" + IMTImageSafe.MICR_ST_PROCESS_CHECK_FAILED, scanner.GetValue(doc, SECTION.SECTION_COMMAND_STATUS, KEY.KEY_RETURN_STATUS));
		scanner.CloseDevice(device);
	}

	@Test
	@Order(4)
	void documentValues() {
		String doc = check();
		String id = scanner.GetIndexValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_ID, 2);
		assertFalse(id.isEmpty());
		// Index 2 reads the same value as the key with "2" appended.
		assertEquals(id, scanner.GetValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_ID + 2));
		assertEquals("", scanner.GetValue(doc, SECTION.SECTION_DOC_INFO, "NoSuchKey"));
		// SetValue and SetIndexValue return a new document, so doc is reassigned after each edit.
		doc = scanner.SetValue(doc, SECTION.SECTION_DOC_INFO, KEY.KEY_MICR_AMT, "0000012345");
		doc = scanner.SetIndexValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_ID, 3, "front");
		assertEquals("0000012345", scanner.GetValue(doc, SECTION.SECTION_DOC_INFO, KEY.KEY_MICR_AMT));
		assertEquals("front", scanner.GetIndexValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_ID, 3));
		// Setting index 3 leaves the value at index 2 unchanged.
		assertEquals(id, scanner.GetIndexValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_ID, 2));
		scanner.CloseDevice(device);
	}

	@Test
	@Order(5)
	void images() throws Exception {
		String doc = check();
		String id = scanner.GetIndexValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_ID, 1);
		// The image size is read from the document and used as the buffer length for GetImage.
		long size = Long.parseLong(scanner.GetIndexValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_SIZE, 1));
		byte[] image = scanner.GetImage(device, id, size);
		assertEquals(1200, ImageIO.read(new ByteArrayInputStream(image)).getWidth());
		assertArrayEquals(image, Base64.getDecoder().decode(scanner.GetImageAsBase64Format(device, id, size, false)));
		// Both Base64 forms must decode back to the same bytes as the raw image.
		assertArrayEquals(image, Base64.getMimeDecoder().decode(scanner.GetImageAsBase64Format(device, id, size, true)));
		assertNull(scanner.GetImage(device, "no such image", 1));
		assertEquals("", scanner.GetImageAsBase64Format(device, "no such image", size, false));
		scanner.CloseDevice(device);
	}

	@Test
	@Order(6)
	void device() {
		check();
		String info = scanner.QueryInfo(device, SECTION.SECTION_DEVICE_CAPABILITIES);
		assertEquals("1", scanner.GetValue(info, SECTION.SECTION_DEVICE_CAPABILITIES, KEY.KEY_CAPABILITIES_MICR));
		String answer = scanner.SendCommand(device, "[LEDOptions]\r\nDeviceLED1=1\r\n");
		assertEquals("0", scanner.GetValue(answer, SECTION.SECTION_COMMAND_STATUS, KEY.KEY_RETURN_STATUS));
		info = scanner.QueryInfo(device, SECTION.SECTION_DEVICE_STATUS);
		// The LED set by the command must show up in a later status query.
		assertEquals("1", scanner.GetValue(info, SECTION.SECTION_DEVICE_STATUS, KEY.KEY_DEVICE_LED1));
		assertEquals(IMTImageSafe.MICR_ST_OK, scanner.SetInterfaceParameter("[ImageOptions]\r\nNumber=1\r\n"));
		String doc = scanner.ProcessCheck(device, "");
		// Number is set back to 2 straight after the check, so later tests on the shared scanner
		// are not left with one image.
		scanner.SetInterfaceParameter("[ImageOptions]\r\nNumber=2\r\n");
		assertEquals("1", scanner.GetValue(doc, SECTION.SECTION_IMAGE_INFO, KEY.KEY_IMAGE_NUMBER));
		scanner.CloseDevice(device);
		assertEquals(IMTImageSafe.MICR_ST_OK, scanner.DeviceConnect("network scanner", 1, 1000, "127.0.0.1", ""));
		// A connected network scanner must then appear in the device list under the name it was
		// given.
		assertTrue(Arrays.asList(scanner.GetDevice()).contains("network scanner"));
		assertEquals(IMTImageSafe.MICR_ST_OK, scanner.CloseDevice("network scanner"));
	}

	@Test
	@Order(7)
	void logging() throws Exception {
		Path log = CARDHOLDER.resolveSibling("scanner.log");
		Files.deleteIfExists(log);
		assertEquals(IMTImageSafe.MICR_ST_OK, scanner.SetLogFileHandle(log.toString()));
		// Logging is on only around check(), at the DBGLOG_DLL_XMLDATA level.
		scanner.SetLogLevel(IMTImageSafe.DEBUG.DBGLOG_DLL_XMLDATA);
		scanner.LogEnable(1);
		check();
		scanner.LogEnable(0);
		scanner.SetLogLevel(IMTImageSafe.DEBUG.DBGLOG_DLL_EXTERNAL);
		scanner.CloseDevice(device);
		String text = Files.readString(log);
		// The log must contain document data such as the transit number. It must not name the open
		// or close calls, including the openDevice made inside check() while logging was on.
		assertTrue(text.contains("MICRTransit=123456780"), text);
		assertFalse(text.contains("openDevice"), text);
		assertFalse(text.contains("closeDevice"), text);
	}
}
