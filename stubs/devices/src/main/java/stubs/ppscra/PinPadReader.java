/*
 * Stand-in for the PIN-pad reader and its DLLs: the class the native stand-in hands every
 * MTIPADLIBJ_* call to. The calls the sample program makes are in PinPad, the reader's
 * information, card, PIN, EMV and chip calls in PinPadCommands, the rest here: clear-text entry,
 * cardholder prompts, bitmaps, the BIN table, session keys, special commands, firmware and the
 * TLS client certificate.
 */
package stubs.ppscra;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import stubs.Cardholder;

public class PinPadReader extends PinPadCommands {
	/** Op status of a prompt nobody answered: the request timed out. */
	private static final int TIMED_OUT = 2;
	/** Op status of a command the reader does not know or refuses. */
	private static final int REFUSED = 0x82;
	/** Result of a call whose data the reader cannot take. */
	private static final int INVALID_PARAM = 6;

	private static byte[] binTable;
	private static byte[] sessionKey;
	private static byte[] challenge;
	/** The reader's properties that special commands read and write, by property id. */
	private static final Map<Integer, byte[]> properties = new HashMap<>();

	/** 0 when h is the open reader and it is plugged in; else 5 (not open) or 4 (gone). */
	private static int unavailable(long h) {
		return !isOpen(h) ? 5 : Cardholder.plugged() ? 0 : 4;
	}

	/** Ends a command: its op status goes to ec[0] and to getStatusCode; the result is returned. */
	private static int reply(int result, int status, int[] ec) {
		if (result == 0) {
			opStatus = status;
			if (ec != null)
				ec[0] = status;
		}
		return result;
	}

	/** Puts data in the caller's MTPPSCRADataPack. */
	private static void dataPack(Object pack, byte[] data) {
		try {
			pack.getClass().getMethod("setData", byte[].class).invoke(pack, data);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// clear-text user entry: the text the cardholder types is "userentry"

	public static int MTIPADLIBJ_requestClearTextDataEntryEx(Object self, long h, byte flag, byte timeoutSecs, byte minLength, Object display, int[] ec) {
		int r = unavailable(h);
		if (r == 0)
			later(() -> {
				byte[] text = Cardholder.get("userentry").getBytes();
				int status = text.length == 0 || text.length < minLength ? TIMED_OUT : 0;
				if (status != 0)
					text = new byte[0];
				byte[] data = new byte[3 + text.length];
				data[0] = (byte) status;
				data[1] = flag;
				data[2] = (byte) text.length;
				System.arraycopy(text, 0, data, 3, text.length);
				callback("onClearTextUserDataEntry", new int[] { 1, 1, 1, text.length }, data);
			});
		return reply(r, 0, ec);
	}

	// prompts answered by a key: {op status, key} through onGetKeyComplete

	/** After the cardholder's delay, the key they press (null: none, the prompt times out). */
	private static void press(Supplier<Integer> key) {
		later(() -> {
			Integer k = key.get();
			callback("onGetKeyComplete", new int[] { 1, 1 }, new byte[] { (byte) (k == null ? TIMED_OUT : 0), (byte) (k == null ? 0 : k) });
		});
	}

	/** The cardholder file's answer: "confirm" yes gives key 1, no gives key 0. */
	public static int MTIPADLIBJ_confirmAmountEx(Object self, long h, byte message, byte confirmType, Object result, int[] ec) {
		int r = unavailable(h);
		if (r == 0)
			press(() -> {
				String c = Cardholder.get("confirm");
				return c.equals("yes") ? 1 : c.equals("no") ? 0 : null;
			});
		return reply(r, 0, ec);
	}

	/** "creditdebit" credit gives key 1, debit key 2. */
	public static int MTIPADLIBJ_selectCreditDebitEx(Object self, long h, byte barcodeOps, byte timeoutSecs, Object prompts, int[] ec) {
		int r = unavailable(h);
		if (r == 0)
			press(() -> {
				String c = Cardholder.get("creditdebit");
				return c.equals("credit") ? 1 : c.equals("debit") ? 2 : null;
			});
		return reply(r, 0, ec);
	}

	/** "fnkey" is the number of the function key pressed, one of the selectionCount shown. */
	public static int MTIPADLIBJ_getSelectionResponseEx(Object self, long h, byte timeoutSecs, byte selectionCount, byte barcodeStatus, byte selectedChoice, Object barcodeData, int[] ec) {
		int r = unavailable(h);
		if (r == 0)
			press(() -> {
				String k = Cardholder.get("fnkey");
				return k.isEmpty() || Integer.parseInt(k) > selectionCount ? null : Integer.valueOf(k);
			});
		return reply(r, 0, ec);
	}

	/** An amount in cents as 6 bytes of BCD, e.g. "150" gives 00 00 00 00 01 50. */
	private static byte[] bcd(String cents) {
		String digits = String.format("%12s", cents).replace(' ', '0');
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++)
			b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** The tip ("tip") and cash back ("cashback"), in cents, go to onDeviceMessageTipOrCashback. */
	public static int MTIPADLIBJ_requestTipOrCashbackEx(Object self, long h, byte type, byte includeOther, byte minAmount, byte[] baseAmount, byte[] option1, byte[] option2, byte defaultMenuOption, byte msgOption1, byte msgOption2, byte msgOption3, byte[] messages) {
		int r = unavailable(h);
		if (r == 0)
			later(() -> {
				String tip = Cardholder.get("tip");
				String cashback = Cardholder.get("cashback");
				int status = tip.isEmpty() && cashback.isEmpty() ? TIMED_OUT : 0;
				callback("onDeviceMessageTipOrCashback", (int) type, status, bcd(tip), bcd(cashback), new byte[0], new byte[0], 0);
			});
		return reply(r, 0, null);
	}

	/** menuItems holds the items' texts, each ended by a 0 byte; "menuitem" is the number picked. */
	public static int MTIPADLIBJ_getSelectedMenuItemEx(Object self, long h, byte listId, byte selectedCount, byte timeoutSecs, byte[] menuItems) {
		int r = unavailable(h);
		if (r == 0)
			later(() -> {
				int count = 0;
				for (byte b : menuItems)
					if (b == 0)
						count++;
				String item = Cardholder.get("menuitem");
				int picked = item.isEmpty() ? 0 : Integer.parseInt(item);
				boolean shown = picked >= 1 && picked <= count;
				callback("onDeviceMessageSelectedMenuItem", (int) listId, shown ? 0 : TIMED_OUT, shown ? picked : 0, count);
			});
		return reply(r, 0, null);
	}

	// display

	/** Shows the bitmap from startRow on (printed as the reader's display). */
	public static int MTIPADLIBJ_sendBitmapEx(Object self, long h, byte format, byte startRow, byte[] data, int[] ec) {
		int r = unavailable(h);
		if (r == 0)
			System.out.println("[PIN pad display] a " + data.length + "-byte bitmap from row " + startRow);
		return reply(r, 0, ec);
	}

	// BIN table

	/** Keeps the first length bytes of buf as the table. */
	public static int MTIPADLIBJ_setBINTableDataEx(Object self, long h, byte length, byte[] buf, int[] ec) {
		int r = unavailable(h);
		if (r == 0)
			binTable = Arrays.copyOf(buf, length & 0xFF);
		return reply(r, 0, ec);
	}

	public static int MTIPADLIBJ_getBINTableDataEx(Object self, long h, Object res, int[] ec) {
		int r = unavailable(h);
		if (r == 0 && binTable != null)
			dataPack(res, binTable.clone());
		return reply(r, 0, ec);
	}

	// session keys: 46 bytes, a 16-byte session key (in clear) then a 30-byte challenge

	public static int MTIPADLIBJ_getChallengeAndSessionKeyEx(Object self, long h, Object res, int[] ec) {
		int r = unavailable(h);
		if (r == 0) {
			byte[] answer = new byte[46];
			new SecureRandom().nextBytes(answer);
			sessionKey = Arrays.copyOf(answer, 16);
			challenge = Arrays.copyOfRange(answer, 16, 46);
			dataPack(res, answer);
		}
		return reply(r, 0, ec);
	}

	/** The host sends the session key back; when it is the one given, result gets the challenge. */
	public static int MTIPADLIBJ_confirmSessionKeyEx(Object self, long h, byte keyCheck, byte[] key, byte[] result, int[] ec) {
		int r = unavailable(h);
		if (r != 0)
			return r;
		if (sessionKey == null || key == null || !Arrays.equals(Arrays.copyOf(key, 16), sessionKey))
			return reply(0, REFUSED, ec);
		System.arraycopy(challenge, 0, result, 0, Math.min(result.length, challenge.length));
		return reply(0, 0, ec);
	}

	// special commands: 01 id value... writes property id, 00 id reads it; the answer is
	// {status, value...}

	private static byte[] special(long h, byte[] command) {
		int r = unavailable(h);
		if (r != 0)
			return new byte[] { (byte) r };
		if (command.length >= 2 && command[0] == 1) {
			properties.put(command[1] & 0xFF, Arrays.copyOfRange(command, 2, command.length));
			return new byte[] { 0 };
		}
		byte[] value = command.length == 2 && command[0] == 0 ? properties.get(command[1] & 0xFF) : null;
		if (value == null)
			return new byte[] { (byte) REFUSED };
		byte[] answer = new byte[1 + value.length];
		System.arraycopy(value, 0, answer, 1, value.length);
		return answer;
	}

	public static int MTIPADLIBJ_sendSpecialCommandEx(Object self, long h, byte[] command) {
		return special(h, command)[0] & 0xFF;
	}

	public static byte[] MTIPADLIBJ_getSpecialCommandEx(Object self, long h, byte[] command) {
		return special(h, command);
	}

	/** The deprecated command call: a special command in hex, its answer in hex; not hex: 09, as sendSpecialCommand gives. */
	public static String MTIPADLIBJ_SendCommandEx(Object self, long h, String command, long timeout) {
		return command.matches("(\\p{XDigit}{2})*") ? hex(special(h, bytes(command))) : "09";
	}

	// firmware: the image goes to the reader in 256-byte blocks, each reported to onProgressUpdate

	public static int MTIPADLIBJ_updateFirmwareEx(Object self, long h, byte[] image, int[] ec) {
		int r = unavailable(h);
		if (r != 0)
			return r;
		if (image.length == 0)
			return INVALID_PARAM;
		int blocks = (image.length + 255) / 256;
		for (int i = 1; i <= blocks; i++)
			callback("onProgressUpdate", i, blocks, 100.0 * i / blocks);
		return reply(0, 0, ec);
	}

	// TLS client certificate: a key store of that type (PKCS12) opened with the password

	public static int MTIPADLIBJ_loadClientCertificate(Object cls, String type, byte[] store, String password) {
		try {
			KeyStore.getInstance(type).load(new ByteArrayInputStream(store), password.toCharArray());
			return 0;
		} catch (Exception e) {
			return INVALID_PARAM;
		}
	}
}
