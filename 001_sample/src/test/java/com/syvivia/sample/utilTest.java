/*
 * Builds a nested BER-TLV with makeTLV, parses it back with parseTLVData and checks long-form
 * lengths and nested entries.
 */
package com.syvivia.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class utilTest {
	@Test
	void longValuesAndNestedTemplatesParseBack() {
		// 0x90 bytes of value, at least 0x80, so 5A's length is written long form as 8190.
		String value = "AB".repeat(0x90);
		String tlv = util.makeTLV("F9", util.makeTLV("DFDF1A", "01") + util.makeTLV("FA", util.makeTLV("5A", value)));
		// Lengths add up outward: 5A is 1+2+144=147 bytes, so FA is 8193; 5 bytes of DFDF1A plus
		// 150 of FA give 155, so F9 is 819B.
		assertEquals("F9819BDFDF1A0101FA81935A8190", tlv.substring(0, 28));
		// The trailing 0000 parses as one extra zero-length entry with tag 00, after the real
		// ones, so it disturbs no lookup.
		List<HashMap<String, Object>> list = util.parseTLVData(util.getByteArrayFromHexString(tlv + "0000"), false, "");
		assertEquals("01", util.getTagValue(list, "DFDF1A"));
		assertEquals(value, util.getTagValue(list, "5A"));
		// Entries come out as F9, DFDF1A, FA, then 5A inside FA, so index 3 is 5A; a length up to
		// 0xFF prints as two digits.
		assertEquals("90", list.get(3).get("len"));
		assertEquals("", util.getTagValue(list, "9F02"));
	}
}
