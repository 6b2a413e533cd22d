/*
 * Provides getDLL, which always returns null.
 */
package com.syvivia.windows.scra.usb;

public class MTNativeDLL 
{
	static public StringBuffer getDLL()
	{
		return null;
	}
}
