/*
 * Holds one card read result as flat public fields: eighteen single-byte header values (data type,
 * operation and card status, card type, lengths and per-track statuses) plus nine strings for
 * clear and encrypted track text, MPSTS and KSN, on top of whatever MTPPSCRAWaitData provides.
 * clearAll puts every field back to a fixed sentinel, so an instance that is reused carries
 * nothing from an earlier read.
 */
package com.syvivia.windows.ppscra;

public class SyviViaPPUSCRACardData extends MTPPSCRAWaitData {
	/*
	 * This class defines and contains the card data received from a device.
	 */
	public byte mByteDataType;
	public byte mByteOperationStatus;
	public byte mByteCardStatus;
	public byte mByteCardType;
	/**
	 * Lengths are signed Java bytes, so a length above 127 reads back as negative unless it is
	 * masked with 0xFF before use as an int.
	 */
	public byte mByteTrack1Length;
	public byte mByteTrack2Length;
	public byte mByteTrack3Length;
	public byte mByteEncTrack1Length;
	public byte mByteEncTrack2Length;
	public byte mByteEncTrack3Length;
	public byte mByteEncMPLength;
	public byte mByteTrack1Status;
	public byte mByteTrack2Status;
	public byte mByteTrack3Status;
	public byte mByteEncTrack1Status;
	public byte mByteEncTrack2Status;
	public byte mByteEncTrack3Status;
	public byte mByteEncMPStatus;
	
	public String mStringMPSTS;
	public String mStringTrack1;
	public String mStringTrack2;
	public String mStringTrack3;
	public String mStringEncTrack1;
	public String mStringEncTrack2;
	public String mStringEncTrack3;
	public String mStringEncMP;
	public String mStringKSN;

	/*
	 * This method sets all properties of this class back to pre-set *invalid* values.
	 */
	public void clearAll()
	{
		// Casting 0xFF to byte gives -1, so after clearing every byte field compares equal to -1.
		this.mByteDataType              = (byte)0xFF;
		this.mByteOperationStatus       = (byte)0xFF;
		this.mByteCardStatus            = (byte)0xFF;
		this.mByteCardType              = (byte)0xFF;
		this.mByteTrack1Length          = (byte)0xFF;
		this.mByteTrack2Length          = (byte)0xFF;
		this.mByteTrack3Length          = (byte)0xFF;
		this.mByteEncTrack1Length       = (byte)0xFF;
		this.mByteEncTrack2Length       = (byte)0xFF;
		this.mByteEncTrack3Length       = (byte)0xFF;
		this.mByteEncMPLength           = (byte)0xFF;
		this.mByteTrack1Status          = (byte)0xFF;
		this.mByteTrack2Status          = (byte)0xFF;
		this.mByteTrack3Status          = (byte)0xFF;
		this.mByteEncTrack1Status       = (byte)0xFF;
		this.mByteEncTrack2Status       = (byte)0xFF;
		this.mByteEncTrack3Status       = (byte)0xFF;
		this.mByteEncMPStatus           = (byte)0xFF;
		// Strings are reset to empty rather than null, so String methods can be called on them
		// after clearAll without a null check; before the first clearAll they are still null.
		this.mStringMPSTS               = "";
		this.mStringTrack1              = "";
		this.mStringTrack2              = "";
		this.mStringTrack3              = "";
		this.mStringEncTrack1           = "";
		this.mStringEncTrack2           = "";
		this.mStringEncTrack3           = "";
		this.mStringEncMP               = "";
		this.mStringKSN                 = "";
	}
}
