/*
 * Runs the swipe reader's jobs through MTSCRA: library loading, opening and closing, swipe data
 * getters, device commands, an EMV transaction and the applet path that calls a page. Each test
 * writes the cardholder file, init binds a proxy listener whose every callback becomes a
 * "name:argument" string in a queue, and next takes events off that queue in order. The applet
 * test instead reads the strings the page receives. Each test ends with closeDevice, so the next
 * starts from a closed reader.
 */
package com.syvivia.windows.scra.usb;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import netscape.javascript.PageWindow;

/** The swipe/EMV reader's jobs through MTSCRA, against the stand-in reader (stubs.scra.SwipeReader). */
class MTSCRATest {
	static final String TRACK1 = "%B4111111111111111^DOE/JOHN A^2512101000000000000000000000000?";
	static final String TRACK2 = ";4111111111111111=25121010000000000000?";
	static final byte[] OK = { 0 };

	/** The listener's events, each as "name:argument". */
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * Every MTSCRAEvent method lands here and records only its first argument; an event with no
	 * arguments would fail on a[0].
	 */
	final MTSCRAEvent listener = (MTSCRAEvent) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { MTSCRAEvent.class }, (p, m, a) -> {
				events.add(m.getName() + ":" + a[0]);
				return null;
			});
	final MTSCRA scra = new MTSCRA();

	@BeforeEach
	void setUp() throws Exception {
		// Written before init so the reader, once opened, swipes these tracks after 100 ms and
		// offers the two apps in the EMV selection.
		Files.write(Paths.get(System.getenv("SYVIVIA_CARDHOLDER")), List.of("plugged=yes", "delay=100", "track1=" + TRACK1,
				"track2=" + TRACK2, "track3=", "chip=yes", "apps=VISA CREDIT,VISA DEBIT"));
		scra.init(listener);
	}

	@AfterEach
	void tearDown() {
		scra.closeDevice();
	}

	/** The argument of the next event of that name, waiting up to 10 s; events before it are dropped. */
	String next(String name) throws InterruptedException {
		// Each poll waits up to 10 s; events with other names are consumed and lost, so tests must
		// ask for events in the order they come.
		for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null;) {
			if (e.startsWith(name + ":")) {
				return e.substring(name.length() + 1);
			}
		}
		return fail("no " + name);
	}

	static String hex(String text) {
		// Uppercase hex of the ISO-8859-1 bytes, matching how the track getters return raw data.
		return HexFormat.of().withUpperCase().formatHex(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static byte[] startTransaction(MTSCRA scra) {
		// The 6-byte amount {0,0,0,0,0x15,0} comes back as the 9F02 value 000000001500 at the
		// start of the ARQC.
		return scra.startTransaction((byte) 30, (byte) 2, (byte) 0, new byte[] { 0, 0, 0, 0, 0x15, 0 }, (byte) 0, new byte[6],
				new byte[] { 0x08, 0x40 }, (byte) 0);
	}

	@Test
	void loadReportsToListener() throws Exception {
		assertEquals("1", next("onLibLoaded"));
		assertTrue(scra.isLibraryLoaded());

		// one library that does not load leaves the whole not loaded, and the next load tries again
		Field loaded = MTLoadJNI.class.getDeclaredField("mJNILoad");
		loaded.setAccessible(true);
		loaded.set(null, false);
		// One missing library among the list leaves the whole set unloaded; the following init
		// loads again and reports onLibLoaded 1.
		new MTLoadJNI("test").LoadJNILib("", new String[] { "NOSUCH.DLL", "MTSCRAJ.DLL" });
		assertFalse(scra.isLibraryLoaded());
		scra.init(listener);
		assertEquals("1", next("onLibLoaded"));
	}

	@Test
	void readersOpenAndClose() throws Exception {
		String reader = scra.getDeviceList();
		assertNotEquals("", reader);
		// An unknown name is refused with a non-zero code and no connection.
		assertNotEquals(0, scra.openDevice("no such reader"));
		assertFalse(scra.isDeviceConnected());

		assertEquals(0, scra.openDevice(reader));
		assertEquals("1", next("onDeviceConnectionStateChanged"));
		assertTrue(scra.isDeviceConnected());
		assertEquals(0, scra.closeDevice());
		assertEquals("0", next("onDeviceConnectionStateChanged"));
		assertFalse(scra.isDeviceConnected());
	}

	@Test
	void swipeFillsTheGetters() throws Exception {
		scra.openDevice(scra.getDeviceList());
		// With tracks in the file, opening alone yields a swipe after the delay; its data equals
		// getCardData.
		String data = next("onDataReceived");
		assertEquals(data, scra.getCardData());

		// from the card record
		String masked1 = "%B411111******1111^DOE/JOHN A^2512101************************?";
		String masked2 = ";411111******1111=2512101*************?";
		assertEquals(List.of(hex(TRACK1), hex(TRACK2), ""), List.of(scra.getTrack1(), scra.getTrack2(), scra.getTrack3()));
		assertEquals(List.of(masked1, masked2, ""), List.of(scra.getTrack1Masked(), scra.getTrack2Masked(), scra.getTrack3Masked()));
		assertEquals(masked1 + masked2, scra.getMaskedTracks());
		assertEquals(List.of((long) TRACK1.length(), (long) TRACK2.length(), 0L),
				List.of(scra.getTrack1Length(), scra.getTrack2Length(), scra.getTrack3Length()));
		assertEquals(List.of((long) masked1.length(), (long) masked2.length(), 0L),
				List.of(scra.getTrack1MaskedLength(), scra.getTrack2MaskedLength(), scra.getTrack3MaskedLength()));
		// Track 3 is empty in the file, so its decode status is 01 while the read tracks are 00.
		assertEquals(List.of("00", "00", "01"),
				List.of(scra.getTrack1DecodeStatus(), scra.getTrack2DecodeStatus(), scra.getTrack3DecodeStatus()));
		assertEquals("411111******1111", scra.getPAN());
		assertTrue(scra.getKSN().matches("[0-9A-F]{20}"), scra.getKSN());
		assertTrue(scra.getSessionID().matches("[0-9A-F]{16}"), scra.getSessionID());
		// The MagnePrint is hex, two characters per byte of its length.
		assertEquals(scra.getMagnePrintLength() * 2, scra.getMagnePrint().length());
		assertTrue(scra.getMagnePrintLength() > 0);
		assertEquals("0", scra.getEncodeType());

		// answered by the reader from the last swipe
		assertEquals(List.of("JOHN", "A", "DOE", "DOE/JOHN A"),
				List.of(scra.getFirstName(), scra.getMiddleName(), scra.getLastName(), scra.getCardName()));
		assertEquals(List.of("2512", "12", "25"), List.of(scra.getExpDate(), scra.getExpDateMonth(), scra.getExpDateYear()));
		assertEquals(List.of("411111", "1111", "101"), List.of(scra.getCardIIN(), scra.getCardLast4(), scra.getCardServiceCode()));
		assertEquals(16, scra.getPANLength());
		assertEquals(List.of("00000000", "000001", "0003"),
				List.of(scra.getMagnePrintStatus(), scra.getTrackDecodeStatus(), scra.getEncryptionStatus()));

		// closing clears the card here and in the reader
		scra.closeDevice();
		assertEquals(List.of("", "", "", ""), List.of(scra.getTrack2(), scra.getTrack1Masked(), scra.getFirstName(), scra.getExpDateMonth()));
		assertEquals(0, scra.getTrack1Length());

		// a bad swipe (no start sentinel) reaches the listener as an error
		Files.write(Paths.get(System.getenv("SYVIVIA_CARDHOLDER")), List.of("delay=100", "track1=" + TRACK1.substring(1), "track2="));
		scra.openDevice(scra.getDeviceList());
		assertEquals(Integer.toString(IMTSCRA.MTIPADLIB_INVALID_PARAM), next("onError"));
	}

	@Test
	void commands() throws Exception {
		// a closed reader answers nothing
		assertEquals("", scra.sendCommand("0003"));
		assertEquals(IMTSCRA.DEVICE_NOT_OPEN, scra.getResultCode());
		assertEquals("", scra.getDeviceSerial());
		assertEquals(100, scra.getBatteryLevel());
		assertEquals("", scra.getDevicePartNumber());
		assertFalse(scra.isDeviceEMV());

		String reader = scra.getDeviceList();
		scra.openDevice(reader);
		String serial = scra.sendCommand("0003");
		assertEquals(IMTSCRA.SUCCESS, scra.getResultCode());
		assertEquals(serial, hex(scra.getDeviceSerial()));
		// The command in its form with a length gives the same serial; the open reader's battery
		// reads 90.
		assertEquals(serial, scra.sendCommandWithLength("000103"));
		assertEquals(90, scra.getBatteryLevel());
		assertEquals("", scra.sendCommand("7F00"));
		assertEquals(IMTSCRA.UN_SUPPORT, scra.getResultCode());
		// sendData answers through onDeviceResponse with the same hex that sendCommand returns.
		assertEquals(0, scra.sendData("0003"));
		assertEquals(serial, next("onDeviceResponse"));

		assertEquals("0019", scra.getProductID());
		assertTrue(scra.isDeviceEMV());
		// The part number equals the first 16 characters of the firmware string.
		assertEquals(scra.getFirmware().substring(0, 16), scra.getDevicePartNumber());
		assertEquals(reader, scra.getDeviceName());
		assertEquals(List.of("123", "1", "0"),
				List.of(scra.getCapTracks(), scra.getCapMagneStripeEncryption(), scra.getCapMagneSafe20Encryption()));
		scra.setDynaMAXMode(1);
		assertEquals(1, scra.getDynaMAXMode());
		// Puts the mode back to 0 after checking the setter and getter agree on 1.
		scra.setDynaMAXMode(0);
	}

	@Test
	void emvTransaction() throws Exception {
		scra.openDevice(scra.getDeviceList());
		assertArrayEquals(OK, startTransaction(scra));
		assertEquals("INSERT CARD", next("onDisplayMessageRequest"));
		assertEquals("01", next("onTransactionStatus"));
		assertEquals("VISA CREDIT,VISA DEBIT", next("onUserSelectionRequest"));
		// Choosing index 1 picks VISA DEBIT; the ARQC carries it as tag 50, length 0A, the 10 text
		// bytes in hex.
		assertArrayEquals(OK, scra.setUserSelectionResult((byte) 0, (byte) 1));
		String arqc = next("onARQCReceived");
		assertTrue(arqc.startsWith("9F0206000000001500") && arqc.contains("50" + "0A" + hex("VISA DEBIT")), arqc);
		assertEquals(arqc, scra.getTLVPayload());
		assertArrayEquals(OK, scra.setAcquirerResponse(new byte[] { (byte) 0x8A, 2, 0x30, 0x30 }));
		String result = next("onTransactionResult");
		// With response code 3030 the result's 9F27 value is 40; the applet test sends 3035 and
		// gets 00.
		assertTrue(result.startsWith("8A0230309F270140"), result);
		assertEquals(result, scra.getTLVPayload());
		// The transaction is over, so a second acquirer response is refused with a non-zero first
		// byte.
		assertNotEquals(0, scra.setAcquirerResponse(new byte[] { (byte) 0x8A, 2, 0x30, 0x30 })[0]);

		startTransaction(scra);
		next("onUserSelectionRequest");
		// Cancelling while the app choice is pending ends with transaction status 03.
		assertArrayEquals(OK, scra.cancelTransaction());
		assertEquals("03", next("onTransactionStatus"));

		// The extended command answers through onDeviceExtendedResponse with the same hex as
		// sendCommand.
		assertEquals(0, scra.sendExtendedCommand("0003"));
		assertEquals(scra.sendCommand("0003"), next("onDeviceExtendedResponse"));
	}

	/** Waits up to 10 s for the applet to call the page with that text. */
	static void page(PageWindow page, String call) throws InterruptedException {
		// Polls up to 200 times of 50 ms for any received call containing the text, then asserts.
		for (int i = 0; i < 200 && page.received.stream().noneMatch(s -> s.contains(call)); i++) {
			Thread.sleep(50);
		}
		assertTrue(page.received.stream().anyMatch(s -> s.contains(call)), call);
	}

	@Test
	void appletReportsToPage() throws Exception {
		MTSCRA applet = new MTSCRA();
		URL base = Paths.get("").toUri().toURL();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String name) {
				// Only dll_auto_update is answered, with false; every other parameter reads as
				// absent.
				return name.equals("dll_auto_update") ? "false" : null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		// Created before init so the calls made during init and start, the Java version and
		// library load, are captured too.
		PageWindow page = new PageWindow(applet);
		applet.init();
		applet.start();
		page(page, "onJavaPluginVersion('" + System.getProperty("java.version") + "')");
		page(page, "onLibLoaded('1')");

		// Opening through the applet reports each event to the page as a JavaScript-style call
		// with the argument quoted.
		applet.openDevice(applet.getDeviceList());
		page(page, "onDeviceConnectionStateChanged('1')");
		page(page, "onDataReceived('|");
		page(page, "onDataReceived('" + applet.getCardData() + "')");
		applet.sendData("0003");
		page(page, "onDeviceResponse('" + applet.sendCommand("0003") + "')");
		startTransaction(applet);
		page(page, "onDisplayMessageRequest('INSERT CARD')");
		page(page, "onTransactionStatus('01')");
		page(page, "onUserSelectionRequest('VISA CREDIT,VISA DEBIT')");
		applet.setUserSelectionResult((byte) 0, (byte) 0);
		page(page, "onARQCReceived('9F02");
		applet.setAcquirerResponse(new byte[] { (byte) 0x8A, 2, 0x30, 0x35 });
		page(page, "onTransactionResult('8A0230359F270100");
		applet.sendExtendedCommand("0003");
		page(page, "onDeviceExtendedResponse('");
		applet.closeDevice();
		page(page, "onDeviceConnectionStateChanged('0')");
	}
}
