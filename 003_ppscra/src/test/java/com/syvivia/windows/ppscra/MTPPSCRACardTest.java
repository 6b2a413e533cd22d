/*
 * Checks card data and PIN blocks through the MTPPSCRA on the reader opened by open with the given
 * cardholder lines. A swipe is read three ways: the onCardRequestComplete event, the getters and
 * the CARD_DATA_INFO record. A raw record is also decoded directly to show how field lengths split
 * the bytes. With the async option off, the request call fills the card itself, and a later manual
 * entry replaces it. The PIN test sets the host's PAN before the request, and the block is built
 * from it.
 */
package com.syvivia.windows.ppscra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Card data and the PIN. */
class MTPPSCRACardTest extends StandIn.OnReader {
	/**
	 * Short tracks, so the masked forms below are easy to check.
	 */
	static final String TRACK1 = "%B4111111111111111^DOE/JOHN A^2512101000?", TRACK2 = ";4111111111111111=25121010000?";
	static String hex(String s) {
		StringBuilder out = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.US_ASCII)) {
			out.append(String.format("%02X", b));
		}
		return out.toString();
	}

	@Test
	void swipedCard() throws Exception {
		assertEquals(0, open("delay=0", "track1=" + TRACK1, "track2=" + TRACK2));
		// Read before the swipe; the event must carry this same KSN.
		String ksn = pad.getNextMSRKSN();
		assertEquals(0, pad.requestCard((byte) 30, (byte) 1, (byte) 1, "|"));
		String masked1 = "%B4111110000001111^DOE/JOHN A^2512000000?", masked2 = ";4111110000001111=25120000000?";
		// The whole record arrives as one string joined with the "|" the request passed, the raw
		// tracks as ASCII hex.
		assertArrayEquals(new Object[] { String.join("|", "0", "0", "0", "1", "1", "0", "0", "1", "0", "0", "1", "", "",
				ksn, masked1, masked2, "", hex(TRACK1), hex(TRACK2), "") }, events.await("onCardRequestComplete"));
		assertArrayEquals(new long[] { 1, 1 }, new long[] { pad.getCardSwipeStatus(), pad.getCardDataStatus() });
		SyviViaPPUSCRAEvent.CARD_DATA_INFO info = pad.getCardDataInfo();
		assertEquals(1, info.CardType);
		// The record's track 1 length is that of the masked track.
		assertEquals(masked1.length(), info.Track1Length);
		assertEquals(ksn, pad.getKSN());
		assertEquals(hex(TRACK1), pad.getTrack1());
		assertEquals(hex(TRACK2), pad.getTrack2());
		assertEquals("", pad.getTrack3());
		assertEquals(masked1 + masked2, pad.getMaskedTracks());
		assertEquals("", pad.getMagnePrint());
		assertEquals("", pad.getMagnePrintStatus());
		assertEquals("0", pad.getTrack2DecodeStatus());
		assertEquals("1", pad.getTrack3DecodeStatus());
		assertEquals("4111110000001111", pad.getPAN());
		assertEquals("2512", pad.getExpDate());
		assertEquals("DOE JOHN A", pad.getLastName() + " " + pad.getFirstName() + " " + pad.getMiddleName());
		// clearBuffer empties the KSN, names and masked tracks.
		pad.clearBuffer();
		assertEquals("", pad.getKSN() + pad.getLastName() + pad.getTrack1Masked());

		// a record without the track 3 status byte: the fields after it keep their own sizes
		MTPPSCRAData record = new MTPPSCRAData();
		// Lengths pick the fields in order: 1 to 7 take one byte each, field 7 is 0 so
		// Track3Status stays 0, fields 8 to 10 take 9, 10 and 11, then "KSN" takes 3 and "T1"
		// takes 2.
		record.decodeCardData(new int[] { 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 0, 3, 2, 0, 0, 0, 0, 0 },
				new byte[] { 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 'K', 'S', 'N', 'T', '1' });
		assertEquals(List.of(0, 9, 11, "KSN", "T1"), List.of((int) record.mMTUSCRACardData.mByteTrack3Status,
				(int) record.mMTUSCRACardData.mByteEncTrack1Status, (int) record.mMTUSCRACardData.mByteEncTrack3Status,
				record.mStringKSN, record.mMTUSCRACardData.mStringTrack1));
	}

	@Test
	void withAsyncOffTheCallFillsTheCardAndNoNameOutlivesIt() throws Exception {
		assertEquals(0, open("delay=0", "track1=%CAANYTOWN^DOE$JANE$Q^123 MAIN ST^?", "track2=;6360231234567890=2512?",
				"keyed=5413330089020011=2709"));
		pad.MTIPADLIBJ_setAsyncOption(false);
		// A fresh instance that was never opened answers 5.
		assertEquals(5, new MTPPSCRA().requestCard((byte) 30, (byte) 1, (byte) 1, ","));
		assertEquals(0, pad.requestCard((byte) 30, (byte) 1, (byte) 1, ","));
		// This card is type 2, and its names are split at the dollar signs.
		assertEquals(2, pad.getCardData().mByteCardType);
		assertEquals("DOE JANE Q", pad.getLastName() + " " + pad.getFirstName() + " " + pad.getMiddleName());
		assertEquals("2512", pad.getExpDate());
		int[] status = new int[1];
		// The keyed entry replaces the swiped card: masked PAN 5413330000000011, expiry 2709, and
		// no names left.
		assertEquals(0, pad.requestManualCardData((byte) 30, (byte) 0, (byte) 0, status));
		assertEquals(0, status[0]);
		assertEquals("5413330000000011", pad.getPAN());
		assertEquals("2709", pad.getExpDate());
		assertEquals("", pad.getLastName() + pad.getFirstName() + pad.getMiddleName());
		// The card request and the manual entry each report once, so two events in all.
		assertEquals(2, events.received.stream().filter(e -> e[0].equals("onCardRequestComplete")).count());
	}

	@Test
	void pinBlockForTheHostsPAN() throws Exception {
		assertEquals(0, open("delay=0", "pin=1234"));
		// Starts at -1 to show setAmount really writes 0.
		int[] status = { -1 };
		assertEquals(0, pad.setAmount((byte) 0, "1000", status));
		assertEquals(0, status[0]);
		// The block is built with this PAN, not a swiped one.
		assertEquals(0, pad.setPAN("5413330089020011"));
		assertEquals(0, pad.requestPIN((byte) 30, (byte) 0, (byte) 4, (byte) 12, (byte) 0, (byte) 0, "|"));
		Object[] complete = events.await("onPINRequestComplete");
		SyviViaPPUSCRAEvent.PIN_DATA pin = pad.getPINData();
		// Format 0: 041234FFFFFFFFFF xor 0000333008902001 (the 12 PAN digits before the check
		// digit) gives 041207CFF76FDFFE.
		assertEquals("041207CFF76FDFFE", pin.EPB);
		assertEquals(0, pin.opStatus);
		// The completion event gives one string: KSN, EPB and status joined with "|".
		assertArrayEquals(new Object[] { pin.KSN + "|041207CFF76FDFFE|0" }, complete);
		assertEquals(pin.EPB, pad.getEPB());
		assertEquals(pin.KSN, pad.getPINKSN());
		assertEquals("0", pad.getPINStatusCode());
	}
}
