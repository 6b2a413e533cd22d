package com.syvivia.windows.ppscra;

public class MTPPSCRAData{
	public String[] mAryCardData;
	public String[] mAryMaskedTracks;
	public String mStringKSN;
	public String mStringCardData;
	public String mStringMaskedTracks;
	public String mStringFirstName;
	public String mStringMiddleName;
	public String mStringLastName;
	public long mLongStatusCode;
	public MTPPSCRADataPack mEMATagData = new MTPPSCRADataPack();
	public MTPPSCRADataPack mCAPublicKeyData = new MTPPSCRADataPack();
	public MTPPSCRADataPack mEMVCompleteData = new MTPPSCRADataPack();
	public MTPPSCRADataPack mAPDUData = new MTPPSCRADataPack();
	public MTPPSCRADataPack mPowerUPICCData = new MTPPSCRADataPack();
	public MTPPSCRADataPack mEMVTransactionCompleteData = new MTPPSCRADataPack();
	public MTPPSCRADataPack mFnKeyPressedData= new MTPPSCRADataPack();
	public MTPPSCRADataPack mDelayACK = new MTPPSCRADataPack();
	public String mFieldSep = ",";
	public SyviViaPPUSCRACardData mMTUSCRACardData = new SyviViaPPUSCRACardData();
	public SyviViaPPUSCRAPINData mMTUSCRAPINData = new SyviViaPPUSCRAPINData(); 
	public SyviViaPPUSCRAEvent.USER_ENTRY_DATA mUserEntryData = new SyviViaPPUSCRAEvent.USER_ENTRY_DATA();
	public SyviViaPPUSCRAEvent.SIG_DATA m_SIG_DATA = new SyviViaPPUSCRAEvent.SIG_DATA();
	public SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA mCLEAR_TEXT_USER_ENTRY_DATA = new SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA(); 
	
	
	public void clearBuffer(){
		mStringCardData = "";
		mStringMaskedTracks = "";
		mStringFirstName = "";
		mStringMiddleName = "";
		mStringLastName = "";
		mStringKSN = "";
		mLongStatusCode = -1;
		
		mMTUSCRAPINData.clearAll();
		mMTUSCRACardData.clearAll();
		
		mAryCardData = null;
		mAryMaskedTracks = null;
		mUserEntryData.clearUserEntry();
	}
	public void setKSN(String ksn) {
		mMTUSCRAPINData.mStringKSN = ksn;
		this.mStringKSN = ksn;
	}
	public void setEPB(String epb) {
		mMTUSCRAPINData.mStringEPB = epb;
	}
	public void setOpStatus(int statusCode) {
		mMTUSCRAPINData.mByteStatusCode= statusCode;
		mLongStatusCode = mMTUSCRAPINData.mByteStatusCode;
	}
	public void decodeCardData(int[] arySize, byte[] aryData){
		int byteOffset=0;
		int sizeIndex=0;

		// Status bytes: sizeIndex walks arySize, one size per field, and byteOffset
		// walks aryData, advancing only past a byte that is present.

		// Decode Data Type Byte
		mMTUSCRACardData.mByteDataType= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Operation Status Byte
		mMTUSCRACardData.mByteOperationStatus= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Card Status Byte
		mMTUSCRACardData.mByteCardStatus= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Card Type Byte
		mMTUSCRACardData.mByteCardType= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Encrypted MP Status Byte
		mMTUSCRACardData.mByteEncMPStatus= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Track 1 Status Byte
		mMTUSCRACardData.mByteTrack1Status= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Track 2 Status Byte
		mMTUSCRACardData.mByteTrack2Status= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Track 3 Status Byte
		mMTUSCRACardData.mByteTrack3Status= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Encrypted Track 1 Status Byte
		mMTUSCRACardData.mByteEncTrack1Status= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Encrypted Track 2 Status Byte
		mMTUSCRACardData.mByteEncTrack2Status= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// Decode Encrypted Track 3 Status Byte
		mMTUSCRACardData.mByteEncTrack3Status= (sizeIndex < arySize.length && arySize[sizeIndex++] == 1) ?aryData[byteOffset++] :(byte)0;
		
		// String data starts right after the status bytes
		
		// Decode MPSTS String
		mMTUSCRACardData.mStringMPSTS= new String(aryData, byteOffset,arySize[sizeIndex]);
		byteOffset += arySize[sizeIndex++];
		
		// Decode Encrypted MP String
		mMTUSCRACardData.mStringEncMP= new String(aryData, byteOffset,arySize[sizeIndex]);
		byteOffset += arySize[sizeIndex++];
		
		// Decode KSN String
		mMTUSCRACardData.mStringKSN= new String(aryData, byteOffset,arySize[sizeIndex]);
		byteOffset += arySize[sizeIndex++];
		
		// Decode Track 1 String
		mMTUSCRACardData.mStringTrack1= new String(aryData, byteOffset,arySize[sizeIndex]);
		byteOffset += arySize[sizeIndex++];
		
		// Decode Track 2 String
		mMTUSCRACardData.mStringTrack2= new String(aryData, byteOffset,arySize[sizeIndex]);
		byteOffset += arySize[sizeIndex++];
		
		// Decode Track 3 String
		mMTUSCRACardData.mStringTrack3= new String(aryData, byteOffset,arySize[sizeIndex]);
		byteOffset += arySize[sizeIndex++];
		
		// Decode Encrypted Track 1 String
		mMTUSCRACardData.mStringEncTrack1= new String(aryData, byteOffset,arySize[sizeIndex]);
		byteOffset += arySize[sizeIndex++];
		
		// Decode Encrypted Track 2 String
		mMTUSCRACardData.mStringEncTrack2= new String(aryData, byteOffset,arySize[sizeIndex]);
		byteOffset += arySize[sizeIndex++];
		
		// Decode Encrypted Track 3 String
		mMTUSCRACardData.mStringEncTrack3= new String(aryData, byteOffset,arySize[sizeIndex]);
		byteOffset += arySize[sizeIndex++];
		
		// Copy status and KSN to the top-level fields
		mLongStatusCode = mMTUSCRACardData.mByteOperationStatus;
		mStringKSN = mMTUSCRACardData.mStringKSN;
		
		// Set the length of the Track data
		mMTUSCRACardData.mByteTrack1Length=(byte)mMTUSCRACardData.mStringTrack1.length();
		mMTUSCRACardData.mByteTrack2Length=(byte)mMTUSCRACardData.mStringTrack2.length();
		mMTUSCRACardData.mByteTrack3Length=(byte)mMTUSCRACardData.mStringTrack3.length();
		
		// Encrypted data lengths in bytes (two hex characters per byte)
		mMTUSCRACardData.mByteEncTrack1Length=(byte)(mMTUSCRACardData.mStringEncTrack1.length()/2);
		mMTUSCRACardData.mByteEncTrack2Length=(byte)(mMTUSCRACardData.mStringEncTrack2.length()/2);
		mMTUSCRACardData.mByteEncTrack3Length=(byte)(mMTUSCRACardData.mStringEncTrack3.length()/2);
		mMTUSCRACardData.mByteEncMPLength=(byte)(mMTUSCRACardData.mStringEncMP.length()/2);	
	}
	public void ResetData(){
		mStringCardData = "";
		mStringMaskedTracks = "";
		mStringFirstName = "";
		mStringMiddleName = "";
		mStringLastName = "";
		mStringKSN = "";
		mLongStatusCode = -1;
		
		mMTUSCRAPINData.clearAll();
		mMTUSCRACardData.clearAll();
		
		mAryCardData = null;
		mAryMaskedTracks = null;
	}
	
}
