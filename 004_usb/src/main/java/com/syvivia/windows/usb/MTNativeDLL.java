package com.syvivia.windows.usb;

/**
 * Hook for supplying the DLL names directly; none by default.
 * 
 * 
 */
public class MTNativeDLL {

	/**
	 * Function for User to define the DLL name directly
	 * 
	 * @return StringBuffer
	 */
	public static StringBuffer getDLL() {
		return null;
	}
}
