package com.syvivia.windows.ppscra;

public class SyviViaPPUSCRAPINData extends MTPPSCRAWaitData {
	/*
	 * This class defines and contains the PIN data received from a device.
	 */
	
	public int mByteStatusCode;
	public String mStringKSN;
	public String mStringEPB;
	
	public void clearAll()
	{
		// mByteStatusCode is an int, so this is a plain -1, unlike the (byte)0xFF markers in card
		// data.
		this.mByteStatusCode       = -1;
		this.mStringKSN            = "";
		this.mStringEPB            = "";
	}
}
