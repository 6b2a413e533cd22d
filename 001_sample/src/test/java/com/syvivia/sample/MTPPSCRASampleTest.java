/*
 * Drives the sample program's window end to end: main is started once, its frame is found among
 * the open frames, and each test clicks buttons by their text on the Swing event thread. The
 * reader's behaviour comes from the cardholder file named by SYVIVIA_CARDHOLDER, which is
 * rewritten before every test and whenever a test needs another card, PIN or timing. Results are
 * read by polling the selected tab's text area and the 48×48 status label. Because all tests share
 * one frame and one file, a test that changes a setting, such as the Chip box, puts it back.
 */
package com.syvivia.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each job of the sample program, on the window that main builds, with the stand-in PIN pad:
 * buttons are clicked, and results read in the tab's log and the status icon.
 */
class MTPPSCRASampleTest {
	/**
	 * The only device URI the program lists while the cardholder file says plugged=yes.
	 */
	static final String READER = "USB://PINPAD-STANDIN-1";
	/**
	 * The warning each device button writes to the current tab's log when no device is open.
	 */
	static final String NOT_OPEN = "Device NOT open. Select protocol and press Open";
	/**
	 * Shared by all tests; set once in start and never reset, so every test works on the same
	 * window.
	 */
	static MTPPSCRASample frame;
	/** What the program logs, its debug lines too (the cardholder states of an EMV transaction). */
	static final List<String> logged = new ArrayList<>();

	/**
	 * Order matters: the cardholder file is written before main runs, the log handler goes on
	 * before main, so no early message is missed, and the frame is looked up last.
	 */
	@BeforeAll
	static void start() throws Exception {
		cardholder();
		// A handler on the root logger sees every logger's records; the list is locked because
		// records can arrive from the program's worker threads while a test reads it.
		Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord r) {
				synchronized (logged) {
					logged.add(r.getMessage());
				}
			}
			public void flush() {
			}
			public void close() {
			}
		});
		MTPPSCRASample.main(new String[0]);
		// Polls up to 200 times with 50 ms sleeps, about 10 s, for a showing MTPPSCRASample frame,
		// since main may build the window asynchronously.
		for (int i = 0; i < 200 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof MTPPSCRASample && f.isShowing())
					frame = (MTPPSCRASample) f;
			Thread.sleep(50);
		}
		assertNotNull(frame, "the window opens");
	}

	/**
	 * Puts back the default file so one test's overrides, such as plugged=no or delay=1000, never
	 * leak into the next.
	 */
	@BeforeEach
	void quickCardholder() throws Exception {
		cardholder();
	}

	/** The cardholder file: a card with a chip, PIN 1234, ... acting in 100 ms; lines given override. */
	static void cardholder(String... lines) throws Exception {
		// Extra lines are appended after these defaults, so a key given twice appears with the
		// later value last in the file.
		List<String> all = new ArrayList<>(Arrays.asList("plugged=yes", "delay=100",
				"track1=%B4111111111111111^DOE/JOHN A^2512101000000000000000000000000?",
				"track2=;4111111111111111=25121010000000000000?", "track3=", "chip=yes", "pin=1234",
				"signature=10,10;20,25", "keyed=5500000000000004=2711", "userentry=5551234567"));
		all.addAll(Arrays.asList(lines));
		// Fails with a NullPointerException from Paths.get if the SYVIVIA_CARDHOLDER environment
		// variable is not set.
		Files.write(Paths.get(System.getenv("SYVIVIA_CARDHOLDER")), all);
	}

	/**
	 * Runs the callable on the event dispatch thread and blocks until it returns; a checked
	 * exception from it is rethrown there wrapped in IllegalStateException.
	 */
	static <T> T onEDT(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return r.get();
	}

	/**
	 * Depth-first walk that returns matches in component order, which is why callers can rely on
	 * get(0) and get(1) picking the same components every time.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(find((Container) k, type));
		}
		return found;
	}

	/**
	 * Returns the first button whose text matches exactly, so a label shared by two buttons would
	 * always resolve to the earlier one in the tree.
	 */
	static AbstractButton button(String text) {
		for (AbstractButton b : find(frame, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	static void click(String text) throws Exception {
		onEDT(() -> {
			button(text).doClick();
			return null;
		});
	}

	/** Shows the tab and empties its log. */
	static void tab(String title) throws Exception {
		// Selecting first matters: area() reads the selected tab, so the log cleared is that of
		// the tab just shown.
		onEDT(() -> {
			JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
			tabs.setSelectedIndex(tabs.indexOfTab(title));
			area().setText("");
			return null;
		});
	}

	/**
	 * Takes the first text area inside the selected tab; each tab keeps its own log this way.
	 */
	static JTextArea area() {
		JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
		return find((Container) tabs.getSelectedComponent(), JTextArea.class).get(0);
	}

	static String log() throws Exception {
		return onEDT(() -> area().getText());
	}

	/** The current tab's log once it holds every part (10 s at most). */
	static String await(String... parts) throws Exception {
		String text = "";
		// 200 polls of 50 ms give the 10 s limit; the text is read fresh each time because the
		// program appends asynchronously.
		for (int i = 0; i < 200; i++) {
			text = log();
			if (Arrays.stream(parts).allMatch(text::contains))
				return text;
			Thread.sleep(50);
		}
		// fail is generic in its return type, so it can stand as the String result although it
		// always throws.
		return fail("the log lacks one of " + Arrays.toString(parts) + ":\n" + text);
	}

	/** The status icon: green, red, working, timeout, or none. */
	static String icon() throws Exception {
		// The status label is the one JLabel whose preferred size is exactly 48×48.
		JLabel status = onEDT(() -> find(frame, JLabel.class).stream()
				.filter(l -> l.getPreferredSize().width == 48 && l.getPreferredSize().height == 48).findFirst().get());
		Image shown = status.getIcon() == null ? null : ((ImageIcon) status.getIcon()).getImage();
		// Compares images by identity, relying on Toolkit.getImage returning the cached Image for
		// a URL already loaded, so only the program's own icon resources match.
		for (String name : new String[] { "green", "red", "working", "timeout" })
			if (shown == Toolkit.getDefaultToolkit().getImage(MTPPSCRASample.class.getResource("/" + name + "_small.png")))
				return name;
		return "none";
	}

	/**
	 * Waits up to 100 polls of 50 ms, about 5 s, then asserts, so a wrong icon reports which icon
	 * was shown.
	 */
	static void awaitIcon(String name) throws Exception {
		for (int i = 0; i < 100 && !icon().equals(name); i++)
			Thread.sleep(50);
		assertEquals(name, icon(), "status icon");
	}

	static List<String> devices() throws Exception {
		return onEDT(() -> {
			// Index 1 is the second combo box in tree order, the device URI list; index 0 is
			// another combo box.
			JComboBox<?> uri = find(frame, JComboBox.class).get(1);
			List<String> items = new ArrayList<>();
			for (int i = 0; i < uri.getItemCount(); i++)
				items.add(uri.getItemAt(i).toString());
			return items;
		});
	}

	/**
	 * Refresh first so the URI list holds READER, then Open; the icon check confirms the open
	 * finished, not just that it was logged.
	 */
	static void open() throws Exception {
		click("Refresh");
		click("Open");
		await("openDevice(" + READER + ") : 0", "Device State: Connected");
		awaitIcon("green");
	}

	@Test
	void startListsTheReaderAndRefreshReadsTheListAgain() throws Exception {
		assertTrue(frame.getTitle().startsWith("DynaPro/Go/Mini Test Application"));
		assertEquals(List.of(READER), devices());
		// With the reader unplugged a Refresh empties the list, and plugging it back lists READER
		// again.
		cardholder("plugged=no");
		click("Refresh");
		assertEquals(List.of(), devices());
		cardholder();
		click("Refresh");
		assertEquals(List.of(READER), devices());
	}

	@Test
	void openEndSessionCloseAndOpenWithNoReader() throws Exception {
		tab("MSR");
		open();
		click("End Session");
		await("endSession() : 0");
		click("Close");
		await("closeDevice() : 0");
		awaitIcon("green");
		// After Close the device buttons no longer reach the reader and log NOT_OPEN instead.
		click("End Session");
		await(NOT_OPEN);

		// With no reader listed, Open has no URI, so openDevice() is logged with an empty argument
		// and returns -1.
		cardholder("plugged=no");
		tab("MSR");
		click("Refresh");
		click("Open");
		await("openDevice() : -1");
		awaitIcon("red");
	}

	@Test
	void swipeShowsTheParsedCardAndTimesOutWithNoCard() throws Exception {
		tab("MSR");
		open();
		// Shown again to clear the open messages, so the awaits below match only the swipe's
		// output.
		tab("MSR");
		click("Request Card Swipe");
		String shown = await("opStatus= 00", "first name   = [JOHN]");
		awaitIcon("green");
		String track1 = "%B4111111111111111^DOE/JOHN A^2512101000000000000000000000000?";
		// Builds the expected raw track 1 line: each byte of the track as two uppercase hex
		// digits.
		StringBuilder hex = new StringBuilder();
		for (byte b : track1.getBytes())
			hex.append(String.format("%02X", b));
		for (String line : new String[] { "track1 dcd sts    = [0]", "track2 dcd sts    = [0]",
				"track3 dcd sts    = [1]", "track1 data    = [" + hex + "]",
				"masked track1 data    = [%B4111110000001111^DOE/JOHN A^2512000000000000000000000000000?]",
				"masked track2 data    = [;4111110000001111=25120000000000000000?]", "masked pan    = [4111110000001111]",
				"exp date   = [2512]", "last name   = [DOE]", "suffix name   = [A]", "device serial    = [STANDIN001]" })
			assertTrue(shown.contains(line), line + " in\n" + shown);
		// Cuts out the word characters between the brackets after "ksn    = [", which must be 20
		// characters long.
		String ksn = shown.replaceAll("(?s).*ksn    = \\[(\\w*)\\].*", "$1");
		assertEquals(20, ksn.length(), shown);

		// With both tracks empty the swipe times out: opStatus 02, track 1 decode status 1, and
		// the timeout icon.
		cardholder("track1=", "track2=");
		tab("MSR");
		click("Request Card Swipe");
		shown = await("opStatus= 02", "OpStatus Message = Timeout");
		assertTrue(shown.contains("track1 dcd sts    = [1]"), shown);
		awaitIcon("timeout");
		cardholder();
		tab("MSR");
		click("Request Card Swipe");
		// A third swipe shows a KSN starting FFFF that is not the first swipe's one.
		assertTrue(!await("ksn    = [FFFF").contains(ksn), "a new KSN with each read");
	}

	@Test
	void pinEntryGivesKsnEpbAndStatusAndATooShortPinFails() throws Exception {
		tab("MSR");
		open();
		click("Request Card Swipe");
		await("masked pan");
		// All three PIN buttons give the same block for PIN 1234 and the swiped PAN, with status 0
		// and the green icon.
		for (String pinButton : new String[] { "Enter PIN", "Re-enter PIN", "Verify PIN" }) {
			tab("PIN");
			click(pinButton);
			// ISO format 0: 041234FFFFFFFFFF xor 0000111111111111 (PAN 4111111111111111)
			String shown = await("EPB = 041225EEEEEEEEEE", "Status = 0", "KSN = FFFF");
			assertTrue(shown.contains("opStatus = 00"), shown);
			awaitIcon("green");
		}
		// A two-digit PIN is too short: Enter PIN reports status 131 and Length Error, with the
		// red icon.
		cardholder("pin=12");
		tab("PIN");
		click("Enter PIN");
		await("Status = 131", "##### OPERATION FAILED: OpStatus Message = Length Error");
		awaitIcon("red");
	}

	@Test
	void emvTransactionBypassCancelAndNoCardInput() throws Exception {
		tab("EMV");
		open();
		tab("EMV");
		click("Start EMV Transaction");
		// The ARQC and the batch data are shown as "[tag] [length] value" lines, so each part
		// checks one TLV of the transaction.
		await("requestSmartCard: opStatus = 00", "##### ARQC: onEMVDataComplete", "[DFDF25] [0A] 5354414E44494E303031",
				"[9F02] [06] 000000000999", "[5A] [08] 4111110000001111", "[5F24] [03] 251231", "[DFDF54] [0A] FFFF",
				"##### Batch: onEMVTransactionComplete:", "[DFDF1A] [01] 00", "[8A] [02] 3030", "[9F34] [03] 420302");
		awaitIcon("green");
		// Once the transaction completes, the PIN-time buttons go disabled again.
		assertTrue(!button("Bypass PIN").isEnabled() && !button("Cancel Operation").isEnabled());

		// A 1000 ms reader delay leaves time to press Bypass PIN while the reader is waiting for
		// the PIN.
		cardholder("delay=1000");
		synchronized (logged) {
			logged.clear();
		}
		tab("EMV");
		click("Start EMV Transaction");
		// Polls the captured debug log up to 100 times of 20 ms for the PIN wait before clicking,
		// since Bypass PIN only applies while the reader waits for it.
		for (int i = 0; i < 100 && !String.valueOf(logged).contains("Wait for PIN entry for ICC"); i++)
			Thread.sleep(20);
		click("Bypass PIN");
		await("requestByPassPIN: opStatus = 00", "[DFDF1A] [01] 00", "[95] [05] 0000080000", "[9F34] [03] 3F0001");
		// A bypass must never also log a PIN as entered for the chip.
		assertTrue(!String.valueOf(logged).contains("PIN entered for ICC"));
		awaitIcon("green");
		// Cancel right after Start stops the transaction: DFDF1A becomes 10 and the status reads
		// Cancelled by Host, with the red icon.
		click("Start EMV Transaction");
		click("Cancel Operation");
		await("requestCancelOperation: opStatus = 00", "[DFDF1A] [01] 10", "##### Transaction Status = Cancelled by Host");
		awaitIcon("red");

		tab("EMV");
		// Unticking Chip makes requestSmartCard answer 82, Data Error; the finally block ticks it
		// again because the frame is shared with later tests.
		chip(false);
		try {
			click("Start EMV Transaction");
			await("requestSmartCard: opStatus = 82", "##### OPERATION FAILED: OpStatus Message = Data Error");
			awaitIcon("red");
			// Waits 300 ms so a late ARQC would have time to appear before the log is checked for
			// one.
			Thread.sleep(300);
			assertTrue(!log().contains("ARQC"), "nothing starts");
		} finally {
			chip(true);
		}
	}

	static void chip(boolean ticked) throws Exception {
		onEDT(() -> {
			button("Chip").setSelected(ticked);
			return null;
		});
	}

	@Test
	void otherTabDisplayInfoSignatureManualAndUserEntry() throws Exception {
		tab("Other");
		open();
		tab("Other");
		click("Display Message");
		await("onDisplayRequestComplete:0, opStatus=0");
		awaitIcon("green");
		click("Get Device Info.");
		await("Model: PIN pad stand-in", "Device Serial: STANDIN001", "Firmware: STANDIN-1.0", "Product ID: 12288",
				"Device Capability: MODEL=PIN pad stand-in,SN=STANDIN001");
		tab("Other");
		click("Get Signature");
		// The signature line "10,10;20,25" comes back as two bytes per number, high byte first: 10
		// is 00 0A, 20 is 00 14, 25 is 00 19.
		await("requestSignature: opStatus = 00", "onSignatureArrived::", " opStatus= 00", "Data:00 0A 00 0A 00 14 00 19");
		awaitIcon("green");
		tab("Other");
		click("Get Manual Entry");
		// Manual entry uses the keyed line "5500000000000004=2711": it is shown as track 2 with
		// 2711 as the expiry date.
		await("masked track2 data    = [;5500000000000004=2711?]", "track2 dcd sts    = [0]", "exp date   = [2711]");
		awaitIcon("green");
		tab("Other");
		click("Get User Entry");
		// The EDB is the uppercase hex of the ASCII bytes of userentry: "5551234567" gives
		// 35353531323334353637.
		await("EDB = 35353531323334353637, opStatus = 0)");
		awaitIcon("green");

		// Emptying signature and userentry makes both requests time out: opStatus 02 for the
		// signature, 2 for the user entry.
		cardholder("signature=", "userentry=");
		tab("Other");
		click("Get Signature");
		await("onSignatureArrived::", " opStatus= 02", "OpStatus Message = Timeout");
		awaitIcon("timeout");
		click("Get User Entry");
		await("opStatus = 2)");
	}

	@Test
	void clearEmptiesTheCurrentTabAndClosedDeviceButtonsWarn() throws Exception {
		tab("Other");
		open();
		click("Close");
		await("closeDevice() : 0");
		String[][] tabs = { { "MSR", "Request Card Swipe" }, { "PIN", "Enter PIN", "Re-enter PIN", "Verify PIN" },
				{ "EMV", "Start EMV Transaction" },
				{ "Other", "End Session", "Display Message", "Get Device Info.", "Get Signature", "Get Manual Entry",
						"Get User Entry" } };
		for (String[] t : tabs) {
			tab(t[0]);
			for (int i = 1; i < t.length; i++)
				click(t[i]);
			String shown = await(NOT_OPEN);
			// Splitting with limit -1 keeps trailing empties, so pieces minus one counts the
			// warnings; each button clicked must have logged exactly one.
			assertEquals(t.length - 1, shown.split(NOT_OPEN, -1).length - 1, shown);
		}
		// Clear empties only the selected tab, here Other, the last one the loop showed.
		click("Clear");
		assertEquals("", log());
		onEDT(() -> {
			// Index 1 is a tab other than Other, whose log from the loop must still hold warnings.
			find(frame, JTabbedPane.class).get(0).setSelectedIndex(1);
			return null;
		});
		assertTrue(log().contains(NOT_OPEN), "the other tabs keep their log");
	}
}
