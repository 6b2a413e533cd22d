/*
 * Stand-in for the person at a device: what they do is read from a key=value text file, read
 * again at each request. The file is $SYVIVIA_CARDHOLDER, or cardholder.txt in the working
 * directory. See run/cardholder.txt for the keys.
 */
package stubs;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class Cardholder {
	/** The file as it is now; a missing file means nobody acts. */
	public static Properties read() {
		String path = System.getenv("SYVIVIA_CARDHOLDER");
		Properties p = new Properties();
		try (Reader in = new FileReader(path != null ? path : "cardholder.txt")) {
			p.load(in);
		} catch (IOException e) {
			// nobody at the device
		}
		return p;
	}

	/** The value of key, or "" when the file does not say. */
	public static String get(String key) {
		return read().getProperty(key, "").trim();
	}

	/** false only when the file says "plugged=no": no device is there. */
	public static boolean plugged() {
		return !get("plugged").equals("no");
	}

	/** How long the person takes to act, in ms. */
	public static int delay() {
		String d = get("delay");
		return d.isEmpty() ? 0 : Integer.parseInt(d);
	}
}
