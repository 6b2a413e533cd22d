/*
 * Keeps one byte payload set by setData and hands it out either copied into a caller's array or as
 * a fresh copy, with the ready signal inherited from MTPPSCRAWaitData.
 */
package com.syvivia.windows.ppscra;

import java.util.Arrays;

public class MTPPSCRADataPack extends MTPPSCRAWaitData{
	private byte[] data;
	public byte opStatus;
	
	public void setData(byte[] data)
	{
		// Stores the reference, not a copy, so later changes to the caller's array show through
		// here.
		this.data = data;
	}
	
	public int getData(byte[] upBuffer){
		if((data == null)){
			return 0;
		}
		int size = data.length;
		// A 5-byte payload needs upBuffer.length of at least 5, or -1 comes back and nothing is
		// copied; the payload itself is kept.
		if(upBuffer.length < size)
			return -1;
		System.arraycopy(data, 0, upBuffer, 0, size);
		
		return size;
	}
	
	public byte[] getData(boolean bClear)
	{
		byte [] outData = null;
		if(data != null) {
			outData = Arrays.copyOfRange(data, 0, data.length);
			if(bClear)
				data = null;
		}
		
		return outData;
	}
}
