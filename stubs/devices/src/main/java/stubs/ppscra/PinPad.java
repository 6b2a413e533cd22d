/*
 * Stand-in for the PIN-pad reader and its DLLs (MTPPSCRA.dll, MTPPSCRAJ.dll, MTPPSCRAJ.DLL).
 * The native library that jni-forward.sh builds hands each MTIPADLIBJ_* call on to the static
 * method of the same name here (through PinPadReader, which extends this class), with the
 * calling SyviViaPPUSCRA object first. What the cardholder does comes from stubs.Cardholder.
 * Nothing is encrypted: "encrypted" data is hex of the clear data, and there is no MagnePrint.
 *
 * One reader, listed as READER while the cardholder file does not say plugged=no. Requests
 * answer on a device thread after the cardholder's delay, through the event handler's callbacks;
 * a request whose input the file leaves empty ends with op status 02 (timeout). Masked data keeps
 * the first six and last four PAN digits and puts 0 for the others.
 */
package stubs.ppscra;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubs.Cardholder;

public class PinPad {
	/** The open reader's handle, 0 while closed. */
	protected static long handle;
	/** The event handler that callbacks go to (null: none). */
	protected static Object handler;
	/** The op status of the last command. */
	protected static int opStatus;
	protected static boolean async;
	/** The request the device thread is working on. */
	protected static Future<?> pending;

	/** The one reader, as getDeviceList names it. */
	protected static final String READER = "USB://PINPAD-STANDIN-1";
	protected static final String MODEL = "PIN pad stand-in";
	protected static final String SERIAL = "STANDIN001";
	protected static final String FIRMWARE = "STANDIN-1.0";
	protected static final int VID = 0x0801, PID = 0x3000;
	/** How long the reader itself takes to answer a command that needs no cardholder, in ms. */
	protected static final int DEVICE_MS = 200;

	/** The last card read (swiped, keyed or presented for EMV): clear tracks, PAN, YYMM, name, KSN. */
	protected static String lastTrack1 = "", lastTrack2 = "", lastTrack3 = "", lastPan = "", lastExpiry = "",
			lastName = "", lastKsn = "";
	/** "ISO/ABA" after a swipe or keyed card, "EMV" after a chip card, "" before any. */
	protected static String lastEncodeType = "";
	/** Grows with each KSN given out. */
	protected static int ksnCounter;
	private static int opens;
	/** The message block kept by sendBlockDataEx type 7. */
	protected static String displayText;

	/** The EMV transaction: its number, its step and what it has so far. */
	protected static int emvTransaction, emvStep;
	protected static final int EMV_NONE = 0, EMV_CARD = 1, EMV_PIN = 2, EMV_ACQUIRER = 3;
	protected static byte[] emvAmount = new byte[6];
	protected static boolean emvPinEntered;

	private static volatile Thread deviceThread;
	private static volatile boolean inCallback;
	private static final ExecutorService device = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "stand-in PIN pad");
		t.setDaemon(true);
		deviceThread = t;
		return t;
	});

	/** Calls the handler's method of that name and argument count, if a handler is set. */
	protected static void callback(String name, Object... args) {
		Object h = handler;
		for (Class<?> c = h == null ? null : h.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					inCallback = true;
					try {
						m.setAccessible(true);
						m.invoke(h, args);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(name, e);
					} finally {
						inCallback = false;
					}
					return;
				}
			}
		}
	}

	/** Runs the request on the device thread after the cardholder's delay. */
	protected static synchronized void later(Runnable request) {
		after(Cardholder.delay(), request);
	}

	/** Runs the request on the device thread after ms milliseconds. */
	protected static synchronized void after(long ms, Runnable request) {
		pending = device.submit(() -> {
			try {
				Thread.sleep(ms);
				request.run();
			} catch (InterruptedException e) {
				// ended by endSession or cancelOperation
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Ends what is pending on the device thread. A request already in a callback, or ending it
	 * from its own callback, runs to its end: only what it would do next is dropped.
	 */
	protected static synchronized void endPending() {
		if (pending != null) {
			pending.cancel(!inCallback && Thread.currentThread() != deviceThread);
			pending = null;
		}
	}

	/** true for the handle of the open reader. */
	protected static boolean isOpen(long h) {
		return h != 0 && h == handle;
	}

	// Reader

	public static String MTIPADLIBJ_getDeviceList(Object self) {
		return Cardholder.plugged() ? READER : "";
	}

	public static long MTIPADLIBJ_openDeviceEx(Object self, String name) {
		if (!Cardholder.plugged() || !(name == null || name.isEmpty() || name.equals(READER)))
			return 0;
		if (handle == 0)
			handle = 0x5EED0000L + ++opens;
		return handle;
	}

	public static long MTIPADLIBJ_closeDeviceEx(Object self, long h) {
		if (!isOpen(h))
			return 5;
		endPending();
		emvStep = EMV_NONE;
		handle = 0;
		handler = null;
		return 0;
	}

	public static boolean MTIPADLIBJ_getDeviceConnectedStateEx(Object self, long h) {
		return isOpen(h) && Cardholder.plugged();
	}

	public static int MTIPADLIBJ_setEventHandlerEx(Object self, long h, Object eventHandler, int mask) {
		if (!isOpen(h))
			return 5;
		handler = mask == 0 ? null : eventHandler;
		return 0;
	}

	public static void MTIPADLIBJ_setAsyncOption(Object self, boolean on) {
		async = on;
	}

	public static boolean MTIPADLIBJ_getAsyncOption(Object self) {
		return async;
	}

	public static int MTIPADLIBJ_getStatusCodeEx(Object self, long h) {
		return opStatus;
	}

	public static String MTIPADLIBJ_getSDKVersion(Object self) {
		return "1.0 (stand-in)";
	}

	public static String MTIPADLIBJ_getEncodeTypeEx(Object self, long h) {
		return lastEncodeType;
	}

	public static long MTIPADLIBJ_endSessionEx(Object self, long h, byte option) {
		if (!isOpen(h))
			return 5;
		endPending();
		emvStep = EMV_NONE;
		opStatus = 0;
		return 0;
	}

	/** Ends what is pending; an EMV transaction under way ends as cancelled by host (DFDF1A 10). */
	public static long MTIPADLIBJ_cancelOperationEx(Object self, long h) {
		if (!isOpen(h))
			return 5;
		boolean emv = emvStep != EMV_NONE;
		endPending();
		emvStep = EMV_NONE;
		opStatus = 0;
		if (emv)
			after(DEVICE_MS, () -> endTransaction("10", null));
		return 0;
	}

	/** Fills the info object's fields (model, serial, firmware, path, PID, VID, version). */
	public static int MTIPADLIBJ_getIPADInfoEx(Object self, long h, Object info) {
		if (!isOpen(h))
			return 5;
		set(info, "mStringModel", MODEL);
		set(info, "mStringSerial", SERIAL);
		set(info, "mStringFirmwareVersion", FIRMWARE);
		set(info, "mStringDevicePath", READER);
		set(info, "mIntegerPID", PID);
		set(info, "mIntegerVID", VID);
		set(info, "mIntegerVersion", 1);
		return 0;
	}

	/** Mode 2: the capability string, NAME=value pairs. */
	public static String MTIPADLIBJ_requestDeviceInfoEx(Object self, long h, byte mode, int[] ec) {
		ec[0] = !isOpen(h) ? 5 : mode == 2 ? 0 : 0x82;
		opStatus = ec[0];
		return ec[0] != 0 ? "" : "MODEL=" + MODEL + ",SN=" + SERIAL + ",FW=" + FIRMWARE + ",MSR=1,ICC=1,CTLS=1,PIN=1,SIG=1,DR=1";
	}

	// Cards

	/** Keeps these tracks as the last card read, with its PAN, expiry, name and a new KSN. */
	protected static void readCard(String t1, String t2, String t3) {
		lastTrack1 = t1;
		lastTrack2 = t2;
		lastTrack3 = t3;
		lastPan = lastExpiry = lastName = "";
		String[] f1 = t1.replaceAll("^%B?|\\?$", "").split("\\^");
		if (f1.length > 2) {
			lastPan = f1[0];
			lastName = f1[1];
			lastExpiry = f1[2].length() >= 4 ? f1[2].substring(0, 4) : "";
		}
		String[] f2 = t2.replaceAll("^;|\\?$", "").split("=");
		if (f2.length > 1) {
			lastPan = f2[0];
			lastExpiry = f2[1].length() >= 4 ? f2[1].substring(0, 4) : lastExpiry;
		}
		lastKsn = nextKsn();
	}

	/**
	 * The card as MTPPSCRAData.decodeCardData reads it: {sizes, data} with eleven one-byte
	 * statuses, then MagnePrint status, MagnePrint, KSN, masked tracks 1-3, "encrypted" tracks 1-3.
	 */
	protected static Object[] packCard(int status, String ksn, String t1, String t2, String t3) {
		String[] tracks = { t1, t2, t3 };
		String[] strings = new String[9];
		strings[0] = "";
		strings[1] = "";
		strings[2] = ksn;
		byte[] statuses = new byte[11];
		statuses[1] = (byte) status;
		statuses[2] = (byte) ((t1 + t2 + t3).isEmpty() ? 1 : 0);
		statuses[3] = 1;
		statuses[4] = 1;
		for (int i = 0; i < 3; i++) {
			strings[3 + i] = mask(tracks[i]);
			strings[6 + i] = hex(tracks[i].getBytes(StandardCharsets.US_ASCII));
			statuses[5 + i] = statuses[8 + i] = (byte) (tracks[i].isEmpty() ? 1 : 0);
		}
		int[] sizes = new int[20];
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < 11; i++) {
			sizes[i] = 1;
			data.write(statuses[i]);
		}
		for (int i = 0; i < 9; i++) {
			byte[] b = strings[i].getBytes(StandardCharsets.US_ASCII);
			sizes[11 + i] = b.length;
			data.writeBytes(b);
		}
		return new Object[] { sizes, data.toByteArray() };
	}

	/** A track with the PAN's middle digits and everything after the expiry put to 0. */
	protected static String mask(String track) {
		StringBuilder out = new StringBuilder(track);
		int start = track.startsWith("%B") ? 2 : track.startsWith(";") ? 1 : 0;
		int end = start;
		while (end < track.length() && Character.isDigit(track.charAt(end)))
			end++;
		for (int i = start + 6; i < end - 4; i++)
			out.setCharAt(i, '0');
		int expiry = track.startsWith("%") ? track.lastIndexOf('^') : track.indexOf('=');
		if (expiry > 0)
			for (int i = expiry + 5; i < track.length() - 1; i++)
				out.setCharAt(i, '0');
		return out.toString();
	}

	protected static String maskPan(String pan) {
		return mask(";" + pan).substring(1);
	}

	/** 10 bytes of hex; the last bytes count up with each KSN given out. */
	protected static String nextKsn() {
		return ksn(++ksnCounter);
	}

	/** The KSN of that counter value. */
	protected static String ksn(int counter) {
		return String.format("FFFF9876543210%06X", counter & 0x1FFFFF);
	}

	// PIN

	/**
	 * The frame passes timeout, mode, min, max, response type, option. Answers onPINRequestComplete
	 * with the ISO format-0 PIN block of the cardholder's PIN and the last card's PAN, in hex.
	 */
	public static long MTIPADLIBJ_requestPINEx(Object self, long h, byte timeout, byte mode, byte min, byte max,
			byte responseType, byte option, String ksn, int[] status, Object pinData) {
		if (!isOpen(h))
			return 5;
		opStatus = status[0] = 0;
		later(() -> {
			String pin = Cardholder.get("pin");
			String epb = "", pinKsn = "";
			int result = 0;
			if (pin.isEmpty())
				result = 2;
			else if (pin.length() < min || pin.length() > max)
				result = 0x83;
			else {
				epb = pinBlock(pin, lastPan);
				pinKsn = nextKsn();
			}
			opStatus = result;
			callback("onPINRequestComplete", pinKsn, epb, (short) result);
		});
		return 0;
	}

	/** ISO 9564 format 0: 0, length, PIN, F padding, XOR 0000 and the PAN's 12 digits before the check digit. */
	protected static String pinBlock(String pin, String pan) {
		String p = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF";
		String digits = "000000000000" + (pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "");
		String a = "0000" + digits.substring(digits.length() - 12);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 16; i++)
			out.append(Integer.toHexString(Character.digit(p.charAt(i), 16) ^ Character.digit(a.charAt(i), 16)).toUpperCase());
		return out.toString();
	}

	// EMV

	/**
	 * Card inputs: MSR 1, chip 2, contactless 4; amount as 6 BCD bytes. Mask 0: op status 82 and
	 * nothing starts. Otherwise the card, a PIN step (bypassPINEx skips it), the ARQC through
	 * onEMVCompleteData, then sendAcquirerResponseEx and onEMVCompleteTransaction.
	 */
	public static int MTIPADLIBJ_requestSmartCardEx(Object self, long h, byte inputs, byte idleTimeout,
			byte cardTimeout, byte requestType, byte cashbackOption, byte[] amount, byte opType, byte[] cashback,
			byte[] extra) {
		if (!isOpen(h))
			return 5;
		if ((inputs & 7) == 0) {
			opStatus = 0x82;
			return 0;
		}
		endPending();
		opStatus = 0;
		int transaction = ++emvTransaction;
		emvStep = EMV_CARD;
		emvAmount = amount != null && amount.length >= 6 ? amount.clone() : new byte[6];
		later(() -> {
			if (transaction != emvTransaction || emvStep != EMV_CARD)
				return;
			boolean chip = (inputs & 6) != 0 && Cardholder.get("chip").equals("yes");
			boolean swiped = (inputs & 1) != 0 && !Cardholder.get("track2").isEmpty();
			if (!chip && !swiped) {
				endTransaction("22", null);
				return;
			}
			readCard(Cardholder.get("track1"), Cardholder.get("track2"), Cardholder.get("track3"));
			lastEncodeType = chip ? "EMV" : "ISO/ABA";
			emvStep = EMV_PIN;
			later(() -> pinEntered(transaction, chip));
			callback("onCardHolderStateChanged", chip ? 11 : 13);
		});
		return 0;
	}

	/** The PIN step's end: the PIN typed (none: PIN entry timeout, DFDF1A 1C), then the ARQC. */
	private static void pinEntered(int transaction, boolean chip) {
		if (transaction != emvTransaction || emvStep != EMV_PIN)
			return;
		if (Cardholder.get("pin").isEmpty()) {
			endTransaction("1C", null);
			return;
		}
		emvPinEntered = true;
		callback("onCardHolderStateChanged", chip ? 12 : 14);
		sendArqc(transaction);
	}

	private static void sendArqc(int transaction) {
		if (transaction != emvTransaction)
			return;
		emvStep = EMV_ACQUIRER;
		String inner = tlv("9F02", hex(emvAmount)) + tlv("5A", maskPan(lastPan) + (lastPan.length() % 2 == 1 ? "F" : "")) + tlv("5F24", expiryDate());
		String arqc = tlv("F9", tlv("DFDF54", nextKsn()) + tlv("DFDF55", "01")
				+ tlv("DFDF25", hex(SERIAL.getBytes(StandardCharsets.US_ASCII))) + tlv("FA", tlv("70", inner)));
		opStatus = 0;
		callback("onEMVCompleteData", (short) 0, lengthPrefixed(arqc));
	}

	/** Skips the PIN step of the EMV transaction; with no PIN step under way, op status 8A. */
	public static int MTIPADLIBJ_bypassPINEx(Object self, long h, int[] ec) {
		if (!isOpen(h))
			return 5;
		if (emvStep != EMV_PIN) {
			opStatus = ec[0] = 0x8A;
			return 0;
		}
		int transaction = emvTransaction;
		endPending();
		emvPinEntered = false;
		opStatus = ec[0] = 0;
		after(DEVICE_MS, () -> sendArqc(transaction));
		return 0;
	}

	/** Reads the response's 8A ("3030" approves) and ends the transaction with the batch data. */
	public static int MTIPADLIBJ_sendAcquirerResponseEx(Object self, long h, byte[] response, int[] ec) {
		if (!isOpen(h))
			return 5;
		if (emvStep != EMV_ACQUIRER) {
			opStatus = ec[0] = 0x8A;
			return 0;
		}
		opStatus = ec[0] = 0;
		// a 2-byte length, then the TLVs
		int length = response == null || response.length < 2 ? -1 : ((response[0] & 0xFF) << 8) | (response[1] & 0xFF);
		String code = length < 0 ? null : find(response, 2, Math.min(response.length, 2 + length), "8A");
		int transaction = emvTransaction;
		after(DEVICE_MS, () -> {
			if (transaction == emvTransaction && emvStep == EMV_ACQUIRER)
				endTransaction("3030".equals(code) ? "00" : "01", code);
		});
		return 0;
	}

	/**
	 * onEMVCompleteTransaction with DFDF1A (00 approved, 01 declined, 10 cancelled by host, 1C PIN
	 * entry timeout, 22 no usable card), the amount and, after an ARQC, the response code, masked
	 * PAN, TVR and CVM results telling whether the PIN was entered or bypassed.
	 */
	protected static void endTransaction(String result, String responseCode) {
		boolean arqc = emvStep == EMV_ACQUIRER;
		emvStep = EMV_NONE;
		String batch = tlv("DFDF1A", result) + tlv("9F02", hex(emvAmount));
		if (arqc) {
			batch += (responseCode == null ? "" : tlv("8A", responseCode)) + tlv("5A", maskPan(lastPan) + (lastPan.length() % 2 == 1 ? "F" : ""))
					+ tlv("95", emvPinEntered ? "0000000000" : "0000080000")
					+ tlv("9F34", emvPinEntered ? "420302" : "3F0001");
		}
		opStatus = 0;
		callback("onEMVCompleteTransaction", (short) 0, lengthPrefixed(batch));
	}

	/** The last card's expiry as YYMMDD, the month's last day. */
	private static String expiryDate() {
		if (lastExpiry.length() < 4)
			return "000000";
		YearMonth m = YearMonth.of(2000 + Integer.parseInt(lastExpiry.substring(0, 2)), Integer.parseInt(lastExpiry.substring(2, 4)));
		return lastExpiry + String.format("%02d", m.lengthOfMonth());
	}

	/** BER-TLV: tag, length (long form from 0x80), value; all hex. */
	protected static String tlv(String tag, String value) {
		int n = value.length() / 2;
		return tag + (n < 0x80 ? String.format("%02X", n) : n <= 0xFF ? String.format("81%02X", n) : String.format("82%04X", n)) + value;
	}

	/** A 2-byte length, then the TLVs given in hex. */
	protected static byte[] lengthPrefixed(String tlvs) {
		byte[] b = bytes(tlvs);
		byte[] out = new byte[b.length + 2];
		out[0] = (byte) (b.length >> 8);
		out[1] = (byte) b.length;
		System.arraycopy(b, 0, out, 2, b.length);
		return out;
	}

	/** The value, in hex, of the first TLV with this tag in data[from..to), templates searched too; null if none. */
	protected static String find(byte[] data, int from, int to, String tag) {
		int i = from;
		while (i < to) {
			int start = i;
			boolean constructed = (data[i] & 0x20) != 0;
			if ((data[i++] & 0x1F) == 0x1F)
				while (i < to && (data[i++] & 0x80) != 0)
					;
			String t = hex(Arrays.copyOfRange(data, start, i));
			if (i >= to)
				return null;
			int len = data[i++] & 0xFF;
			if (len > 0x80) {
				int count = len & 0x7F;
				len = 0;
				for (int k = 0; k < count && i < to; k++)
					len = (len << 8) | (data[i++] & 0xFF);
			}
			if (i + len > to)
				return null;
			if (t.equals(tag))
				return hex(Arrays.copyOfRange(data, i, i + len));
			if (constructed) {
				String inner = find(data, i, i + len, tag);
				if (inner != null)
					return inner;
			}
			i += len;
		}
		return null;
	}

	// Signature, user entry, display

	/** onSignatureCaptureComplete: sizes {1, n}, the status, then each point as 2-byte x and y. */
	public static int MTIPADLIBJ_requestSignatureExEx(Object self, long h, byte timeout, byte options, byte quality,
			Object pack, int[] ec) {
		if (!isOpen(h))
			return 5;
		opStatus = ec[0] = 0;
		later(() -> {
			ByteArrayOutputStream sig = new ByteArrayOutputStream();
			for (String point : Cardholder.get("signature").split(";")) {
				String[] xy = point.trim().split(",");
				if (xy.length == 2) {
					for (String v : xy) {
						int n = Integer.parseInt(v.trim());
						sig.write(n >> 8);
						sig.write(n);
					}
				}
			}
			byte[] s = sig.toByteArray();
			opStatus = s.length == 0 ? 2 : 0;
			byte[] data = new byte[s.length + 1];
			data[0] = (byte) opStatus;
			System.arraycopy(s, 0, data, 1, s.length);
			callback("onSignatureCaptureComplete", new int[] { 1, s.length }, data);
		});
		return 0;
	}

	/** onUserDataEntryRequestComplete: sizes {1, ksn, edb}; the EDB is hex of what was typed. */
	public static int MTIPADLIBJ_requestUserDataEntryEx(Object self, long h, byte timeout, byte minLength,
			byte maxLength, Object entry, int[] ec) {
		if (!isOpen(h))
			return 5;
		opStatus = ec[0] = 0;
		later(() -> {
			String typed = Cardholder.get("userentry");
			String ksn = typed.isEmpty() ? "" : nextKsn();
			String edb = hex(typed.getBytes(StandardCharsets.US_ASCII));
			opStatus = typed.isEmpty() ? 2 : 0;
			byte[] k = ksn.getBytes(StandardCharsets.US_ASCII), e = edb.getBytes(StandardCharsets.US_ASCII);
			byte[] data = new byte[1 + k.length + e.length];
			data[0] = (byte) opStatus;
			System.arraycopy(k, 0, data, 1, k.length);
			System.arraycopy(e, 0, data, 1 + k.length, e.length);
			callback("onUserDataEntryRequestComplete", new int[] { 1, k.length, e.length }, data);
		});
		return 0;
	}

	/** Type 7 keeps the message block: a 6-byte header, then the text. */
	public static int MTIPADLIBJ_sendBlockDataEx(Object self, long h, byte type, byte[] block, int[] ec) {
		if (!isOpen(h))
			return 5;
		if (type == 7 && block != null && block.length > 6)
			displayText = new String(block, 6, block.length - 6, StandardCharsets.US_ASCII);
		opStatus = ec[0] = type == 7 ? 0 : 0x82;
		return 0;
	}

	/**
	 * As MTPPSCRA.setDisplayMessage calls it: presentation, then the message id. Id 0xFF shows the
	 * kept text (printed as the reader's display), then onDisplayRequestComplete.
	 */
	public static long MTIPADLIBJ_setDisplayMessageEx(Object self, long h, byte presentation, byte id, int[] ec) {
		if (!isOpen(h))
			return 5;
		String text = id == (byte) 0xFF ? displayText : null;
		opStatus = ec[0] = text == null ? 0x82 : 0;
		if (text == null)
			return 0;
		System.out.println("[PIN pad display] " + text);
		later(() -> {
			opStatus = 0;
			callback("onDisplayRequestComplete", 0);
		});
		return 0;
	}

	// Helpers

	protected static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}

	protected static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Sets a field of a project object (its classes are not public to this package). */
	protected static void set(Object target, String name, Object value) {
		try {
			Field f = target.getClass().getField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(name, e);
		}
	}
}
