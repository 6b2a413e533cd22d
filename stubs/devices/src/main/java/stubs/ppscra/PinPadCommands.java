/*
 * Stand-in for the PIN-pad reader and its DLLs: reader information, card data, PIN, EMV tags,
 * CA public keys and the contact chip, beyond what PinPad answers for the sample program.
 * A command for a handle that is not the open reader's returns 5 (device not open), or nothing.
 */
package stubs.ppscra;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

import stubs.Cardholder;

public class PinPadCommands extends PinPad {
	/** The reader's settings, as the device configuration command reads them. */
	private static final byte[] config = { 1, 1, 0, 4, 12, (byte) 200, 30, 60 };
	private static final String[] kernels = { "EMV L1 contact 4.3", "EMV L2 contact 4.3" };
	private static final String amkLabel = "STAND-IN AMK";
	/** EMV tags (TLVs by tag, per tag set) and CA public keys (by RID and index). */
	private static final Map<Byte, Map<String, byte[]>> tags = new LinkedHashMap<>();
	private static final Map<String, byte[]> caKeys = new LinkedHashMap<>();
	/** Whether the chip card is powered up (an L1 session is open). */
	private static boolean powered;

	public static int MTIPADLIBJ_getDeviceConfigEx(Object self, long h, byte[] buffer) {
		if (!isOpen(h)) {
			return 5;
		}
		System.arraycopy(config, 0, buffer, 0, Math.min(config.length, buffer.length));
		return 0;
	}

	/** Kernel information: status, kernel id, length, then the kernel's name. */
	public static int MTIPADLIBJ_getKernelInfoEx(Object self, long h, byte id, byte[] kid, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		if (id < 0 || id >= kernels.length) {
			ec[0] = 0x02;
			return 6;
		}
		byte[] name = kernels[id].getBytes();
		kid[0] = 0;
		kid[1] = id;
		kid[2] = (byte) name.length;
		System.arraycopy(name, 0, kid, 3, name.length);
		ec[0] = 0;
		return 0;
	}

	public static boolean MTIPADLIBJ_isDeviceSREDEx(Object self, long h) {
		return isOpen(h);
	}

	/** Key information as hex: key set 2 is the next MSR KSN, 9 the AMK (set, length, status, type, KCV, label length, label). */
	public static String MTIPADLIBJ_getKeyInfoEx(Object self, long h, int keySet) {
		if (!isOpen(h)) {
			return "";
		}
		if (keySet == 2) {
			return ksn(ksnCounter + 1);
		}
		if (keySet != 9) {
			return "";
		}
		try {
			byte[] kcv = MessageDigest.getInstance("SHA-1").digest(amkLabel.getBytes());
			return String.format("09%02X0001%s%02X", amkLabel.length() + 6, hex(kcv).substring(0, 6), amkLabel.length())
					+ hex(amkLabel.getBytes());
		} catch (Exception e) {
			return "";
		}
	}

	/** 0 idle, 1 a request is waiting for the cardholder, 2 the chip card is powered up. */
	private static byte session() {
		Future<?> p = pending;
		return (byte) (p != null && !p.isDone() ? 1 : powered ? 2 : 0);
	}

	public static void MTIPADLIBJ_getSessionStateEx(Object self, long h, byte[] state) {
		state[0] = isOpen(h) ? session() : 0;
	}

	/** 1 once a card has been read (swiped, keyed or presented for EMV), else 0. */
	public static void MTIPADLIBJ_getCardSwipeStatusEx(Object self, long h, byte[] status) {
		status[0] = (byte) (isOpen(h) && !lastEncodeType.isEmpty() ? 1 : 0);
	}

	/** 1 when the last card read has track data to read, else 0. */
	public static void MTIPADLIBJ_getCardDataStatusEx(Object self, long h, byte[] status) {
		status[0] = (byte) (isOpen(h) && !(lastTrack1 + lastTrack2 + lastTrack3).isEmpty() ? 1 : 0);
	}

	/** Device state, session state and device status, in the order of the library's DeviceState. */
	private static byte[] state() {
		byte session = session();
		return new byte[] { (byte) (session == 1 ? 1 : 0), session, (byte) (Cardholder.plugged() ? 0 : 0x80) };
	}

	public static int MTIPADLIBJ_getDeviceStatusEx(Object self, long h, Object state, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		byte[] s = state();
		set(state, "deviceState", s[0]);
		set(state, "sessionState", s[1]);
		set(state, "deviceStatus", s[2]);
		ec[0] = 0;
		return 0;
	}

	/** The same state as getDeviceStatusEx, as bytes. */
	public static long MTIPADLIBJ_getDeviceStateEx(Object self, long h, byte[] state, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		byte[] s = state();
		System.arraycopy(s, 0, state, 0, Math.min(s.length, state.length));
		ec[0] = 0;
		return 0;
	}

	public static int MTIPADLIBJ_resetDeviceEx(Object self, long h, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		endPending();
		powered = false;
		ec[0] = 0;
		return 0;
	}

	/** The card-data fields in the order of the card record packCard makes. */
	private static final String[] cardFields = { "mByteDataType", "mByteOperationStatus", "mByteCardStatus",
			"mByteCardType", "mByteEncMPStatus", "mByteTrack1Status", "mByteTrack2Status", "mByteTrack3Status",
			"mByteEncTrack1Status", "mByteEncTrack2Status", "mByteEncTrack3Status", "mStringMPSTS", "mStringEncMP",
			"mStringKSN", "mStringTrack1", "mStringTrack2", "mStringTrack3", "mStringEncTrack1", "mStringEncTrack2",
			"mStringEncTrack3" };

	/** Swipe: the cardholder's tracks; with the async option off the reader fills the card-data object during the call. */
	public static long MTIPADLIBJ_requestCardEx(Object self, long h, byte timerId, byte timeLimit, byte dukptUsed,
			String ksn, byte[] resp2000, Object cardData) {
		if (!isOpen(h)) {
			return 5;
		}
		opStatus = resp2000[0] = 0;
		return read(cardData, () -> resp2000[0] = (byte) card(cardData, Cardholder.get("track1"), Cardholder.get("track2"),
				Cardholder.get("track3")));
	}

	/** Manual entry: the keyed card, PAN=YYMM, as a track 2. */
	public static long MTIPADLIBJ_requestManualCardEx(Object self, long h, byte timerId, byte timeLimit,
			byte dukptUsed, String ksn, int[] status, Object cardData) {
		if (!isOpen(h)) {
			return 5;
		}
		opStatus = status[0] = 0;
		return read(cardData, () -> {
			String keyed = Cardholder.get("keyed");
			status[0] = card(cardData, "", keyed.isEmpty() ? "" : ";" + keyed + "?", "");
		});
	}

	/** Reads the card after the cardholder's delay: on the device thread, or in the call with async off. */
	private static long read(Object cardData, Runnable card) {
		if (async) {
			later(card);
			return 0;
		}
		try {
			Thread.sleep(Cardholder.delay());
		} catch (InterruptedException e) {
			return 1;
		}
		card.run();
		return 0;
	}

	/**
	 * Keeps the card as the last one read and gives its record to onCardRequestComplete, or with
	 * async off into the card-data object; no track: op status 02. A track 1 in a format other
	 * than B is a driver's licence (card type 2). Returns the op status.
	 */
	private static int card(Object cardData, String t1, String t2, String t3) {
		boolean none = (t1 + t2 + t3).isEmpty();
		if (!none) {
			readCard(t1, t2, t3);
			lastEncodeType = "ISO/ABA";
		}
		opStatus = none ? 2 : 0;
		Object[] card = packCard(opStatus, none ? "" : lastKsn, t1, t2, t3);
		int[] sizes = (int[]) card[0];
		byte[] data = (byte[]) card[1];
		data[3] = (byte) (t1.startsWith("%") && !t1.startsWith("%B") ? 2 : 1);
		if (async) {
			callback("onCardRequestComplete", card);
			return opStatus;
		}
		for (int i = 0, at = 0; i < sizes.length; at += sizes[i++]) {
			set(cardData, cardFields[i], i < 11 ? (Object) data[at] : new String(data, at, sizes[i]));
		}
		String[] tracks = { t1, t2, t3 };
		for (int i = 0; i < 3; i++) {
			set(cardData, "mByteTrack" + (i + 1) + "Length", (byte) tracks[i].length());
			set(cardData, "mByteEncTrack" + (i + 1) + "Length", (byte) tracks[i].length());
		}
		set(cardData, "mByteEncMPLength", (byte) 0);
		return opStatus;
	}

	/** The PAN for the next PIN block, until the next card: 12 to 19 digits, else refused with no status. */
	public static long MTIPADLIBJ_sendPANEx(Object self, long h, String pan, int[] status) {
		if (!isOpen(h)) {
			return 5;
		}
		if (pan == null || !pan.matches("\\d{12,19}")) {
			return 6;
		}
		lastPan = pan;
		status[0] = opStatus = 0;
		return 0;
	}

	/** The amount shown with the PIN prompt: up to 12 digits, else op status 82. */
	public static int MTIPADLIBJ_sendAmountEx(Object self, long h, int type, String amount, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		ec[0] = opStatus = amount != null && amount.matches("\\d{1,12}") ? 0 : 0x82;
		return 0;
	}

	/** Reads one BER-TLV tag at data[at]; its length in bytes. */
	private static int tagLength(byte[] data, int at) {
		int n = 1;
		if ((data[at] & 0x1F) == 0x1F) {
			while ((data[at + n++] & 0x80) != 0) {
				// more tag bytes
			}
		}
		return n;
	}

	/**
	 * EMV tags of tag set 'set': with bit 0x80 of 'action' the TLVs in 'tlv' are written, else the
	 * tags listed in 'tlv' (all when empty) are read, into 'result' and to onEMVTagsCompleted. With
	 * a delayed ACK asked for, the reader answers 0x10 and sends the ACK through onProgressUpdate.
	 */
	public static int MTIPADLIBJ_setGetEMVTagsExEx(Object self, long h, byte set, byte action, byte[] tlv, int delayACK,
			int parseData, byte[] result, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		boolean write = (action & 0x80) != 0;
		Map<String, byte[]> store = tags.computeIfAbsent(set, s -> new LinkedHashMap<>());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int at = 0; tlv != null && at < tlv.length;) {
			int t = tagLength(tlv, at);
			String tag = hex(Arrays.copyOfRange(tlv, at, at + t));
			if (write) {
				int len = tlv[at + t] & 0xFF, l = 1;
				if (len > 0x80) {
					l += len - 0x80;
					len = new BigInteger(1, Arrays.copyOfRange(tlv, at + t + 1, at + t + l)).intValue();
				}
				store.put(tag, Arrays.copyOfRange(tlv, at, at + t + l + len));
				at += t + l + len;
			} else {
				out.writeBytes(store.getOrDefault(tag, new byte[0]));
				at += t;
			}
		}
		if (!write && (tlv == null || tlv.length == 0)) {
			store.values().forEach(out::writeBytes);
		}
		byte[] data = out.toByteArray();
		if (result != null) {
			System.arraycopy(data, 0, result, 0, Math.min(data.length, result.length));
		}
		ec[0] = opStatus = delayACK > 0 ? 0x10 : 0;
		Runnable answer = () -> {
			if (delayACK > 0) {
				callback("onProgressUpdate", 0, delayACK, 100.0);
			}
			if (!write) {
				callback("onEMVTagsCompleted", (short) 0, data);
			}
		};
		if (delayACK > 0) {
			new Thread(answer).start();
		} else {
			answer.run();
		}
		return 0;
	}

	/**
	 * CA public keys, stored by RID (5 bytes) and index (1 byte): mode 1 writes the key (07 when
	 * there is one already), mode 0 reads it (0A when there is none). The answer goes to
	 * onGetCAPublicKey.
	 */
	public static int MTIPADLIBJ_getSetCAPublicKeyEx(Object self, long h, byte mode, byte[] key, Object out, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		if (key == null || key.length < 6 || mode < 0 || mode > 1) {
			return 6;
		}
		String id = hex(Arrays.copyOf(key, 6));
		byte[] data = Arrays.copyOf(key, 6);
		int status = 0;
		if (mode == 1) {
			status = caKeys.putIfAbsent(id, key.clone()) == null ? 0 : 0x07;
		} else if (caKeys.containsKey(id)) {
			data = caKeys.get(id);
		} else {
			status = 0x0A;
		}
		ec[0] = opStatus = status;
		callback("onGetCAPublicKey", (short) status, data);
		return 0;
	}

	/** Powers up the chip card once the cardholder inserts it: its ATR, or status 1 for a card with no chip. */
	public static int MTIPADLIBJ_requestPowerUpICCEx(Object self, long h, byte slot, Object resp, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		ec[0] = opStatus = 0;
		later(() -> {
			powered = Cardholder.get("chip").equals("yes");
			callback("onPowerUpICC", (short) (powered ? 0 : 1), powered ? atr() : new byte[0]);
		});
		return 0;
	}

	/** The chip's answer to reset: no interface bytes, the PAN in BCD as historical bytes. */
	private static byte[] atr() {
		byte[] pan = bytes(pan() + (pan().length() % 2 == 0 ? "" : "F"));
		byte[] atr = new byte[pan.length + 2];
		atr[0] = 0x3B;
		atr[1] = (byte) pan.length;
		System.arraycopy(pan, 0, atr, 2, pan.length);
		return atr;
	}

	/** The card's PAN, from track 2. */
	private static String pan() {
		String t2 = Cardholder.get("track2");
		return t2.replaceAll("^;?(\\d+)=.*", "$1");
	}

	/**
	 * An APDU to the powered chip card. The card answers SELECT of its application (by the PAN's
	 * scheme) with its FCI, other names with 6A82, other classes 6E00 and instructions 6D00.
	 */
	public static int MTIPADLIBJ_sendGetICCAPDUEx(Object self, long h, byte[] apdu, Object result, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		ec[0] = opStatus = 0;
		if (!powered) {
			callback("onAPDUArrived", (short) 1, new byte[0]);
			return 0;
		}
		String aid = pan().startsWith("4") ? "A0000000031010" : pan().startsWith("5") ? "A0000000041010" : "";
		String cmd = hex(apdu);
		String rsp;
		if (apdu.length < 4 || apdu[0] != 0) {
			rsp = "6E00";
		} else if (!cmd.startsWith("00A404")) {
			rsp = "6D00";
		} else if (!aid.isEmpty() && apdu.length >= 5 && cmd.substring(10).startsWith(aid)) {
			rsp = String.format("6F%02X84%02X%sA5009000", aid.length() / 2 + 4, aid.length() / 2, aid);
		} else {
			rsp = "6A82";
		}
		callback("onAPDUArrived", (short) 0, bytes(rsp));
		return 0;
	}

	public static int MTIPADLIBJ_requestPowerDownICCEx(Object self, long h, byte[] status) {
		if (!isOpen(h)) {
			return 5;
		}
		powered = false;
		status[0] = 0;
		opStatus = 0;
		return 0;
	}

	public static int MTIPADLIBJ_endL1SessionEx(Object self, long h, int[] ec) {
		if (!isOpen(h)) {
			return 5;
		}
		powered = false;
		ec[0] = opStatus = 0;
		return 0;
	}
}
