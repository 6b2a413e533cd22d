/*
 * Public mutable pair of a one-byte status and a byte payload; data starts null.
 */
package com.syvivia.windows.ppscra;

public class MTDataPack
{
	public byte opStatus;
	public byte[] data;
}
