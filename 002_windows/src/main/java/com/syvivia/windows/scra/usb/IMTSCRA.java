package com.syvivia.windows.scra.usb;

public abstract interface IMTSCRA
{

	public static final int SUCCESS = 0;
	
	public static final int TIMEOUT = 1;
	
	/**
	 * return if device is not open
	 */
	public static final int DEVICE_NOT_OPEN = 5;
	
	/**
	 * return if device return error parsing response
	 */
	public static final int MTIPADLIB_INVALID_PARAM = 6;
	
	public static final int UNKNOWN = 9;
	
	public static final int INVALID_BUFFER_SIZE = 13;

	/**
	 * 
	 * unsupported function
	 */
	public static final int UN_SUPPORT = 14;

	public static final byte IPAD_OP_ERR = -1;

	public abstract void setParameters(String parameters);

	public abstract void clearBuffer();

	public abstract String getSDKVersion();

	public abstract long openDevice(String peripheralName);

	public abstract long closeDevice();

	public abstract boolean isDeviceConnected();

	public abstract String getDeviceList();

	public abstract String getCardData();

	public abstract void clearCardData();

	public abstract String getEncryptionStatus();

	public abstract String getTrack1();

	public abstract String getTrack2();

	public abstract String getTrack3();

	public abstract String getTrack1Masked();

	public abstract String getTrack2Masked();

	public abstract String getTrack3Masked();

	public abstract String getMaskedTracks();

	public abstract String getMagnePrint();

	public abstract long getMagnePrintLength();

	public abstract String getMagnePrintStatus();
	
	public abstract String getKSN();

	public abstract String getDeviceSerial();

	/**
	 * return session id of device
	 * @return String Hex sessionID
	 */
	public abstract String getSessionID();	

	public abstract String getProductID();

	public abstract String getEncodeType();

	public abstract long getTrack1Length();

	public abstract long getTrack2Length();

	public abstract long getTrack3Length();
	
	public abstract long getTrack1MaskedLength();

	public abstract long getTrack2MaskedLength();

	public abstract long getTrack3MaskedLength();
	
	public String getMiddleName();

	public abstract String getFirstName();

	public abstract String getLastName();

	/**
	 * Card Exp date MMyy
	 * @return String MMYY
	 */
	public abstract  String getExpDate();
	/**
	 *  Card Exp date MM
	 * @return String MM
	 */
	public abstract  String getExpDateMonth();
	/**
	 *  Card Exp date YY
	 * @return String YY
	 */
	public abstract  String getExpDateYear();
	
	public abstract  String getPAN();
	
	public abstract String getTrack1DecodeStatus();

	public abstract String getTrack2DecodeStatus();

	public abstract String getTrack3DecodeStatus();
	
	public abstract String getDeviceName();
	
	public abstract String getCapMagneSafe20Encryption();
	
	public abstract String getCapMagneStripeEncryption();
	
	public abstract String getCardExpDate();

	public abstract String getCapTracks();
	
	public abstract String getCardIIN();
	
	public abstract String getCardLast4();

	public abstract String getCardName();
	
	@Deprecated
	public abstract long getCardPANLength();

	/**
	 * getPANLength
	 */
	public abstract long getPANLength();
	
	public abstract String getFirmware();
	
	public abstract String getTrackDecodeStatus();
	
	public abstract String sendCommand(String strCommand);

	public abstract String sendCommandWithLength(String strCommand);

	public abstract long sendData( String Data);

	public abstract long getBatteryLevel();
	
	/**
	 * Get Result code from previously invoked command
	 * Possible number are
	 * 
	 * SUCCESS = 0
	 * TIMEOUT = 1
	 * @return Result code from previously invoked command
	 */
	public abstract long getResultCode();
	
	public abstract String getCardServiceCode();
	
	/**
	 * Get Part Number of devices.
	 * 
	 * @return Part number of device
	 */
	public abstract String getDevicePartNumber();

	public abstract long getDynaMAXMode();
	
	public abstract void setDynaMAXMode(int mode);
	
	public abstract long getSwipeCount();
	public abstract void init();
	public abstract void init(MTSCRAEvent ev);

	
	public abstract boolean isDeviceEMV();
	
	/**
	 * 
	 * @param aCmd
	 *            command to validate and send to the SDK if serial format.
	 * @return error number
	 */
	public abstract long sendExtendedCommand(String aCmd);
	
	
	public abstract String getTLVPayload();
	
	public abstract byte[] startTransaction (byte TXN_Type,byte TXN_Options,byte numDisplayMsg,byte[] TXN_Amount,
			byte ISOCurrencyCode, byte[] timeout, byte[] custom_ID_HexByte,
			byte numAIDS);
	
	public abstract byte[] cancelTransaction();
	
	public abstract byte[] setUserSelectionResult(byte status, byte selection);
	
	public abstract byte[] setAcquirerResponse(byte[] acquirerResponse);
}
