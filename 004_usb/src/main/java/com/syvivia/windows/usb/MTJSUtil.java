package com.syvivia.windows.usb;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The MTJSUtil Class contains Java call back to Javascript functions.
 * 
 * 
 */
public class MTJSUtil {
	public static final String MTPPEVENT_ON_LIB_LOADED = "onLibLoaded";
	public static final String MTPPEVENT_ON_DEVICE_RESPONSE = "onDeviceResponse";
	public static final String MTPPEVENT_ON_CARD_REQUEST_COMPLETE = "onDataReceived";
	public static final String MTPPEVENT_ON_DEV_CONN_ST_CHANGE = "onDeviceConnectionStateChanged";
	public static final String MTPPEVENT_ON_ERROR = "onError";
	public static final String MTPPEVENT_ON_REPORT_JAVA_PLUGIN_VER = "onJavaPluginVersion";

	private JSObject mMainWin = null;

	/**
	 * Set the browser window used for Javascript callbacks
	 * 
	 * @param win
	 *            the browser window object.
	 * @param doc
	 *            the document object (not used).
	 */
	public void init(JSObject win, JSObject doc) {
		mMainWin = win;
	}

	public String GetJSCallback(String curmethod) {
		return curmethod;
	}

	private boolean isJSReady(String fcn) {
		if (mMainWin != null && fcn != null) {
			try {
				mMainWin.getMember(fcn);
				return true;
			}
			catch (JSException e) {
				MTImageSafeDebug.debugMsg("isJSReady check:" + fcn + ", " + e.getLocalizedMessage());
			}
		}
		return false;
	}

	// escape characters that would end or break a single-quoted Javascript string literal
	private static String escapeJS(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Send Javascript callback to user's applet
	 * 
	 * @param functionName
	 *            Javascript callback name.
	 * @param timeout
	 *            delay passed to setTimeout.
	 * @param params
	 *            Javascript callback parameters.
	 */
	public void callJSFunction(String functionName, int timeout, String... params) {
		try {
			if (isJSReady(functionName) == false) {
				return;
			}
				
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < params.length; i++) {
				sb.append("'");
				sb.append(escapeJS(params[i]));
				sb.append("'");
				sb.append(",");
			}

			if (sb.length() > 1) {
				sb.setLength(sb.length() - 1);
			}
			MTImageSafeDebug.debugMsg(functionName + " data sent:" + sb.toString());
			mMainWin.call("setTimeout", functionName + "(" + sb.toString() + ")", timeout);

		}
		catch (Exception e) {
			MTImageSafeDebug.debugMsg(e.getLocalizedMessage());
		}

	}

}
