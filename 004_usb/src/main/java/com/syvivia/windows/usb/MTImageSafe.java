/*
 * Wraps the native check-scanner calls for two hosts: a Java caller that passes a listener to
 * init, and an applet page whose start() takes its settings from applet parameters before loading
 * the native library. Most methods pass their arguments straight to MTNative. Text results come
 * back through an MTDataPack, and failures are turned into null, "" or an empty array rather than
 * exceptions. A document is an INI-style string produced by ProcessCheck or QueryInfo. GetValue
 * and GetIndexValue read it, and SetValue and SetIndexValue return an edited copy that callers
 * must keep in place of the old one.
 */
package com.syvivia.windows.usb;

import java.util.Base64;

/**
 * The MTImageSafe Class, which is derived from the MTImageSafeLoader class, loads the DLL and passes all
 * commands to the DLL for processing.
 */
public class MTImageSafe extends MTImageSafeLoader implements IMTImageSafe {
    private static final long serialVersionUID = 2748163515826027451L;
    private static final String SDK_VERSION = "1.0.0.0";
    /**
     * Only the init path uses this listener. start() reports through the loader's own onLibLoaded
     * instead.
     */
    private MTImageSafeEvent mEvent = null;

    public void init(MTImageSafeEvent ev) {
        // The listener is stored before loading, and the load result is reported to it only when
        // it is not null.
        this.mEvent = ev;
        this.SetupLoadJNILib(true);
        if (this.mEvent != null) {
            this.mEvent.onLibLoaded(this.isLibraryLoaded() ? 1 : 0);
        }
    }

    public void start() {
        MTImageSafeDebug.debugMsg("+Start");
        super.start();
        String strAutoUpdate = "dll_auto_update=" + this.getParameter("dll_auto_update");
        String strCodeBaseParam = this.getParameter("code_base_url");
        String strUserDefineParam = this.getParameter("user_define_path");
        // An absent or empty code_base_url parameter falls back to the applet's code base.
        String strHTTPUrl = "code_base_url=" + (strCodeBaseParam != null && !strCodeBaseParam.equals("") ? strCodeBaseParam : this.getCodeBase());
        // When user_define_path is absent, the whole "|user_define_path=" part is left out of the
        // string.
        String strUserDefine = strUserDefineParam == null ? "" : "|user_define_path=" + strUserDefineParam;
        this.mMTInstallJNI.setParameters(strAutoUpdate + "|" + strHTTPUrl + strUserDefine);
        // Boolean.valueOf gives true only for "true" in any case, so an absent parameter or any
        // other value loads without updating.
        this.SetupLoadJNILib(Boolean.valueOf(this.getParameter("dll_auto_update")));
        super.onLibLoaded(this.isLibraryLoaded() ? 1 : 0);
        MTImageSafeDebug.debugMsg("-Start");
    }

    public void SetParameters(String parameters) {
        this.setParameters(parameters);
    }

    public String GetSDKVersion() {
        return SDK_VERSION;
    }

    public long OpenDevice(String deviceName) {
        return MTNative.MTImageSafeJ_openDevice(deviceName);
    }

    public long SetInterfaceParameter(String parameter) {
        // The empty device name and "Set" select the set form of the native get/set call. The data
        // pack it fills is discarded, so only the status is returned.
        return MTNative.MTImageSafeJ_getSetParam("", "Set", parameter, parameter.length(), new MTDataPack());
    }

    public String ProcessCheck(String deviceName, String options) {
        MTDataPack dataPack = new MTDataPack();
        // The native status is ignored. The result is the returned document, whose command status
        // section tells the caller whether the check was read.
        MTNative.MTImageSafeJ_processCheck(deviceName, options, dataPack);
        return dataPack.STRING;
    }

    public long CloseDevice(String deviceName) {
        return MTNative.MTImageSafeJ_closeDevice(deviceName);
    }

    public String[] GetDevice() {
        String strDevList = MTNative.MTImageSafeJ_getDeviceList();
        // A null or empty list gives an empty array instead of one empty name.
        if (strDevList == null || strDevList.length() == 0) {
            return new String[0];
        }
        // Device names are separated by '|'.
        return strDevList.split("\\|");
    }

    public byte[] GetImage(String deviceName, String imageId, long length) {
        // The length is cast to int, so it must fit in int range. The buffer is exactly that size,
        // so the caller passes the size the document gives for the image.
        byte[] data = new byte[(int) length];
        if (MTNative.MTImageSafeJ_getImage(deviceName, imageId, data, length) != MICR_ST_OK) {
            // Any status other than MICR_ST_OK gives null instead of a partly filled buffer.
            return null;
        }
        return data;
    }

    public String GetIndexValue(String document, String section, String key, long index) {
        MTDataPack dataPack = new MTDataPack();
        if (MTNative.MTImageSafeJ_getIndexValue(document, section, key, index, dataPack) != MICR_ST_OK) {
            // Failure and an empty value both come back as "", so a missing key cannot be told
            // apart from an empty one.
            return "";
        }
        return dataPack.STRING;
    }

    public String GetValue(String document, String section, String key) {
        MTDataPack dataPack = new MTDataPack();
        if (MTNative.MTImageSafeJ_getValue(document, section, key, dataPack) != MICR_ST_OK) {
            return "";
        }
        return dataPack.STRING;
    }

    public String SetIndexValue(String document, String section, String key, int index, String value) {
        // The status written to the int[1] is discarded. The result is the document with the value
        // set at that index.
        return MTNative.MTImageSafeJ_setIndexValue(document, section, key, index, value, new int[1]);
    }

    public String SetValue(String document, String section, String key, String value) {
        return MTNative.MTImageSafeJ_setValue(document, section, key, value, new int[1]);
    }

    public String GetImageAsBase64Format(String deviceName, String imageId, long length, boolean flag) {
        byte[] image = this.GetImage(deviceName, imageId, length);
        if (image == null) {
            // A failed image read gives "" rather than null.
            return "";
        }
        // flag: MIME style, in lines of 76 characters
        return flag ? Base64.getMimeEncoder().encodeToString(image) : Base64.getEncoder().encodeToString(image);
    }

    public long SetLogFileHandle(String fileName) {
        return MTNative.MTImageSafeJ_setLogFile(fileName);
    }

    public void LogEnable(long enable) {
        MTNative.MTImageSafeJ_logEnable(enable);
    }

    public void SetLogLevel(long level) {
        MTNative.MTImageSafeJ_setLogLevel(level);
    }

    public String QueryInfo(String deviceName, String query) {
        MTDataPack dataPack = new MTDataPack();
        MTNative.MTImageSafeJ_queryInfo(deviceName, query, dataPack);
        return dataPack.STRING;
    }

    public String SendCommand(String deviceName, String command) {
        MTDataPack dataPack = new MTDataPack();
        MTNative.MTImageSafeJ_sendCommand(deviceName, command, dataPack);
        return dataPack.STRING;
    }

    public long DeviceConnect(String deviceName, int connectionType, long timeout, String address, String options) {
        // The connection type is narrowed to short for the native call.
        return MTNative.MTImageSafeJ_deviceConnect(deviceName, (short) connectionType, timeout, address, options);
    }
}
