/*
 * Declares the callbacks a listener must implement to receive device results, along with plain
 * data holders for PIN results, signature samples, card-read details, device identity, device
 * state and user entry. Some holders are passed as callback parameters: device state to
 * onDeviceStateUpdated, and the two user-entry forms to onUserDataEntry and
 * onClearTextUserDataEntry. Others, such as the PIN, signature, card and device-info holders, are
 * taken by no callback here; PIN and card results arrive as strings instead. All holders are
 * mutable public-field objects with no constructors.
 */
package com.syvivia.windows.ppscra;

/**
 * Classes nested in an interface are implicitly public and static, so they are created as new
 * SyviViaPPUSCRAEvent.PIN_DATA() without an outer instance. Implementers must supply every callback
 * below.
 */
public interface SyviViaPPUSCRAEvent {
    
    public class PIN_DATA
    {
        public int opStatus;
        public String KSN;
        public String EPB;
    }
    
    /**
     * SIG_DATA and USER_ENTRY_DATA extend MTPPSCRAWaitData, like the card and PIN data classes;
     * the other holders here do not.
     */
    public class SIG_DATA extends MTPPSCRAWaitData
    {
          public int Sig_Length;
          /**
           * The samples are shorts while Data is raw bytes, and Sig_Length is a separate count
           * that nothing here ties to the length of either array.
           */
          public short[]  SigData;
          public byte[]  Data;
    }
    
    /**
     * Carries the same byte and string fields as SyviViaPPUSCRACardData under shorter names, and
     * adds TLVStringList, CBCMAC and reserved; no code here copies between the two.
     */
    public class CARD_DATA_INFO 
    {
        // tagTLV_CARD_DATA
        public byte DataType;
        public byte OperationStatus;
        public byte CardStatus;
        public byte CardType;
        public byte Track1Length;
        public byte Track2Length;
        public byte Track3Length;
        public byte EncTrack1Length;
        public byte EncTrack2Length;
        public byte EncTrack3Length;
        public byte EncMPLength;
        public byte Track1Status;
        public byte Track2Status;
        public byte Track3Status;
        public byte EncTrack1Status;
        public byte EncTrack2Status;
        public byte EncTrack3Status;
        public byte EncMPStatus;
        public String MPSTS;
        public String Track1;
        public String Track2;
        public String Track3;
        public String EncTrack1;
        public String EncTrack2;
        public String EncTrack3;
        public String EncMP;
        public String KSN;
        public String TLVStringList;
        public String CBCMAC;
        public long reserved;
    }
    
    public class IPADDevInfo
    {
        public int VID;
        public int PID;
        public String DevicePath;
        public String Model;
        public String Serial;
        public String FWVersion;
        public int Version;
    }
    
    public class DEV_STATE_STAT
    {
        /**
         * These raw fields have package access, so only code in com.syvivia.windows.ppscra can
         * read them; callers outside the package see only the public short fields below.
         */
        byte nDeviceState;
        byte nSessionState;
        byte nDeviceStatus;
        byte nDevCertStatus;
        byte nHWStatus;
        byte nICCMasterSessKeyStatus;
        long nReturnCode; 
        byte nOpStatus; 

        /**
         * A short holds any unsigned byte value from 0 to 255 as non-negative, which the byte
         * fields above cannot.
         */
        public short DevState;
        public short SessState;
        public short DevStatus;
        public short DevCertStatus;
        public short HWStatus;
        public short ICCMasterSessKeyStatus;
    }
    
    public class CLEAR_TEXT_USER_ENTRY_DATA 
    {
        // tagTLV_USER_ENTRY_DATA
        
        public int opStatus;
        public int userDataMode;
        public int dataLen;
        public byte[]  data;	
        
        /**
         * Package-private, so only classes in this package can reset an entry; it zeroes the
         * counters and drops the array reference without overwriting the array's contents.
         */
        void clear()
        {
            this.opStatus=0;
            this.userDataMode=0;
            this.dataLen=0;
            this.data=null;
        }
    }
    
    public class USER_ENTRY_DATA extends MTPPSCRAWaitData
    {
        // tagTLV_USER_ENTRY_DATA
        
        public int opStatus;
        public String EDB;
        public String MSRKsn;
        
        /**
         * Resets the strings to empty, whereas CLEAR_TEXT_USER_ENTRY_DATA.clear sets its array to
         * null.
         */
        public void clearUserEntry()
        {
            this.EDB= "";
            this.MSRKsn= "";
            this.opStatus=0;
        }
    }
    
    void onProgressUpdate(int complete, int total, double progress);
    
	void onLibLoaded(int status);
	
	void onCardHolderStateChanged(int state);
	
	void onDataReady(byte[] data);
	
	void onClearTextUserDataEntry(CLEAR_TEXT_USER_ENTRY_DATA Data);
	
	void onError(int error);
	
	void onDisplayRequestComplete(int opStatus);
	
	void onPINRequestComplete(String PINData);
	
	void onCardRequestComplete(String CardData);
	
	void onDataReceived(String Data);
	
	void onDeviceConnectionStateChanged(int state);
	
	void onDeviceStateUpdated(DEV_STATE_STAT DevStatus);
	
	void onUserDataEntry(USER_ENTRY_DATA Data);
	
	void onKeyInput(short keyVal, byte keyType);
	
	void onSignatureArrived(short sigLength, byte[] sigData);
	
	void onEMVDataComplete(short state, byte[] data);

	void onPowerUpICC(short PowerStatus, byte[] Data);
	
	void onAPDUArrived(short state, byte[] ATR);

	void onGetCAPublicKey(short state, byte[] data);

	void onEMVTagsComplete(short state, byte[] tagList );
	
    void onEMVTransactionComplete(short Error, byte[] TLVString);
    
	void onPayPassKernelMessage(byte[] message);
	
	/**
	 * The timeout flag and the amounts arrive as byte arrays, while the subtype, bypass flag and
	 * result are ints.
	 */
	void onDeviceMessageTipOrCashback(int msgSubType, int quickChipBypass, byte[] timeoutExpired, byte[] amount, byte[] tagAmountOverride, byte[] tagNegativeAmountOverride, int result);
	
	void onDeviceMessageSelectedMenuItem(int requestID, int timeOutExpired, int acceptBypassOrBack, int menuItemID);
	
	void onDeviceMessageSessionStarted(int msgSubType, byte[] message);
}
