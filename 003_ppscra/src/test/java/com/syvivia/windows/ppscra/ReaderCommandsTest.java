/*
 * Exercises the rest of the reader command set on a device opened before each test. The tests
 * follow the status through its three channels: return values, int[] out-parameters seeded with
 * -1, and the events recorded by the listener. all() gives the argument lists of every event of
 * one name, in arrival order. The last test rewrites the cardholder file to unplug the reader. It
 * shows that a call reporting no status of its own raises onError, and that a disconnection event
 * appears only while a device is open.
 */
package com.syvivia.windows.ppscra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Display, BIN table, session keys, special commands, firmware, client certificate and errors. */
class ReaderCommandsTest extends StandIn.OnReader {
	@BeforeEach
	void openReader() throws Exception {
		assertEquals(0, open("delay=0"));
	}

	/** The arguments of each event of that name received so far. */
	List<List<Object>> all(String name) {
		// Drops the event name in element 0 and keeps the arguments, so they compare directly with
		// List.of(...).
		return events.received.stream().filter(e -> e[0].equals(name)).map(e -> Arrays.asList(e).subList(1, e.length))
				.collect(Collectors.toList());
	}

	@Test
	void display() throws Exception {
		int[] status = { -1 };
		assertEquals(0, pad.sendBitmap((byte) 0, (byte) 2, new byte[64], status));
		assertEquals(0, status[0]);
		byte[] block = { 1, 10, 0x10, 0x10, 0x10, 0, 'H', 'e', 'l', 'l', 'o' };
		assertEquals(0, pad.sendBigBlockData((byte) 7, block, status));
		assertEquals(0, pad.setDisplayMessage((byte) 2, (byte) 0xFF));
		// setDisplayMessage returns at once; its outcome arrives later as onDisplayRequestComplete
		// with status 0.
		assertArrayEquals(new Object[] { 0 }, events.await("onDisplayRequestComplete"));
	}

	@Test
	void binTableComesBack() {
		byte[] table = { 0x41, 0x11, 0x11, 0x01, 0x55, 0x00 };
		// The length is passed as a byte, so tables must stay within the byte range for the length
		// to be passed unchanged; this one is 6.
		assertEquals(0, pad.setBINTableData(table, (byte) table.length, new int[1]));
		assertArrayEquals(table, pad.getBINTableData());
	}

	@Test
	void sessionKeyIsConfirmed() {
		byte[] reply = pad.requestChallengeAndSessionForInformation();
		byte[] out = new byte[30];
		int[] status = { -1 };
		// The reply must hold at least 46 bytes. Its first 16 are sent back as the confirmation,
		// and out must then receive the next 30, bytes 16 to 45.
		assertEquals(0, pad.requestConfirmSession((byte) 0, Arrays.copyOf(reply, 16), 16, out, out.length, status));
		assertEquals(0, status[0]);
		assertArrayEquals(Arrays.copyOfRange(reply, 16, 46), out);
	}

	@Test
	void specialCommandsAreHex() {
		assertEquals(0, pad.sendSpecialCommand("01054142"));
		// The answer is a leading 0 followed by the two data bytes sent with the earlier command.
		assertArrayEquals(new byte[] { 0, 0x41, 0x42 }, pad.getSpecialCommand("0005"));
		// A command that is not hex is rejected with 9 and is never sent. The read form gives
		// null, and sendCommand gives the status as two hex digits, "09".
		assertEquals(9, pad.sendSpecialCommand("zz"));
		assertNull(pad.getSpecialCommand("zz"));
		assertEquals(List.of("004142", "09"), List.of(pad.sendCommand("0005"), pad.sendCommand("zz")));
	}

	@Test
	void firmwareReportsProgress() {
		int[] status = { -1 };
		assertEquals(0, pad.updateFirmware(new byte[1000], status));
		List<List<Object>> progress = all("onProgressUpdate");
		// A 1000-byte image produces four progress events; the last is 4 of 4 at 100.0.
		assertEquals(4, progress.size());
		assertEquals(Arrays.asList(4, 4, 100.0), progress.get(3));
		// An empty image must be rejected with a non-zero result.
		assertNotEquals(0, pad.updateFirmware(new byte[0], status));
	}

	@Test
	void clientCertificateNeedsItsPassword() throws Exception {
		char[] password = "password".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		// A PKCS12 store holding a single secret key entry is enough for the password check below.
		store.setEntry("client", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")), new KeyStore.PasswordProtection(password));
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		store.store(blob, password);
		assertEquals(0, MTPPSCRA.loadClientCertificate("PKCS12", blob.toByteArray(), "password"));
		assertNotEquals(0, MTPPSCRA.loadClientCertificate("PKCS12", blob.toByteArray(), "wrong"));
		// A null password fails the same way as a wrong one.
		assertNotEquals(0, MTPPSCRA.loadClientCertificate("PKCS12", blob.toByteArray(), null));
	}

	@Test
	void resultsWithoutStatusGoToOnError() throws Exception {
		int[] status = { -1 };
		StandIn.cardholder("plugged=no");
		// While a device is open, unplugging gives 4, sends it to onError, and reports a
		// disconnection with state 0.
		assertEquals(4, pad.requestConfirmSession((byte) 0, new byte[16], 16, new byte[30], 30, status));
		assertEquals(List.of(List.of(4)), all("onError"));
		assertTrue(all("onDeviceConnectionStateChanged").contains(List.of(0)));
		pad.closeDevice();
		// Cleared so that the checks below see only what the call after closeDevice produces.
		events.received.clear();
		assertEquals(5, pad.requestConfirmSession((byte) 0, new byte[16], 16, new byte[30], 30, status));
		assertEquals(List.of(List.of(5)), all("onError"));
		// With no device open, the result is 5 and no new disconnection event is sent.
		assertFalse(all("onDeviceConnectionStateChanged").contains(List.of(0)));
	}
}
