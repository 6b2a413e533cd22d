/*
 * Stand-in for the swipe/EMV reader and its DLLs (MTSCRA.DLL, MTSCRAJ.DLL, MTSCRABLE.DLL). The
 * native library that jni-forward.sh builds (run/libMTSCRAJ.DLL.so) hands each MTUSCRAJ_* call of
 * SyviViaUSCRA on to the static method of the same name here, with the class first. One reader is
 * plugged in (unless the cardholder file says plugged=no); once opened, the card of
 * stubs.Cardholder is swiped after the cardholder's delay, and the MTSCRA object given to
 * MTUSCRAJ_setEventHandler is called back from the device thread. Nothing is encrypted:
 * "encrypted" data is hex of the clear data. An EMV transaction takes the chip (chip=yes) and the
 * applications that the key apps lists.
 */
package stubs.scra;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Cardholder;

public class SwipeReader {
	/** Result codes, as IMTSCRA names them. */
	static final long SUCCESS = 0, DEVICE_NOT_OPEN = 5, INVALID_PARAM = 6, UN_SUPPORT = 14;
	/** What the reader says of itself. */
	static final String NAME = "USB Swipe EMV Reader 1", PID = "0019", SERIAL = "B0019A0000001234",
			FIRMWARE = "21042840A01     V1.02", KSN = "FFFF9876543210E0";
	static final int BATTERY = 90;
	/** A financial track 1 and track 2: PAN, name (track 1), expiry YYMM, service code, the rest. */
	static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^([^^]*)\\^(\\d{4})(\\d{3})(.*)\\?"),
			TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})(\\d{3})(.*)\\?");

	/** The open reader's name, null while closed. */
	static volatile String open;
	/** The event handler that callbacks go to (null: none). */
	static volatile Object handler;
	static long resultCode;
	static int dynaMAXMode;
	static int swipes;
	static String session = "";
	/** What the last swipe gave the calls that ask for it: names, expiry, PAN... */
	static final Map<String, String> swiped = new HashMap<>();
	/** The swipe the person is about to make, and the transaction's next step. */
	static Future<?> swiping, pending;

	static final ExecutorService device = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "stand-in swipe reader");
		t.setDaemon(true);
		return t;
	});

	/** Calls the method of that name and argument count on h, if h is set. */
	static void on(Object h, String name, Object... args) {
		for (Class<?> c = h == null ? null : h.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						m.invoke(h, args);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(name, e);
					}
					return;
				}
			}
		}
	}

	/** Runs request on the device thread after wait ms. */
	static Future<?> later(long wait, Runnable request) {
		return device.submit(() -> {
			try {
				Thread.sleep(wait);
				request.run();
			} catch (InterruptedException e) {
				// ended by closeDevice or cancelTransaction
			}
		});
	}

	static void cancel(Future<?> request) {
		if (request != null) {
			request.cancel(true);
		}
	}

	static String hex(String text) {
		StringBuilder s = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
			s.append(String.format("%02X", b));
		}
		return s.toString();
	}

	/** The first n bytes of the SHA-256 of text, in hex. */
	static String digest(String text, int n) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.ISO_8859_1));
			return hex(new String(Arrays.copyOf(d, n), StandardCharsets.ISO_8859_1));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The card's track 1 or track 2 that holds its PAN, matched; null when none does. */
	static Matcher financial(String track1, String track2) {
		Matcher m = TRACK2.matcher(track2);
		if (m.matches()) {
			return m;
		}
		m = TRACK1.matcher(track1);
		return m.matches() ? m : null;
	}

	static String maskPAN(String pan) {
		return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
	}

	/** The track with its PAN and discretionary data masked; other tracks go as they are. */
	static String mask(String track) {
		for (Pattern p : new Pattern[] { TRACK1, TRACK2 }) {
			Matcher m = p.matcher(track);
			if (m.matches()) {
				int rest = m.groupCount();
				return track.substring(0, m.start(1)) + maskPAN(m.group(1)) + track.substring(m.end(1), m.start(rest))
						+ "*".repeat(m.group(rest).length()) + "?";
			}
		}
		return track;
	}

	/** The person swipes the card: the reader sends its '|'-separated card record. */
	static void swipe() {
		String[] tracks = { Cardholder.get("track1"), Cardholder.get("track2"), Cardholder.get("track3") };
		String[] f = new String[31];
		Arrays.fill(f, "");
		int read = 0, blank = 0;
		for (int i = 0; i < 3; i++) {
			String t = tracks[i];
			// 00 read, 01 blank, 02 no start or end sentinel
			boolean ok = t.matches("[%;].*\\?");
			f[4 + i] = t.isEmpty() ? "01" : ok ? "00" : "02";
			if (!ok) {
				blank += t.isEmpty() ? 1 : 0;
				tracks[i] = "";
				continue;
			}
			read |= 1 << i;
			String masked = mask(t);
			f[8 + i] = Integer.toString(t.length());
			f[11 + i] = Integer.toString(masked.length());
			f[16] += masked;
			f[24 + i] = hex(t);
			f[27 + i] = masked;
		}
		if (blank == 3) {
			return;
		}
		if (read == 0) {
			on(handler, "onError", (int) INVALID_PARAM);
			return;
		}
		Matcher card = financial(tracks[0], tracks[1]);
		String name = tracks[0].indexOf('^') < 0 ? "" : tracks[0].split("\\^", 3)[1];
		String[] last = name.split("[/$]", 2);
		String[] given = (last.length > 1 ? last[1].replace('$', ' ').trim() : "").split(" ", 2);
		String exp = card == null ? "" : card.group(card.groupCount() - 2);
		synchronized (swiped) {
			swiped.clear();
			swiped.put("name", name);
			swiped.put("last", last[0].trim());
			swiped.put("first", given[0]);
			swiped.put("middle", given.length > 1 ? given[1].trim() : "");
			swiped.put("pan", card == null ? "" : card.group(1));
			swiped.put("exp", exp);
			swiped.put("service", card == null ? "" : card.group(card.groupCount() - 1));
			swiped.put("decode", f[4] + f[5] + f[6]);
			swiped.put("magneprint", (read & 2) != 0 ? "00000000" : "00000001");
			swiped.put("encryption", String.format("%04X", read));
		}
		f[1] = SERIAL;
		f[3] = card != null ? "0" : "1"; // 0 ISO financial card, 1 any other
		f[7] = swiped.get("magneprint");
		f[14] = (read & 2) != 0 ? "32" : "0";
		f[17] = session;
		f[18] = KSN + String.format("%04X", ++swipes);
		f[19] = swiped.get("first");
		f[20] = swiped.get("last");
		f[21] = card == null ? "" : maskPAN(card.group(1));
		f[22] = exp.isEmpty() ? "" : exp.substring(2);
		f[23] = exp.isEmpty() ? "" : exp.substring(0, 2);
		f[30] = (read & 2) != 0 ? digest(tracks[1], 32) : "";
		on(handler, "onCardDataReady", String.join("|", f));
	}

	static String card(String key) {
		synchronized (swiped) {
			return swiped.getOrDefault(key, "");
		}
	}

	/** The reader's answer (hex) to a command (hex); sets the result code. */
	static synchronized String answer(String command) {
		resultCode = open == null ? DEVICE_NOT_OPEN : SUCCESS;
		String c = command == null ? "" : command.toUpperCase();
		if (open == null) {
			return "";
		} else if (c.equals("0003")) {
			return hex(SERIAL);
		} else if (c.startsWith("46")) {
			// battery: result 00, length 02, level as 2 bytes
			return String.format("000200%02X", BATTERY);
		}
		resultCode = UN_SUPPORT;
		return "";
	}

	/** Answers command on the device thread, through the handler's method of that name. */
	static long answerLater(String command, String callback) {
		String a = answer(command);
		Object h = handler;
		if (resultCode == SUCCESS) {
			device.submit(() -> on(h, callback, a));
		}
		return resultCode;
	}

	public static int MTUSCRAJ_setEventHandler(Object c, Object mtscra, int id) {
		handler = id == 0 ? null : mtscra;
		return 0;
	}

	public static String MTUSCRAJ_getDeviceList(Object c) {
		return Cardholder.plugged() ? NAME : "";
	}

	public static synchronized long MTUSCRAJ_openDevice(Object c, String name) {
		if (!Cardholder.plugged() || !NAME.equals(name)) {
			return resultCode = INVALID_PARAM;
		}
		cancel(swiping);
		cancel(pending);
		stage = null;
		open = name;
		byte[] id = new byte[8];
		new SecureRandom().nextBytes(id);
		session = hex(new String(id, StandardCharsets.ISO_8859_1));
		Object h = handler;
		device.submit(() -> on(h, "onDeviceConnectionStateChanged", 1));
		swiping = later(Cardholder.delay(), SwipeReader::swipe);
		return resultCode = SUCCESS;
	}

	public static synchronized long MTUSCRAJ_closeDevice(Object c) {
		if (open == null) {
			return resultCode = DEVICE_NOT_OPEN;
		}
		cancel(swiping);
		cancel(pending);
		stage = null;
		open = null;
		Object h = handler;
		device.submit(() -> on(h, "onDeviceConnectionStateChanged", 0));
		return resultCode = SUCCESS;
	}

	public static long MTUSCRAJ_getDeviceConnectedState(Object c) {
		return open != null ? 1 : 0;
	}

	public static void MTUSCRAJ_clearCardData(Object c) {
		synchronized (swiped) {
			swiped.clear();
		}
	}

	public static String MTUSCRAJ_getDeviceName(Object c) {
		return open != null ? open : "";
	}

	public static String MTUSCRAJ_getProductID(Object c) {
		return open != null ? PID : "";
	}

	public static String MTUSCRAJ_getFirmware(Object c) {
		return open != null ? FIRMWARE : "";
	}

	public static String MTUSCRAJ_getCapMagneSafe20Encryption(Object c) {
		return "0";
	}

	public static String MTUSCRAJ_getCapMagneStripeEncryption(Object c) {
		return "1";
	}

	public static String MTUSCRAJ_getCapTracks(Object c) {
		return "123";
	}

	public static String MTUSCRAJ_SendCommand(Object c, String request, long preferedRespPackets) {
		return answer(request);
	}

	public static long MTUSCRAJ_sendData(Object c, String data, long len) {
		return answerLater(data, "onDataReady");
	}

	public static long MTUSCRAJ_SendExtendedCommand(Object c, String request) {
		return answerLater(request, "onDeviceExtendedResponse");
	}

	public static long MTUSCRAJ_getResultCode(Object c) {
		return resultCode;
	}

	public static long MTUSCRAJ_getDynaMAXMode(Object c) {
		return dynaMAXMode;
	}

	public static void MTUSCRAJ_setDynaMAXMode(Object c, int mode) {
		dynaMAXMode = mode;
	}

	public static String MTUSCRAJ_getFirstName(Object c) {
		return card("first");
	}

	public static String MTUSCRAJ_getMiddleName(Object c) {
		return card("middle");
	}

	public static String MTUSCRAJ_getLastName(Object c) {
		return card("last");
	}

	public static String MTUSCRAJ_getCardName(Object c) {
		return card("name");
	}

	public static String MTUSCRAJ_getCardExpDate(Object c) {
		return card("exp");
	}

	public static String MTUSCRAJ_getCardIIN(Object c) {
		String pan = card("pan");
		return pan.isEmpty() ? "" : pan.substring(0, 6);
	}

	public static String MTUSCRAJ_getCardLast4(Object c) {
		String pan = card("pan");
		return pan.isEmpty() ? "" : pan.substring(pan.length() - 4);
	}

	public static long MTUSCRAJ_getCardPANLength(Object c) {
		return card("pan").length();
	}

	public static String MTUSCRAJ_getCardServiceCode(Object c) {
		return card("service");
	}

	public static String MTUSCRAJ_getMagnePrintStatus(Object c) {
		return card("magneprint");
	}

	public static String MTUSCRAJ_getTrackDecodeStatus(Object c) {
		return card("decode");
	}

	public static String MTUSCRAJ_getEncryptionStatus(Object c) {
		return card("encryption");
	}

	/*
	 * EMV. A transaction is at a stage: null none, "busy" the reader works, "selection" it waits
	 * for setUserSelectionResult, "acquirer" for setAcquirerResponse. Status notifications (0x300)
	 * carry one byte; display messages (0x301) and the application list (0x302) are text; the ARQC
	 * (0x303) and the result (0x304) are TLV, in hex.
	 */
	static final int CARD_INSERTED = 1, COMPLETED = 2, CANCELLED = 3, TIMED_OUT = 4;
	static volatile String stage;
	static String[] apps = {};
	static String transaction = "", payload = "";

	static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	/** The value of tag in a TLV string (hex), looking into constructed tags; null when absent. */
	static String value(String tlv, String tag) {
		for (int i = 0; i + 4 <= tlv.length();) {
			int first = Integer.parseInt(tlv.substring(i, i + 2), 16);
			int t = (first & 0x1F) == 0x1F ? 4 : 2;
			int len = Integer.parseInt(tlv.substring(i + t, i + t + 2), 16);
			if (tlv.substring(i, i + t).equalsIgnoreCase(tag)) {
				return tlv.substring(i + t + 2, Math.min(tlv.length(), i + t + 2 + 2 * len));
			}
			i += t + 2 + ((first & 0x20) != 0 ? 0 : 2 * len);
		}
		return null;
	}

	static void notice(int id, String msg) {
		on(handler, "onNotification", id, msg);
	}

	static void end(int status) {
		stage = null;
		notice(0x300, String.format("%02X", status));
	}

	/** Sets the result code and gives it as the one-byte answer (hex). */
	static String result(long code) {
		resultCode = code;
		return String.format("%02X", code);
	}

	public static synchronized String MTUSCRAJ_startTransaction(Object c, byte timeLimit, byte cardType, byte option,
			String amount, byte transactionType, String cashBack, String currencyCode, byte mode) {
		if (open == null || stage != null) {
			return result(open == null ? DEVICE_NOT_OPEN : INVALID_PARAM);
		}
		stage = "busy";
		transaction = tlv("9F02", amount) + tlv("9F03", cashBack) + tlv("5F2A", currencyCode)
				+ tlv("9C", String.format("%02X", transactionType));
		long limit = (timeLimit & 0xFF) * 1000L;
		boolean chip = Cardholder.get("chip").equals("yes") && Cardholder.delay() <= limit;
		device.submit(() -> notice(0x301, "INSERT CARD"));
		pending = later(chip ? Cardholder.delay() : limit, () -> insert(chip));
		return result(SUCCESS);
	}

	/** The person inserts the card, or the time limit passes. */
	static void insert(boolean chip) {
		Matcher card = financial(Cardholder.get("track1"), Cardholder.get("track2"));
		if (!chip || card == null) {
			end(TIMED_OUT);
			return;
		}
		notice(0x300, String.format("%02X", CARD_INSERTED));
		String pan = card.group(1);
		transaction += tlv("5A", pan.length() % 2 == 0 ? pan : pan + "F");
		apps = Cardholder.get("apps").split("\\s*,\\s*");
		if (apps.length > 1) {
			stage = "selection";
			notice(0x302, String.join(",", apps));
		} else {
			arqc(apps[0]);
		}
	}

	/** The card asks to go online: the ARQC goes to the host for its acquirer. */
	static void arqc(String app) {
		String data = transaction + tlv("50", hex(app));
		payload = data + tlv("9F27", "80") + tlv("9F26", digest(data, 8));
		stage = "acquirer";
		notice(0x303, payload);
	}

	public static synchronized String MTUSCRAJ_setUserSelectionResult(Object c, byte status, byte selection) {
		if (!"selection".equals(stage) || status == 0 && (selection < 0 || selection >= apps.length)) {
			return result(INVALID_PARAM);
		}
		stage = "busy";
		pending = later(0, status == 0 ? () -> arqc(apps[selection]) : () -> end(CANCELLED));
		return result(SUCCESS);
	}

	/** The acquirer's response (TLV, hex) approves when its response code (8A) is "00". */
	public static synchronized String MTUSCRAJ_setAcquirerResponse(Object c, String response) {
		if (!"acquirer".equals(stage)) {
			return result(INVALID_PARAM);
		}
		String arc = value(response, "8A");
		boolean approved = "3030".equals(arc);
		stage = "busy";
		pending = later(0, () -> {
			String data = tlv("8A", arc == null ? "" : arc) + tlv("9F27", approved ? "40" : "00");
			payload = data + tlv("9F26", digest(payload + data, 8));
			notice(0x301, approved ? "APPROVED" : "DECLINED");
			stage = null;
			notice(0x304, payload);
			notice(0x300, String.format("%02X", COMPLETED));
		});
		return result(SUCCESS);
	}

	public static synchronized String MTUSCRAJ_cancelTransaction(Object c) {
		if (stage == null) {
			return result(INVALID_PARAM);
		}
		cancel(pending);
		stage = "busy";
		pending = later(0, () -> end(CANCELLED));
		return result(SUCCESS);
	}

	public static String MTUSCRAJ_GetTLVPayload(Object c) {
		return payload;
	}
}
