package com.syvivia.sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BER-TLV helpers for the EMV handlers of MTPPSCRASample. Tags, lengths and values are hex strings.
 */
public class util {

	/**
	 * Parses data as BER-TLV. Each entry is a map whose "tag", "len" and "value" are hex strings;
	 * the entries inside a constructed template follow the template's own entry. inTemplate and
	 * templateTag tell where the parse is; the top is (false, "").
	 */
	public static List<HashMap<String, Object>> parseTLVData(byte[] data, boolean inTemplate, String templateTag) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int i = 0;
		while (i < data.length) {
			int start = i;
			boolean constructed = (data[i] & 0x20) != 0;
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < data.length && (data[i] & 0x80) != 0) {
					i++;
				}
				i++;
			}
			if (i >= data.length) {
				break;
			}
			String tag = getHexString(data, start, i);
			int len = data[i++] & 0xFF;
			if (len > 0x80) {
				int count = len & 0x7F;
				len = 0;
				for (int k = 0; k < count && i < data.length; k++) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			if (i + len > data.length) {
				break;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tag", tag);
			map.put("len", String.format(len > 0xFF ? "%04X" : "%02X", len));
			map.put("value", getHexString(data, i, i + len));
			list.add(map);
			if (constructed) {
				byte[] inner = new byte[len];
				System.arraycopy(data, i, inner, 0, len);
				list.addAll(parseTLVData(inner, true, tag));
			}
			i += len;
		}
		return list;
	}

	/** The value of the first entry with this tag, or "" when there is none. */
	public static String getTagValue(List<HashMap<String, Object>> list, String tag) {
		for (HashMap<String, Object> map : list) {
			if (tag.equalsIgnoreCase((String) map.get("tag"))) {
				return (String) map.get("value");
			}
		}
		return "";
	}

	/** tag + length + value as hex, the length in long form where the value needs it. */
	public static String makeTLV(String tag, String valueHex) {
		int len = valueHex.length() / 2;
		String lenHex;
		if (len < 0x80) {
			lenHex = String.format("%02X", len);
		} else if (len <= 0xFF) {
			lenHex = String.format("81%02X", len);
		} else {
			lenHex = String.format("82%04X", len);
		}
		return tag + lenHex + valueHex;
	}

	/** Two hex digits per byte. */
	public static byte[] getByteArrayFromHexString(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	private static String getHexString(byte[] data, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}
}
