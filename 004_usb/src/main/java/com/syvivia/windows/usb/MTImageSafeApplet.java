/*
 * Applet base that, on start, connects to the hosting page through JSObject, builds a JS helper,
 * and reports the Java version to the page once. Later events are forwarded to page callbacks
 * found by event name, but only while the applet is not stopped and the helper exists. Subclasses
 * supply isLibraryLoaded.
 */
package com.syvivia.windows.usb;

import java.applet.Applet;

import netscape.javascript.JSObject;

public abstract class MTImageSafeApplet extends Applet {
    private static final long serialVersionUID = -7573038176737244442L;
    /**
     * Makes setup run once per instance, even though the browser may call start many times.
     */
    private boolean initCalled = false;
    private JSObject mainWin = null;
    private JSObject winDoc = null;
    private MTJSUtil m_JSUtility;
    /**
     * Static, so stopping any instance silences callbacks from all instances until a start resets
     * it.
     */
    protected static boolean applet_stop = false;

    public void init() {
    }

    public abstract boolean isLibraryLoaded();

    private void initSetup() {
        MTImageSafeDebug.init();
        MTImageSafeDebug.debugMsg("+initSetup");
        if (!this.initCalled) {
            this.initCalled = true;

            try {
                String[] strJavaVer = new String[]{"NO DATA"};
                strJavaVer[0] = System.getProperty("java.version");
                // If getting the window throws, m_JSUtility stays null and initCalled is already
                // true. Setup is never retried, and every callback below becomes a no-op.
                this.mainWin = JSObject.getWindow(this);
                this.winDoc = (JSObject) this.mainWin.getMember("document");
                this.m_JSUtility = new MTJSUtil();
                this.m_JSUtility.init(this.mainWin, this.winDoc);
                this.m_JSUtility.callJSFunction(MTJSUtil.MTPPEVENT_ON_REPORT_JAVA_PLUGIN_VER, 1, strJavaVer[0]);
                MTImageSafeDebug.debugMsg("-initSetup");
            } catch (Exception e) {
                MTImageSafeDebug.debugMsg(e.getLocalizedMessage());
            }

        }
    }

    public void start() {
        applet_stop = false;
        this.initSetup();
    }

    public void stop() {
        applet_stop = true;
    }

    public void destroy() {
        System.gc();
    }

    /**
     * Looks up the page callback registered for this event and passes the value as a decimal
     * string. It does nothing if there is no callback.
     */
    protected void onLibLoaded(int value) {
        if (!applet_stop) {
            if (this.m_JSUtility != null) {
                String callback = this.m_JSUtility.GetJSCallback(MTJSUtil.MTPPEVENT_ON_LIB_LOADED);
                if (callback != null) {
                    this.m_JSUtility.callJSFunction(callback, 1, Integer.toString(value));
                }

            }
        }
    }

    protected void onError(int errorCode) {
    }

    protected void onDeviceConnectionStateChanged(int stateCode) {
        if (!applet_stop) {
            if (this.m_JSUtility != null) {
                MTImageSafeDebug.debugMsg("onDeviceConnectionStateChanged :" + stateCode);
                String callback = this.m_JSUtility.GetJSCallback(MTJSUtil.MTPPEVENT_ON_DEV_CONN_ST_CHANGE);
                if (callback != null) {
                    MTImageSafeDebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_DEV_CONN_ST_CHANGE): " + callback);
                    this.m_JSUtility.callJSFunction(callback, 1, Integer.toString(stateCode));
                }

            }
        }
    }
}
