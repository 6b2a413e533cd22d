/*
 * Gates console debug output behind one static flag that starts true and that Enable switches.
 */
package com.syvivia.windows;

public class MTDebug {
	private static boolean DEBUG = true;

	public static void Enable(boolean enable) {
		DEBUG = enable;
	}

	public static void debugMsg(String aValue) {
		try {
			if (DEBUG)
				System.out.println(aValue);
		} catch (Exception e) {
		}
	}
}
