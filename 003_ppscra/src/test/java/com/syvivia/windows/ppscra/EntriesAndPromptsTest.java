/*
 * Checks entries fetched by polling getters and the cardholder prompts, each answered from the
 * cardholder file that open writes, with zero delay. The request calls return 0 and results are
 * then read from getters or from events.await, which returns an event's arguments. The last test
 * opens a second MTPPSCRA with no listener, so the getter alone must carry the result.
 */
package com.syvivia.windows.ppscra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Entries by polling and the cardholder prompts, on the stand-in reader. */
class EntriesAndPromptsTest extends StandIn.OnReader {
	@BeforeEach
	void openReader() throws Exception {
		// One line per prompt: confirm, credit or debit, function key, tip, cashback and menu item
		// answers, plus the signature points and the entry digits.
		assertEquals(0, open("delay=0", "signature=10,10;20,25", "userentry=5551234567", "confirm=yes",
				"creditdebit=debit", "fnkey=3", "tip=150", "cashback=2000", "menuitem=2"));
	}

	@Test
	void entriesArePolled() throws Exception {
		int[] status = new int[1];
		assertEquals(0, pad.requestSignature((byte) 5, (byte) 0, (byte) 0));
		// Each number in "10,10;20,25" becomes two shorts, high part first: 10 is {0,10}, 25 is
		// {0,25}.
		assertArrayEquals(new short[] { 0, 10, 0, 10, 0, 20, 0, 25 }, pad.getSignatureData(false).SigData);
		assertEquals(0, pad.requestUserDataEntry((byte) 5, (byte) 4, (byte) 10, status));
		// The user entry comes as hex of its ASCII digits, 10 digits giving 20 characters.
		assertEquals("35353531323334353637", pad.getUserEntryData(true).EDB);
		assertEquals(0, pad.requestClearTextUserDataEntry((byte) 1, (byte) 30, (byte) 4, status));
		// The clear-text entry is also reported by event, with a length of 10, one per digit.
		SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA entry = (SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA) events.await("onClearTextUserDataEntry")[0];
		assertEquals(10, entry.dataLen);
		assertEquals("5551234567", new String(pad.getClearTextUserDataEntry(true).data));
		// once erased, polling finds no entry
		assertNull(pad.getClearTextUserDataEntry(false).data);
	}

	@Test
	void promptsAreAnsweredFromTheCardholderFile() throws Exception {
		int[] status = new int[1];
		assertEquals(0, pad.confirmAmount((byte) 0, (byte) 0, status));
		// confirm=yes is reported as key 1.
		assertArrayEquals(new Object[] { (short) 0, (byte) 1 }, events.await("onKeyInput"));
		// Clears the recorded events so the next await cannot match the onKeyInput above.
		events.received.clear();
		assertEquals(0, pad.selectCreditDebit((byte) 0, (byte) 30));
		// creditdebit=debit is reported as key 2.
		assertArrayEquals(new Object[] { (short) 0, (byte) 2 }, events.await("onKeyInput"));
		assertEquals(0, pad.requestResponse((byte) 5, (byte) 4, (byte) 0, (byte) 0));
		assertEquals(3, pad.getFnKeyPressed());
		assertEquals(0, pad.requestTipOrCashback((byte) 0, (byte) 0, (byte) 0, new byte[] { 0, 0, 0, 0, 0x10, 0 },
				new byte[6], new byte[6], (byte) 0, (byte) 0, (byte) 0, (byte) 0, new byte[0]));
		Object[] tip = events.await("onDeviceMessageTipOrCashback");
		// Amounts come as 6 bytes of BCD: tip=150 gives {0,0,0,0,1,0x50} and cashback=2000 gives
		// {0,0,0,0,0x20,0}.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 0x50 }, (byte[]) tip[2]);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0x20, 0 }, (byte[]) tip[3]);
		// The three menu items are NUL-terminated; the event repeats 7 and carries 2, the menuitem
		// from the file.
		assertEquals(0, pad.getSelectedMenuItem((byte) 7, (byte) 3, (byte) 30, "Coffee\0Tea\0Water\0".getBytes()));
		assertArrayEquals(new Object[] { 7, 0, 2, 3 }, events.await("onDeviceMessageSelectedMenuItem"));
	}

	@Test
	void functionKeyIsPolledWithoutListener() throws Exception {
		MTPPSCRA quiet = new MTPPSCRA();
		quiet.init(null);
		// The shared pad is closed first so the second instance can open the same reader.
		pad.closeDevice();
		assertEquals(0, quiet.openDevice(quiet.getDeviceList()));
		assertEquals(0, quiet.requestResponse((byte) 5, (byte) 4, (byte) 0, (byte) 0));
		assertEquals(3, quiet.getFnKeyPressed());
		quiet.closeDevice();
	}
}
