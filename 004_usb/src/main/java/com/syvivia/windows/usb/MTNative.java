/*
 * Declares static native device and logging functions that are bound at run time to a library
 * loaded through System.load. Calling one before a matching library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.syvivia.windows.usb;

public class MTNative {
	protected static native long MTImageSafeJ_openDevice(String devid);

	protected static native long MTImageSafeJ_findDevice();

	protected static native String MTImageSafeJ_getDeviceList();

	protected static native long MTImageSafeJ_closeDevice(String devid);

	/**
	 * Most calls take a device id string; native code can write results into the array or
	 * MTDataPack argument it is given.
	 */
	protected static native long MTImageSafeJ_getImage(String devid, String format, byte[] data, long len);

	protected static native long MTImageSafeJ_getImages(String devid, String format, MTDataPack[] data);

	protected static native long MTImageSafeJ_getIndexValue(String devid, String key, String format, long dlen, MTDataPack data);

	protected static native long MTImageSafeJ_getValue(String devid, String key, String format, MTDataPack data);

	/**
	 * Logging controls are global and take no device id.
	 */
	protected static native void MTImageSafeJ_logEnable(long enable);

	protected static native long MTImageSafeJ_processCheck(String devid, String key, MTDataPack data);

	protected static native long MTImageSafeJ_queryInfo(String devid, String key, MTDataPack data);

	protected static native long MTImageSafeJ_sendCommand(String devid, String cmdString, MTDataPack dataPack);

	protected static native long MTImageSafeJ_getSetParam(String devid, String cmd, String field, long len, MTDataPack dataPack);

	protected static native String MTImageSafeJ_setIndexValue(String devid, String key, String format, long dlen, String val, int[] pos);

	protected static native long MTImageSafeJ_setLogFile(String filepath);

	protected static native void MTImageSafeJ_setLogLevel(long level);

	protected static native String MTImageSafeJ_setValue(String devid, String key, String format, String val, int[] opt);

	protected static native long MTImageSafeJ_deviceConnect(String devid, short ip, long port, String path, String key);

	protected static native String MTImageSafeJ_deviceIP(MTDataPack data);
	
	protected static native void MTImageSafeJ_setTimeout(long timeout);
	
	protected static native long MTImageSafeJ_getTimeout();

	protected static native void MTImageSafeJ_comInitialize(boolean init);
	
}
