/*
 * Tests the EMV side of MTPPSCRA against a reader whose behaviour each test sets through open().
 * open() writes the cardholder file, inits the pad with a recording listener and opens the first
 * listed device. Each test checks both the value each call returns and the events that follow.
 * all() turns every recorded event of one name into status:hex, so the order and number of
 * callbacks can be compared as a single list. The base class closes the pad after every test.
 */
package com.syvivia.windows.ppscra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** EMV results by polling, EMV tags, CA public keys and the contact chip. */
class MTPPSCRAEMVTest extends StandIn.OnReader {
	static byte[] bytes(String hex) {
		return MTPPSCRALoader.convertHexStrToByteArray(hex);
	}

	/**
	 * Upper-cases the hex so it can be compared directly with the upper-case literals used below.
	 */
	static String hex(byte[] b) {
		return MTInstallJNI.getHexStringFromByteArray(b, b.length).toString().toUpperCase();
	}

	/** The first two arguments of each event of that name, the second as hex. */
	List<String> all(String name) {
		// Assumes the second argument of every matching event is a byte array; an event of that
		// name with other arguments would fail the cast. Example: status 0 with bytes 9F 1A 02 08
		// 40 becomes "0:9F1A020840".
		return events.received.stream().filter(e -> e[0].equals(name)).map(e -> e[1] + ":" + hex((byte[]) e[2]))
				.collect(Collectors.toList());
	}

	@Test
	void emvResultsByPolling() throws Exception {
		// The chip, pin and track2 keys tell the reader a chip card is present and which PIN and
		// track data it answers with.
		assertEquals(0, open("delay=0", "chip=yes", "pin=1234", "track2=;4111111111111111=2512101?"));
		byte[] amount = bytes("000000001000");
		assertEquals(0, pad.requestSmartCard((byte) 2, (byte) 30, (byte) 30, (byte) 0, (byte) 0, amount, (byte) 0,
				new byte[6], new byte[0]));
		// The returned TLV data must contain the amount bytes that were passed to
		// requestSmartCard.
		assertTrue(hex(pad.getEMVCompleteData(false)).contains("9F0206000000001000"));
		byte[] approve = bytes("00048A023030");
		assertEquals(0, pad.sendAcquirerResponse(approve, approve.length));
		assertTrue(hex(pad.getEMVTransactionComplete(true)).contains("DFDF1A0100"));
	}

	@Test
	void emvTags() throws Exception {
		assertEquals(0, open("delay=0"));
		// Waits for the connection to be reported before touching tags, so the tag calls run on a
		// reader that has finished opening.
		events.await("onDeviceConnectionStateChanged");
		byte[] tlv = bytes("9F1A0208405F2A020840");
		assertEquals(0, pad.requestSetEMVTags((byte) 0x80, (byte) 1, tlv, tlv.length));
		// Reading a single tag returns only that tag's TLV, not the Ex tag set with it.
		assertEquals(0, pad.requestGetEMVTags((byte) 0, (byte) 1, bytes("9F1A"), 2));
		assertEquals("9F1A020840", hex(pad.getEMVTagsData(true)));
		byte[] result = new byte[10];
		// An empty tag list of length 0 returns every tag set above; the 10 bytes of tlv fill
		// result exactly.
		assertEquals(0, pad.requestGetEMVTags((byte) 0, (byte) 1, new byte[0], 0, 0, result));
		assertArrayEquals(tlv, result);
		byte[] ttq = bytes("9F6604B6204000");
		assertEquals(0, pad.requestSetEMVTagsEx((byte) 0x80, (byte) 1, ttq, ttq.length, 3, 1, new byte[7]));
		// The Ex write reports progress as its two counters and a percentage: 0, 3, 100.0 here.
		assertArrayEquals(new Object[] { 0, 3, 100.0 }, events.await("onProgressUpdate"));
		result = new byte[7];
		assertEquals(0, pad.requestGetEMVTagsEx((byte) 0, (byte) 1, bytes("9F66"), 2, 0, 1, result));
		assertArrayEquals(ttq, result);
		// Only the three reads report onEMVTagsComplete, and they arrive in call order; the two
		// writes add no entry.
		assertEquals(List.of("0:9F1A020840", "0:" + hex(tlv), "0:" + hex(ttq)), all("onEMVTagsComplete"));
	}

	@Test
	void caPublicKeys() throws Exception {
		assertEquals(0, open("delay=0"));
		byte[] key = bytes("A00000999992" + "03" + "C1D2E3F4A5B6");
		assertEquals(0, pad.setCAPublicKey((byte) 1, key, key.length));
		assertEquals(0, pad.getStatusCode());
		assertEquals(0, pad.setCAPublicKey((byte) 1, key, key.length));
		// The repeated set still returns 0. Its outcome, 0x07, can be seen only through
		// getStatusCode.
		assertEquals(0x07, pad.getStatusCode());
		// With 0 as the first argument and the first six bytes of key as the lookup value, the
		// whole stored key comes back.
		assertEquals(0, pad.setCAPublicKey((byte) 0, Arrays.copyOf(key, 6), 6));
		assertArrayEquals(key, pad.getCAPublicKeyData(true));
		assertEquals(0, pad.setCAPublicKey((byte) 0, bytes("A00000999993"), 6));
		assertEquals(0x0A, pad.getStatusCode());
		// The status appears in decimal, so 0x07 is 7 and 0x0A is 10. Sets report the six lookup
		// bytes, and the successful read reports the whole key.
		assertEquals(List.of("0:A00000999992", "7:A00000999992", "0:" + hex(key), "10:A00000999993"),
				all("onGetCAPublicKey"));
	}

	@Test
	void contactChip() throws Exception {
		assertEquals(0, open("delay=0", "chip=yes", "track2=;4111111111111111=2512101?"));
		assertEquals(0, pad.requestPowerUpResetICC((byte) 0, (byte) 0));
		byte[] atr = bytes("3B084111111111111111");
		// The answer to reset ends with the card number from the track2 line written to the
		// cardholder file.
		assertArrayEquals(new Object[] { (short) 0, atr }, events.await("onPowerUpICC"));
		assertArrayEquals(atr, pad.getPowerUpICC(false));
		byte[] select = bytes("00A4040007A000000003101000");
		assertEquals(0, pad.requestICCAPDUForInformation(select, select.length));
		assertEquals("6F0B8407A0000000031010A5009000", hex(pad.getAPDUData(true)));
		select = bytes("00A4040007A000000004101000");
		assertEquals(0, pad.requestICCAPDUForInformation(select, select.length));
		assertEquals("6A82", hex(pad.getAPDUData(true)));
		assertEquals(0, pad.requestPowerDownICC((byte) 0));
		// After power-down this call still returns 0. The failure shows only in the event: status
		// 1 with no data, which is the "1:" entry below.
		assertEquals(0, pad.requestICCAPDUForInformation(select, select.length));
		assertEquals(0, pad.endL1Session(new int[1]));
		assertEquals(List.of("0:6F0B8407A0000000031010A5009000", "0:6A82", "1:"), all("onAPDUArrived"));
	}
}
