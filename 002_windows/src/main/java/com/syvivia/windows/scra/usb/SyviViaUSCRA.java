/*
 * Declares static native entry points that the loaded native libraries must export. They cover
 * opening and closing a reader, reading card fields, sending commands and driving transactions. No
 * method has a Java body, so calling one before a library that exports it is loaded throws
 * UnsatisfiedLinkError. All are protected, so only subclasses and classes in this package can call
 * them.
 */
package com.syvivia.windows.scra.usb;

public class SyviViaUSCRA
{
    /**
     * JNI binds each method to a native symbol built from the package, class and method name, so
     * renaming or moving this class or a method breaks that binding.
     */
    protected native static long MTUSCRAJ_openDevice(String pDevice);

    protected native static long MTUSCRAJ_closeDevice();

    protected native static void MTUSCRAJ_clearCardData();

    protected native static long MTUSCRAJ_getDeviceConnectedState();

    protected native static long MTUSCRAJ_getCardDataState();

    protected native static String MTUSCRAJ_getCardData();

    protected native static String MTUSCRAJ_getProductID();

    /**
     * iPreferedRespPackets is a Java long, so the native side receives it as a 64-bit jlong.
     */
    protected native static String MTUSCRAJ_SendCommand(String pRequest, long iPreferedRespPackets);

    protected native static String MTUSCRAJ_getDeviceList();

    protected native static String MTUSCRAJ_getDeviceName();

    protected native static String MTUSCRAJ_getMagnePrintStatus();

    protected native static String MTUSCRAJ_getCapMagneSafe20Encryption();

    protected native static String MTUSCRAJ_getCapMagneStripeEncryption();

    protected native static String MTUSCRAJ_getCapTracks();

    protected native static String MTUSCRAJ_getCardExpDate();

    protected native static String MTUSCRAJ_getCardIIN();

    protected native static String MTUSCRAJ_getCardLast4();

    protected native static String MTUSCRAJ_getCardName();

    protected native static String MTUSCRAJ_getFirstName();

    protected native static String MTUSCRAJ_getMiddleName();

    protected native static String MTUSCRAJ_getLastName();

    protected native static long MTUSCRAJ_getCardPANLength();

    protected native static String MTUSCRAJ_getFirmware();

    protected native static String MTUSCRAJ_getTrackDecodeStatus();

    protected native static long MTUSCRAJ_getPID();

    protected native static long MTUSCRAJ_sendData(String pData, long iLen);

    /**
     * The only entry point that hands native code a Java object, here an MTSCRA with an event id.
     */
    protected native static int MTUSCRAJ_setEventHandler(MTSCRA pMTSCRA, int eventID);

    protected native static long MTUSCRAJ_getResultCode();

    protected native static long MTUSCRAJ_getDynaMAXMode();

    protected native static void MTUSCRAJ_setDynaMAXMode(int mode);

    protected native static String MTUSCRAJ_getEncryptionStatus();

    protected native static String MTUSCRAJ_getCardServiceCode();

    /**
     * The flag arguments cross as Java bytes, i.e. signed 8-bit values, while the amount and
     * headers cross as strings.
     */
    protected native static String MTUSCRAJ_startTransaction( byte interfaceType, 
    														   byte transactionType, 
    														   byte amountIncluded, 
    														   String amount, 
    														   byte showExtraOptions,
    														   String ACHeader, 
    														   String PINHeader,
    														   byte includeDUKPT);

	protected native static String MTUSCRAJ_cancelTransaction();

	protected native static String MTUSCRAJ_setUserSelectionResult(byte SelectionResultStatus, byte UserSelection);

	protected native static String MTUSCRAJ_setAcquirerResponse(String ADHeader);
	
    protected native static long MTUSCRAJ_SendExtendedCommand(String pRequest);

	protected native static String MTUSCRAJ_GetTLVPayload();	    
    
}
