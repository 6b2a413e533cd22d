package com.syvivia.windows.scra.usb;

import netscape.javascript.JSObject;

public class MTSCRAJSUtil {
	public static final String MTPPEVENT_ON_LIB_LOADED = "onLibLoaded";
	public static final String MTPPEVENT_ON_DEVICE_RESPONSE = "onDeviceResponse";
	public static final String MTPPEVENT_ON_CARD_REQUEST_COMPLETE = "onDataReceived";
	public static final String MTPPEVENT_ON_DEV_CONN_ST_CHANGE = "onDeviceConnectionStateChanged";
	public static final String MTPPEVENT_ON_ERROR = "onError";

	public static final String MTPPEVENT_ON_NOTIFICATION = "onNotification";
	
    public static final String MTPPEVENT_ON_TransactionStatus = "onTransactionStatus";
    public static final String MTPPEVENT_ON_DisplayMessageRequest = "onDisplayMessageRequest";
    public static final String MTPPEVENT_ON_UserSelectionRequest = "onUserSelectionRequest";
    public static final String MTPPEVENT_ON_ARQCReceived = "onARQCReceived";
    public static final String MTPPEVENT_ON_TransactionResult = "onTransactionResult";
	public static final String MTPPEVENT_ON_REPORT_JAVA_PLUGIN_VER = "onJavaPluginVersion";
	public static final String MTPPEVENT_ON_DEVICEEXTENDEDRESPONSE = "onDeviceExtendedResponse"; 

	private JSObject mMainWin = null;

	public MTSCRAJSUtil() {

	}

	/*******************************************************************************
	 * Method: init
	 * 
	 * @param mainWin
	 *            the page window used to call JavaScript
	 * @param doc
	 *            the page document (not used)
	 * @return N/A
	 ******************************************************************************/
	public void init(JSObject mainWin, JSObject doc) {
		mMainWin = mainWin;
	}

	private static void DebugMsg(String str) {
	}

	/*******************************************************************************
	 * Method: GetJSCallback
	 * 
	 * @param jFunc
	 *            event name
	 * @return the name of the JavaScript function to call for the event
	 ******************************************************************************/
	public String GetJSCallback(String jFunc) {
		return jFunc;
	}

	/* Escapes a value so it can be placed inside a single-quoted JavaScript string. */
	private static String escapeJS(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	/*******************************************************************************
	 * Method: callJSFunction
	 * 
	 * @param f
	 *            JavaScript function name
	 * @param timeout
	 *            setTimeout delay in milliseconds
	 * @param data
	 *            arguments, each passed as a string Description: This function will call the
	 *            JavaScript function, if it is defined, with the data passed as arguments
	 * @return void
	 ******************************************************************************/
	public void callJSFunction(String f, int timeout, String... data) {
		if (mMainWin == null) {
			return;
		}

		try {
			StringBuffer data2Send = new StringBuffer();
			for (int ii = 0; ii < data.length; ii++) {
				data2Send.append("'");
				data2Send.append(escapeJS(data[ii]));
				data2Send.append("'");
				data2Send.append(",");
			}

			if (data2Send.length() > 1)
				data2Send.setLength(data2Send.length() - 1);

			DebugMsg(f + " data sent:" + data2Send.toString());
			mMainWin.eval("if (typeof " + f + " === 'function') { setTimeout( function(){ try { " + f + "("
					+ data2Send.toString() + ");} catch(e){} }," + timeout + "); }");
		} catch (Exception e) {
			DebugMsg(e.getLocalizedMessage());
		}

	}

	/*******************************************************************************
	 * Method: callJSFunction
	 * 
	 * @param f
	 *            JavaScript function name
	 * @param data
	 *            argument text Description: This function will call the JavaScript function
	 *            with the data passed as argument
	 * @return void
	 ******************************************************************************/
	public void callJSFunction(String f, String data) {
		if (mMainWin == null)
			return;

		try {
			if (f != null) {
				DebugMsg(f + " data sent");
				mMainWin.call("setTimeout", f + "(" + data + ")", 2);

			} else {
				DebugMsg(f + " has errorCode=" + data);
			}

		} catch (Exception e) {
			DebugMsg(e.getLocalizedMessage());
		}
	}
}
