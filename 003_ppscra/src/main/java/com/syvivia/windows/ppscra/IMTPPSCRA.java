/*
 * Declares the command and query surface of the device library: opening and closing a device,
 * session, amount and PAN setup, EMV tag, key and ICC requests, card, PIN, signature and
 * keyed-entry requests, and getters for the data those requests yield. Most commands return a long
 * status, while array parameters such as operationInfo let an implementation pass extra values
 * back. Structured results use types nested in SyviViaPPUSCRAEvent, the same type handed in
 * through setMTPPSCRALibrary. Every deprecated method whose name contains "With" sits beside an
 * undeprecated partner taking the same parameter types.
 */
package com.syvivia.windows.ppscra;

public interface IMTPPSCRA
{
	public String getSDKVersion();

	public String getNativeSDKVersion();

	public String getDeviceList();

	public long openDevice();

	public long openDevice(String devicePath);

	public long closeDevice();

    public boolean isDeviceOpened();

    public long deviceReset();

    public long getStatusCode();

    public long cancelOperation();

    public long requestBypassPINCommand();

	public long setPAN(String PAN);

	/**
	 * Java passes arrays by reference, so an int[] parameter like forVerification here, or
	 * operationInfo and status further on, is the one way besides the return value for an
	 * implementation to hand numbers back; the caller reads them after the call returns.
	 */
	public long setAmount(byte currencyCode, String amount, int[] forVerification);

	public long endSession(byte status);

    public byte[] requestChallengeAndSessionForInformation();

    @Deprecated
    public long requestConfirmSessionWithMode(byte mode, byte[] data, int dataLength, byte[] forInformation,
			int forInformationLength, int[] operationInfo);

    /**
     * The lengths are passed apart from their arrays, so they need not equal data.length or
     * forInformation.length; the deprecated form above takes the same types in the same order.
     */
    public long requestConfirmSession(byte mode, byte[] data, int dataLength, byte[] forInformation,
                int forInfoLength, int[] operationInfo);

    public long endL1Session(int[] operationInfo);

    @Deprecated
    public long requestPowerUpResetICCWithWaitTime(byte timeout, byte slot);

    public long requestPowerUpResetICC(byte timeout, byte slot);

    @Deprecated
    public long requestPowerDownICCWithWaitTime(byte slot);

    public long requestPowerDownICC(byte slot);

    public long requestICCAPDUForInformation(byte[] data, int dataLength);

    @Deprecated
    public long sendSpecialCommandWithCommand(String command);

    public long sendSpecialCommand(String command);

    @Deprecated
    public byte[] getSpecialCommandWithCommand(String command);

    public byte[] getSpecialCommand(String command);

    @Deprecated
    public long requestGetEMVTagsWithTagType(byte tagType, byte source, byte[] data, int dataLength);

    public long requestGetEMVTags(byte tagType, byte source, byte[] data, int dataLength);

    @Deprecated
    public long requestSetEMVTagsWithTagType(byte tagType, byte source, byte[] data, int dataLength);

    public long requestSetEMVTags(byte tagType, byte source, byte[] data, int dataLength);

    /**
     * The Ex forms add parseData to the requestGetEMVTags and requestSetEMVTags overloads that
     * take delayACK; all four of these also take a caller-supplied byte[] result.
     */
    public long requestGetEMVTagsEx(byte tagType, byte source, byte[] data, int dataLength, int delayACK, int parseData,
                byte[] result);

    public long requestSetEMVTagsEx(byte tagType, byte source, byte[] data, int dataLength, int delayACK, int parseData,
                byte[] result);

    public long requestGetEMVTags(byte tagType, byte source, byte[] data, int dataLength, int delayACK, byte[] result);

    public long requestSetEMVTags(byte tagType, byte source, byte[] data, int dataLength, int delayACK, byte[] result);

    @Deprecated
    public long setCAPublicKeyWithOperation(byte operation, byte[] key, int keyLength);

    public long setCAPublicKey(byte operation, byte[] key, int keyLength);

    public long setDisplayMessage(byte type, byte lang);

    public long sendBigBlockData(byte dataType, byte[] data, int[] operationInfo);

    public long sendBitmap(byte orientation, byte type, byte[] bitmap, int[] operationInfo);

    /**
     * IPADDevInfo is nested in SyviViaPPUSCRAEvent and is a different type from
     * ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo, so values of one can't be assigned to the
     * other.
     */
    public SyviViaPPUSCRAEvent.IPADDevInfo getIPADInfoData();
    @Deprecated
    public String requestDeviceInformationWithMode(byte mode, int[] operationInfo);

    public String requestDeviceInformation(byte type, int[] statusCode);

    public SyviViaPPUSCRAEvent.DEV_STATE_STAT requestDeviceStatusForInformation(int[] operationInfo);

    @Deprecated
    public long requestKernelInformationWithIdentification(byte identification, byte[] data);

    /**
     * Two overloads: this one takes a caller's byte[] and returns a long status, while the next
     * takes only the identification and returns a byte[]; the compiler picks one by whether a
     * buffer is passed.
     */
    public long requestKernelInformation(byte identification, byte[] data);

    public byte[] requestKernelInformation(byte identification);

    public byte[] getBINTableData();

    public long setBINTableData(byte[] data, byte status, int[] operationInfo);

    public String getKSN();

    @Deprecated
    public String getNextMSRKSN();

    /**
     * amount is a String here, as in setAmount, while waitTime, displayMessage and tone are single
     * bytes, so each can take at most 256 distinct values.
     */
    public long requestCard(byte waitTime, byte displayMessage, byte tone, String amount);

    @Deprecated
    public long requestManualCardDataWithWaitTime(byte maxLength, byte dispSequence, byte timeout, int[] forInformation);

    public long requestManualCardData(byte maxLength, byte dispSequence, byte timeout, int[] optionalTimeout);

    @Deprecated
    public long requestUserDataEntryWithWaitTime(byte dataMaxLength, byte mode, byte timeout, int[] forInformation);

    public long requestUserDataEntry(byte dataMaxLength, byte mode, byte timeout, int[] mask);

    public long requestResponse(byte index, byte positive, byte character, byte sequence);

    public long confirmAmount(byte index, byte what, int[] status);

    public long selectCreditDebit(byte mode, byte type);

    public long requestPIN(byte KSNMode, byte keyIndex, byte method, byte pinKeyIndex, byte dataMaxLength, byte timeout, String message);

    /**
     * The third parameter, named unused, is still part of the signature, so every caller must
     * supply it and every implementation must accept it.
     */
    public long requestSignature(byte sigMode, byte sigLength, byte unused);

    @Deprecated
    public long requestSmartCardWithCardType(byte hitThisLocation, byte forInformation, byte cardType, byte timeout, byte atr, byte[] isoSectionFormat, byte sectionLength, byte[] isoDataBufferLength, byte[] cardSlot);

    /**
     * Same nine parameter types in the same order as the deprecated requestSmartCardWithCardType
     * above; only the names of the array and length parameters differ.
     */
    public long requestSmartCard(byte hitThisLocation,
												   byte forInformation,
												   byte cardType,
												   byte timeout,
												   byte atr,
												   byte[] ISopSection,
												   byte isopSectionL,
												   byte[] hitbydbl,
												   byte[] data);

    @Deprecated
    public long sendAcquirerResponseWithResponse(byte[] data, int dataLength);

    public long sendAcquirerResponse(byte[] data, int dataLength);

    public SyviViaPPUSCRAEvent.CARD_DATA_INFO getCardDataInfo();

    public short[] requestDeviceConfigurationForInformation(int[] operationInfo);

    public String getProductID();

    public String getDeviceSerial();

    /**
     * Deprecated; getDeviceFirmwareVersion below has the same empty parameter list and String
     * result.
     */
    @Deprecated
    public String geDeviceFirmwareVersion();

    public String getDeviceFirmwareVersion();

    public boolean isDeviceConnected();

    public String getPINKSN();

    public long getDeviceConnectedState();

    public long getSessionState();

    /** PCI Section */
    public String getPAN();

    public String getEncodeType();

    public String getTrack1();

    public String getTrack2();

    public String getTrack3();

    public String getTrack1Masked();

    public String getTrack2Masked();

    public String getTrack3Masked();

    public String getMaskedTracks();

    public String getMagnePrint();

    public String getMagnePrintStatus();

    public String getTrack1DecodeStatus();

    public String getTrack2DecodeStatus();

    public String getTrack3DecodeStatus();

    public String getLastName();

    public String getFirstName();

    public String getMiddleName();

    public String getExpDate();

    /** PIN Section */
    public String getPINStatusCode();

    public SyviViaPPUSCRAEvent.PIN_DATA getPINData();

    public boolean isLibraryRunning();

    public String getDeviceModel();

    public void setParameters(String stringParameters);

    public String getParameters();

    public String getEPB();

    /**
     * clearBuffer takes no arguments, whereas each getter from getClearTextUserDataEntry through
     * getSignatureData takes its own purgeBuffer flag.
     */
    public void clearBuffer();
    @Deprecated
    public long requestClearTextUserDataEntryWithWaitTime(byte mode, byte timeout, byte type, int[] status);

    public long requestClearTextUserDataEntry(byte mode, byte timeout, byte type, int[] operationInfo);

    public SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA getClearTextUserDataEntry(boolean purgeBuffer);

    public byte[] getEMVTagsData(boolean purgeBuffer);

    public byte[] getCAPublicKeyData(boolean purgeBuffer);

    public byte[] getEMVCompleteData(boolean purgeBuffer);

    public byte[] getAPDUData(boolean purgeBuffer);

    public byte[] getPowerUpICC(boolean purgeBuffer);

    public byte[] getEMVTransactionComplete(boolean purgeBuffer);

    public SyviViaPPUSCRAEvent.USER_ENTRY_DATA getUserEntryData(boolean purgeBuffer);

    public SyviViaPPUSCRAEvent.SIG_DATA getSignatureData(boolean purgeBuffer);

    public long getFnKeyPressed();

    /**
     * The event object passed here is of the same class whose nested types (IPADDevInfo,
     * DEV_STATE_STAT, CARD_DATA_INFO, PIN_DATA, SIG_DATA and the user-entry types) this
     * interface's getters return.
     */
    public void setMTPPSCRALibrary(SyviViaPPUSCRAEvent mtPPUSCRAEvent);

    public boolean isDeviceSRED();

    public AMKInfo getAMKInfo();

    public String getKeyInfo(int keyIndex);    
    
    public long updateFirmware(byte[] data, int[] status);
    
    
    /**
     * These two return int, unlike the long returned by most request methods; the three buffer
     * lengths and lineSize are Java bytes, which are signed, so each holds at most 127 unless read
     * as unsigned (255).
     */
    public int requestTipOrCashback(byte tipOrCashback, byte timeout, byte numOfLines, byte[] prompts, byte[] lines, byte[] labels, byte lineSize, byte firstBufferLength, byte secondBufferLength, byte thirdBufferLength, byte[] data);
        
    public int getSelectedMenuItem(byte mode, byte dataSize, byte timeout, byte[] menuItems);
     
}
