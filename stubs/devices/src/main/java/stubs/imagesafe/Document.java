/*
 * Stand-in for the check scanner's DLL (see Scanner): the documents it reads and writes, text of
 * [Section] lines each followed by its Key=Value lines. Names are compared ignoring case.
 */
package stubs.imagesafe;

import java.util.ArrayList;
import java.util.List;

class Document {
	/** Each Key=Value line of doc as {section, key, value}. */
	static List<String[]> entries(String doc) {
		List<String[]> entries = new ArrayList<>();
		String section = "";
		for (String line : lines(doc)) {
			String t = line.trim();
			int eq = t.indexOf('=');
			if (t.startsWith("[") && t.endsWith("]")) {
				section = t.substring(1, t.length() - 1).trim();
			} else if (eq > 0) {
				entries.add(new String[] {section, t.substring(0, eq).trim(), t.substring(eq + 1).trim()});
			}
		}
		return entries;
	}

	/** The value of key in section, or null. */
	static String get(String doc, String section, String key) {
		for (String[] e : entries(doc)) {
			if (e[0].equalsIgnoreCase(section) && e[1].equalsIgnoreCase(key)) {
				return e[2];
			}
		}
		return null;
	}

	/** doc with key in section set to value: the line replaced, or added to its section, or in a new section at the end. */
	static String set(String doc, String section, String key, String value) {
		List<String> lines = lines(doc);
		boolean in = false;
		int end = -1;
		for (int i = 0; i < lines.size(); i++) {
			String t = lines.get(i).trim();
			int eq = t.indexOf('=');
			if (t.startsWith("[") && t.endsWith("]")) {
				in = t.substring(1, t.length() - 1).trim().equalsIgnoreCase(section);
				if (in) {
					end = i + 1;
				}
			} else if (in && eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) {
				lines.set(i, key + "=" + value);
				return String.join("\r\n", lines) + "\r\n";
			} else if (in) {
				end = i + 1;
			}
		}
		if (end < 0) {
			lines.add("[" + section + "]");
			end = lines.size();
		}
		lines.add(end, key + "=" + value);
		return String.join("\r\n", lines) + "\r\n";
	}

	/** into with every value of from set in it. */
	static String merge(String into, String from) {
		for (String[] e : entries(from)) {
			into = set(into, e[0], e[1], e[2]);
		}
		return into;
	}

	private static List<String> lines(String doc) {
		List<String> lines = new ArrayList<>();
		for (String line : doc == null ? new String[0] : doc.split("\r?\n")) {
			if (!line.trim().isEmpty()) {
				lines.add(line);
			}
		}
		return lines;
	}
}
