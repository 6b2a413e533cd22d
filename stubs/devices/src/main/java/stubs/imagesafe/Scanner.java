/*
 * Stand-in for the check scanner and its DLL (ImageSafeJ.dll). The native library that
 * jni-forward.sh builds hands each MTImageSafeJ_* call of com.syvivia.windows.usb.MTNative on to
 * the static method of the same name here, with the MTNative class first; results go back in the
 * caller's MTDataPack (its STRING field) or an int[] status. The scanner on the USB port is there
 * unless the cardholder file says plugged=no; network scanners join with deviceConnect. The check
 * in the feeder comes from stubs.Cardholder: its MICR line ("micr", empty: the feeder is empty)
 * and its size in inches ("checksize", width x height, 6x2.75 when not given). Documents are text
 * of [Section] and Key=Value lines (see Document); images are blank pictures of the check's size.
 */
package stubs.imagesafe;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import stubs.Cardholder;

public class Scanner {
	static final int OK = 0, BAD_PARAMETER = 2, PROCESS_CHECK_FAILED = 4, DEVICE_NOT_OPEN = 26;
	/** Log levels: the scanner's own steps, the calls made to it, documents, images. */
	static final int INTERNAL = 1, EXTERNAL = 2, XMLDATA = 4, IMAGEDATA = 16;
	static final String USB = "USB1";

	private static final Set<String> network = new LinkedHashSet<>();
	private static final Set<String> open = new HashSet<>();
	/** The images of the checks processed, by image id. */
	private static final Map<String, byte[]> images = new HashMap<>();
	/** Defaults for processCheck's options, set by getSetParam. */
	private static String interfaceParameters = "";
	/** The LEDs as sendCommand set them, a [DeviceStatus] section. */
	private static String leds = "";
	private static int docsRead;
	private static final long since = System.currentTimeMillis();
	private static String logFile;
	private static boolean logOn;
	private static long logLevel = EXTERNAL;

	private static void log(long level, String line) {
		if (logOn && logFile != null && (logLevel & level) != 0) {
			try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
				out.println(LocalTime.now() + " " + line);
			} catch (IOException e) {
				// the log is lost, not the call
			}
		}
	}

	private static long called(String call, long status) {
		log(EXTERNAL, call + " = " + status);
		return status;
	}

	/** Puts the document in the caller's MTDataPack and returns status. */
	private static long answer(String call, Object pack, long status, String doc) {
		try {
			Field f = pack.getClass().getDeclaredField("STRING");
			f.setAccessible(true);
			f.set(pack, doc);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		log(XMLDATA, call + ":\n" + doc);
		return called(call, status);
	}

	private static String status(long status, String message) {
		return "[CommandStatus]\r\nReturnStatus=" + status + "\r\nReturnMsg=" + message + "\r\n";
	}

	private static List<String> devices() {
		List<String> list = new ArrayList<>();
		if (Cardholder.plugged()) {
			list.add(USB);
		}
		list.addAll(network);
		return list;
	}

	public static synchronized String MTImageSafeJ_getDeviceList(Object cls) {
		String list = String.join("|", devices());
		log(EXTERNAL, "getDeviceList() = " + list);
		return list;
	}

	public static synchronized long MTImageSafeJ_openDevice(Object cls, String devid) {
		boolean there = devices().contains(devid);
		if (there) {
			open.add(devid);
		}
		return called("openDevice(" + devid + ")", there ? OK : DEVICE_NOT_OPEN);
	}

	public static synchronized long MTImageSafeJ_closeDevice(Object cls, String devid) {
		return called("closeDevice(" + devid + ")", open.remove(devid) ? OK : DEVICE_NOT_OPEN);
	}

	/** A scanner at an address of this machine: it joins the device list, connected and open. */
	public static synchronized long MTImageSafeJ_deviceConnect(Object cls, String devid, short type, long timeout, String address, String options) {
		String call = "deviceConnect(" + devid + ", " + type + ", " + timeout + ", " + address + ", " + options + ")";
		if (devid == null || devid.isEmpty() || address == null || address.isEmpty()) {
			return called(call, BAD_PARAMETER);
		}
		boolean here;
		try {
			InetAddress a = InetAddress.getByName(address);
			// Whether the scanner is there depends only on the address being loopback, the
			// wildcard address or one of this machine's own interfaces. No connection is
			// attempted, and type, timeout and options are ignored, so a network scanner at
			// another machine's address, which the real call would reach over the network, gets
			// DEVICE_NOT_OPEN here.
			here = a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
		} catch (IOException e) {
			here = false;
		}
		if (here) {
			network.add(devid);
			open.add(devid);
		}
		return called(call, here ? OK : DEVICE_NOT_OPEN);
	}

	private static String option(String options, String section, String key, String otherwise) {
		String v = Document.get(options, section, key);
		if (v == null) {
			v = Document.get(interfaceParameters, section, key);
		}
		return v == null ? otherwise : v;
	}

	public static synchronized long MTImageSafeJ_processCheck(Object cls, String devid, String options, Object pack) {
		String call = "processCheck(" + devid + ")";
		log(XMLDATA, call + " options:\n" + options);
		if (!open.contains(devid)) {
			return answer(call, pack, DEVICE_NOT_OPEN, status(DEVICE_NOT_OPEN, "Device not open"));
		}
		String line = Cardholder.get("micr");
		if (line.isEmpty()) {
			log(INTERNAL, "feeder empty");
			return answer(call, pack, PROCESS_CHECK_FAILED, status(PROCESS_CHECK_FAILED, "No document in the feeder"));
		}
		log(INTERNAL, "MICR read: " + line);
		String[] size = (Cardholder.get("checksize").isEmpty() ? "6x2.75" : Cardholder.get("checksize")).split("x");
		double width = Double.parseDouble(size[0].trim()), height = Double.parseDouble(size[1].trim());
		String doc = status(OK, "OK");
		doc = Document.set(doc, "DocInfo", "DocUnits", "Inch");
		doc = Document.set(doc, "DocInfo", "DocWidth", size[0].trim());
		doc = Document.set(doc, "DocInfo", "DocHeight", size[1].trim());
		doc = micr(doc, line);
		int number = Integer.parseInt(option(options, "ImageOptions", "Number", "2"));
		doc = Document.set(doc, "ImageInfo", "Number", Integer.toString(number));
		docsRead++;
		for (int n = 1; n <= number; n++) {
			int dpi = Integer.parseInt(option(options, "ImageOptions", "Resolution" + n, "200"));
			String type = option(options, "ImageOptions", "FileType" + n, "TIF");
			BufferedImage image = new BufferedImage((int) Math.round(width * dpi), (int) Math.round(height * dpi), BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				if (!ImageIO.write(image, type, bytes)) {
					return answer(call, pack, BAD_PARAMETER, status(BAD_PARAMETER, "No image of type " + type));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			String id = "IMG" + docsRead + "_" + n;
			images.put(id, bytes.toByteArray());
			log(INTERNAL, "image " + id + ": " + image.getWidth() + "x" + image.getHeight() + " " + type + ", " + bytes.size() + " bytes");
			doc = Document.set(doc, "ImageInfo", "ImageURL" + n, id);
			doc = Document.set(doc, "ImageInfo", "ImageSize" + n, Integer.toString(bytes.size()));
		}
		return answer(call, pack, OK, doc);
	}

	/**
	 * doc with the MICR fields of line, E-13B symbols written as T (transit), U (on-us), A (amount)
	 * and D (dash): [U aux U] [EPC] T transit T account U [serial] [A amount A].
	 */
	private static String micr(String doc, String line) {
		String rest = line.trim(), aux = "", transit = "", epc = "", amount = "";
		if (rest.startsWith("U") && rest.indexOf('U', 1) > 0) {
			aux = rest.substring(1, rest.indexOf('U', 1));
			rest = rest.substring(rest.indexOf('U', 1) + 1);
		}
		int t1 = rest.indexOf('T'), t2 = rest.indexOf('T', t1 + 1);
		if (t1 >= 0 && t2 > t1) {
			epc = rest.substring(0, t1);
			transit = rest.substring(t1 + 1, t2);
			rest = rest.substring(t2 + 1);
		}
		int a1 = rest.indexOf('A');
		if (a1 >= 0) {
			int a2 = rest.indexOf('A', a1 + 1);
			amount = rest.substring(a1 + 1, a2 > a1 ? a2 : rest.length());
			rest = rest.substring(0, a1);
		}
		List<String> onUs = new ArrayList<>();
		for (String part : rest.split("U")) {
			if (!part.trim().isEmpty()) {
				onUs.add(part);
			}
		}
		String account = onUs.isEmpty() ? "" : onUs.get(0);
		String serial = onUs.size() > 1 ? onUs.get(1) : aux;
		doc = Document.set(doc, "DocInfo", "MICRRaw", line);
		doc = Document.set(doc, "DocInfo", "MICRTransit", field(transit));
		doc = Document.set(doc, "DocInfo", "MICRAcct", field(account));
		doc = Document.set(doc, "DocInfo", "MICRSerNum", field(serial));
		doc = Document.set(doc, "DocInfo", "MICRAmt", field(amount));
		doc = Document.set(doc, "DocInfo", "MICRAux", field(aux));
		doc = Document.set(doc, "DocInfo", "MICROnUs", field(rest));
		doc = Document.set(doc, "DocInfo", "MICREPC", field(epc));
		return Document.set(doc, "DocInfo", "MICRChkType", aux.trim().isEmpty() ? "Personal" : "Business");
	}

	private static String field(String symbols) {
		return symbols.replace(" ", "").replace('D', '-');
	}

	public static synchronized long MTImageSafeJ_getImage(Object cls, String devid, String imageId, byte[] data, long len) {
		String call = "getImage(" + devid + ", " + imageId + ", " + len + ")";
		if (!open.contains(devid)) {
			return called(call, DEVICE_NOT_OPEN);
		}
		byte[] image = images.get(imageId);
		if (image == null || data == null || Math.min(len, data.length) < image.length) {
			return called(call, BAD_PARAMETER);
		}
		System.arraycopy(image, 0, data, 0, image.length);
		log(IMAGEDATA, imageId + ": " + image.length + " bytes");
		return called(call, OK);
	}

	public static synchronized long MTImageSafeJ_getValue(Object cls, String doc, String section, String key, Object pack) {
		String value = Document.get(doc, section, key);
		return answer("getValue(" + section + ", " + key + ")", pack, value == null ? BAD_PARAMETER : OK, value);
	}

	/** Index n names key n. */
	public static long MTImageSafeJ_getIndexValue(Object cls, String doc, String section, String key, long index, Object pack) {
		return MTImageSafeJ_getValue(cls, doc, section, key + index, pack);
	}

	public static synchronized String MTImageSafeJ_setValue(Object cls, String doc, String section, String key, String value, int[] status) {
		boolean bad = section == null || section.isEmpty() || key == null || key.isEmpty() || value == null;
		status[0] = bad ? BAD_PARAMETER : OK;
		called("setValue(" + section + ", " + key + ", " + value + ")", status[0]);
		return bad ? doc : Document.set(doc, section, key, value);
	}

	public static String MTImageSafeJ_setIndexValue(Object cls, String doc, String section, String key, long index, String value, int[] status) {
		return MTImageSafeJ_setValue(cls, doc, section, key + index, value, status);
	}

	/** "DeviceStatus", "DeviceCapabilities" or "DeviceUsage". */
	public static synchronized long MTImageSafeJ_queryInfo(Object cls, String devid, String query, Object pack) {
		String call = "queryInfo(" + devid + ", " + query + ")";
		if (!open.contains(devid)) {
			return answer(call, pack, DEVICE_NOT_OPEN, status(DEVICE_NOT_OPEN, "Device not open"));
		}
		String doc = status(OK, "OK");
		if ("DeviceStatus".equalsIgnoreCase(query)) {
			doc = Document.set(doc, query, "State", "Online");
			doc = Document.set(doc, query, "ManualFeeder", Cardholder.get("micr").isEmpty() ? "Empty" : "DocPresent");
			doc = Document.merge(doc, leds);
		} else if ("DeviceCapabilities".equalsIgnoreCase(query)) {
			doc = Document.set(doc, query, "MICR", "1");
			doc = Document.set(doc, query, "Image", "1");
			doc = Document.set(doc, query, "AutoFeed", "0");
			doc = Document.set(doc, query, "Endorse", "0");
		} else if ("DeviceUsage".equalsIgnoreCase(query)) {
			// HoursOn counts from when this class was loaded, and DocsRead counts from zero in
			// this process, so both start over with each run instead of coming from the scanner.
			doc = Document.set(doc, query, "HoursOn", String.format("%.2f", (System.currentTimeMillis() - since) / 3600000.0));
			doc = Document.set(doc, query, "DocsRead", Integer.toString(docsRead));
		} else {
			return answer(call, pack, BAD_PARAMETER, status(BAD_PARAMETER, "Unknown query " + query));
		}
		return answer(call, pack, OK, doc);
	}

	/** A [LEDOptions] section setting DeviceLED1..3 (0 off, 1 on). */
	public static synchronized long MTImageSafeJ_sendCommand(Object cls, String devid, String command, Object pack) {
		String call = "sendCommand(" + devid + ")";
		log(XMLDATA, call + " command:\n" + command);
		if (!open.contains(devid)) {
			return answer(call, pack, DEVICE_NOT_OPEN, status(DEVICE_NOT_OPEN, "Device not open"));
		}
		String set = "";
		for (String[] e : Document.entries(command)) {
			if (e[0].equalsIgnoreCase("LEDOptions") && e[1].matches("(?i)DeviceLED[123]")) {
				set = Document.set(set, "DeviceStatus", e[1], e[2]);
			}
		}
		if (set.isEmpty()) {
			return answer(call, pack, BAD_PARAMETER, status(BAD_PARAMETER, "Unknown command"));
		}
		leds = Document.merge(leds, set);
		return answer(call, pack, OK, status(OK, "OK"));
	}

	/** cmd "Set": field is a document of defaults for processCheck's options. */
	public static synchronized long MTImageSafeJ_getSetParam(Object cls, String devid, String cmd, String field, long len, Object pack) {
		if (!"Set".equalsIgnoreCase(cmd)) {
			return answer("getSetParam(" + cmd + ")", pack, BAD_PARAMETER, status(BAD_PARAMETER, "Unknown " + cmd));
		}
		interfaceParameters = Document.merge(interfaceParameters, field);
		return answer("getSetParam(" + cmd + ")", pack, OK, interfaceParameters);
	}

	public static synchronized long MTImageSafeJ_setLogFile(Object cls, String path) {
		try {
			new FileWriter(path, true).close();
		} catch (IOException e) {
			return BAD_PARAMETER;
		}
		logFile = path;
		return called("setLogFile(" + path + ")", OK);
	}

	public static synchronized void MTImageSafeJ_logEnable(Object cls, long enable) {
		logOn = enable != 0;
		log(EXTERNAL, "logEnable(" + enable + ")");
	}

	public static synchronized void MTImageSafeJ_setLogLevel(Object cls, long level) {
		logLevel = level;
		log(EXTERNAL, "setLogLevel(" + level + ")");
	}
}
