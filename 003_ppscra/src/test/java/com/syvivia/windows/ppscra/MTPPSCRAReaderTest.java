/*
 * Checks reader identity, status, configuration and key information after open, and what the same
 * calls return before any device is open. It also checks that the reader is asked again on each
 * call. Because the cardholder file is read again at every request, rewriting it in the middle of
 * a test, as with plugged=no, changes the very next answer.
 */
package com.syvivia.windows.ppscra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Reader information. */
class MTPPSCRAReaderTest extends StandIn.OnReader {
	@Test
	void readerInformation() throws Exception {
		assertEquals(0, open("delay=0"));
		assertEquals("PIN pad stand-in", pad.getDeviceModel());
		assertEquals("STANDIN001", pad.getDeviceSerial());
		assertEquals("STANDIN-1.0", pad.getDeviceFirmwareVersion());
		assertEquals("12288", pad.getProductID());
		assertEquals(0x0801, pad.getIPADInfoData().VID);
		// Seeded with -1 so that the assertion of 0 proves the call actually wrote the status.
		int[] status = { -1 };
		assertTrue(pad.requestDeviceInformation((byte) 2, status).contains("SN=STANDIN001"));
		assertEquals(0, status[0]);
		SyviViaPPUSCRAEvent.DEV_STATE_STAT state = pad.requestDeviceStatusForInformation(status);
		assertEquals(0, state.DevState);
		assertEquals(0, state.DevStatus);
		assertEquals(0, pad.getDeviceState(new byte[10]));
		short[] config = pad.requestDeviceConfigurationForInformation(status);
		assertEquals(32, config.length);
		assertEquals(200, config[5]);
		byte[] kernel = pad.requestKernelInformation((byte) 1);
		// The first three bytes of the kernel reply are skipped; the rest is the ASCII version
		// text.
		assertEquals("EMV L2 contact 4.3", new String(kernel, 3, kernel.length - 3));
		assertTrue(pad.isDeviceSRED());
		AMKInfo amk = pad.getAMKInfo();
		assertEquals(0, amk.StatusCode);
		assertEquals("AA3DDB", amk.KCV);
		assertEquals("STAND-IN AMK", amk.KeyLabel);
		// The key information for slot 9 begins with the slot number and contains the same KCV
		// that getAMKInfo reports.
		assertTrue(pad.getKeyInfo(9).startsWith("09120001AA3DDB0C"));
		assertEquals(0, pad.getSessionState());
		assertEquals(1, pad.getDeviceConnectedState());
		assertEquals(0, pad.deviceReset());
	}

	@Test
	void informationAskedBeforeOpenIsNotKept() throws Exception {
		StandIn.cardholder("delay=0");
		pad.init(events.listener);
		// Before open, these calls give empty or default answers: "", null, false and 0.
		assertEquals("", pad.getDeviceModel());
		assertNull(pad.getAMKInfo());
		assertFalse(pad.isDeviceSRED());
		assertEquals(0, pad.getDeviceConnectedState());
		assertEquals(0, open("delay=0"));
		// The model read before open was not cached: after open, the same call returns the
		// reader's value.
		assertEquals("PIN pad stand-in", pad.getDeviceModel());
	}

	@Test
	void unknownKernelAndUnpluggedReader() throws Exception {
		assertEquals(0, open("delay=0"));
		// An unknown kernel number returns null rather than an empty array.
		assertNull(pad.requestKernelInformation((byte) 7));
		StandIn.cardholder("plugged=no");
		// The file rewritten one line earlier is already in effect. The reader reports status 128
		// and is no longer counted as connected.
		assertEquals(128, pad.requestDeviceStatusForInformation(new int[1]).DevStatus);
		assertEquals(0, pad.getDeviceConnectedState());
	}
}
