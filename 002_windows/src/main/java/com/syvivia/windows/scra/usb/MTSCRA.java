package com.syvivia.windows.scra.usb;

/**
 * MT SCRA Java SDK - Windows Version
 * The MTSCRA Class, which is derived from the MTSCRALoader class, loads the DLL, sets up delegates and passes all comands to the DLL
 * for processing.
 */
public class MTSCRA extends MTSCRALoader implements IMTSCRA {

    private static final long serialVersionUID = -6392552125349063215L;

    // tagCARD_INFO offset constants
    private static final int CARDINFO_DEVICE_SERIAL_NUMBER = 0x01;
    /**
     * Each constant is a zero-based index into mAryCardData, the card record split on '|'. A
     * record shorter than an index gives "" or 0 from its getter rather than an exception.
     */
    private static final int CARDINFO_ENCODE_TYPE = 0x03;
    private static final int CARDINFO_TK1_DCD_STATUS = 0x04;
    private static final int CARDINFO_TK2_DCD_STATUS = 0x05;
    private static final int CARDINFO_TK3_DCD_STATUS = 0x06;
    private static final int CARDINFO_MAGNEPRINT_STATUS = 0x07;
    private static final int CARDINFO_TK1_LENGTH = 0x08;
    private static final int CARDINFO_TK2_LENGTH = 0x09;
    private static final int CARDINFO_TK3_LENGTH = 0x0A;
    private static final int CARDINFO_MASKED_TK1_LENGTH = 0x0B;
    private static final int CARDINFO_MASKED_TK2_LENGTH = 0x0C;
    private static final int CARDINFO_MASKED_TK3_LENGTH = 0x0D;
    private static final int CARDINFO_MAGNEPRINT_LENGTH = 0x0E;
    private static final int CARDINFO_MASKED_CARDDATA = 0x10;
    private static final int CARDINFO_ENCRYPTED_SESSIONID = 0x11;
    private static final int CARDINFO_DEVICE_KSN = 0x12;
    private static final int CARDINFO_FIRSTNAME = 0x13;
    private static final int CARDINFO_LASTNAME = 0x14;
    private static final int CARDINFO_PAN = 0x15;
    private static final int CARDINFO_MONTH = 0x16;
    private static final int CARDINFO_YEAR = 0x17;
    private static final int CARDINFO_TK1_DATA = 0x18;
    private static final int CARDINFO_TK2_DATA = 0x19;
    private static final int CARDINFO_TK3_DATA = 0x1A;
    private static final int CARDINFO_MASKED_TK1_DATA = 0x1B;
    private static final int CARDINFO_MASKED_TK2_DATA = 0x1C;
    private static final int CARDINFO_MASKED_TK3_DATA = 0x1D;

    /**
     * Index 30, so the record must hold at least 31 fields for MagnePrint data to be returned.
     */
    private static final int CARDINFO_MAGNEPRINT_DATA = 0x1E;


    String mStringCardData;
    String mStringMaskedTracks;

    String[] mAryCardData; // calls split("\\|") to parse the mStringCardData by "|" and convert it into an array
    String[] mAryMaskedTracks; // calls split("\\?") to parse mStringMaskedTracks by "?" and convert it into an array

    String mStringFirstName;
    String mStringMiddleName;
    String mStringLastName;
    private String mDeviceSerialNum = null;

    /**
     * Listener set by init(MTSCRAEvent). When it is null, callbacks go only to this class and its
     * superclass.
     */
    private MTSCRAEvent mEvMTUSCRA = null;

    private static final String SDK_VERSION = "1.0.0.13";

    /**
     * Constructor
     */
    public MTSCRA() {
        setParameters(null);
    }

    /*********************************************
     * Private/Helper/Parse functions
     ********************************************/

    /**
     * Set the parameters for the JNI library.
     * @param parameters String representing the parameters to be set
     */
    public void setParameters(String parameters) {

        // Stale card data from the previous configuration is dropped before the new parameters
        // take effect.
        clearBuffer();

        super.setParameters(parameters);

    }

    /**
     * Clear buffers
     */
    public void clearBuffer() {
        clearBuffer(true);
    }

    /**
     * Clear buffers
     */
    private void clearBuffer(boolean bClearJNI) {
        // Fields are reset to "" rather than null so getters and the trim() calls in
        // parseNameFromTrack1 never see null.
        mStringCardData = "";
        mStringMaskedTracks = "";
        mStringFirstName = "";
        mStringMiddleName = "";
        mStringLastName = "";

        mAryCardData = null;
        mAryMaskedTracks = null;

        try {

            // The native clear is attempted only once the library is loaded, so the constructor
            // can run before any load. Exceptions and link errors are swallowed so the Java-side
            // reset always completes.
            if (bClearJNI && isLibraryLoaded()) {

                SyviViaUSCRA.MTUSCRAJ_clearCardData();

            }

        } catch (Exception ex) {
        } catch (UnsatisfiedLinkError e) {
        }

    }

    /*****************************************************************************************************
     * MTSCRA Common commands
     ****************************************************************************************************/
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    private void SetEventHandler(MTSCRA mtSCRAEvent, int eventID) {
        SyviViaUSCRA.MTUSCRAJ_setEventHandler(mtSCRAEvent, eventID);
    }

    /**
     * Open connection to device.
     * @param strFriendlyName String representing device friendly name
     * @return: return value of the native call, 5 if an exception occurred, 9 if the native library could not be linked
     */
    public long openDevice(String strFriendlyName) {
        long lngReturnedValue = 0;
        try {

            // The event handler is registered before the native open, and reset to 0 when the open
            // fails or on close.
            SetEventHandler(this, 0xFFFF);
            mDeviceSerialNum = null;

            lngReturnedValue = SyviViaUSCRA.MTUSCRAJ_openDevice(strFriendlyName);

            // A nonzero result means the open failed, so the registration made above is dropped
            // again.
            if (lngReturnedValue != 0) {
                SetEventHandler(this, 0);
            }

        } catch (Exception e) {
            lngReturnedValue = 5;
        } catch (UnsatisfiedLinkError ex) {
            lngReturnedValue = 9;
        }
        return lngReturnedValue;
    }

    /**
     * Disconnect for the device.
     * @return return value of the native close call
     */
    public long closeDevice() {
        MTSCRADebug.debugMsg("closeDevice");

        int loopCount = 0;

        clearBuffer();

        // The native close is not guarded, so an UnsatisfiedLinkError here propagates to the
        // caller.
        long lngReturnedValue = SyviViaUSCRA.MTUSCRAJ_closeDevice();

        try {

            // Polls about every millisecond, up to 3001 times, until the device reports
            // disconnected. An interrupt ends the wait early, and the handler is still reset
            // afterwards.
            do {
                if (!isDeviceConnected())
                    break;
                Thread.sleep(1);
                loopCount++;
            }
            while (loopCount <= 3000);

        } catch (InterruptedException ex) {
            MTSCRADebug.debugMsg("closeDevice InterruptedException!");
        }

        // Clear events
        SetEventHandler(this, 0);
        return lngReturnedValue;
    }

    /**
     * Returns true if device is opened, false otherwise.
     */
    public boolean isDeviceConnected() {
        long lngState = getDeviceConnectedState();

        MTSCRADebug.debugMsg("IsDeviceConnected:" + lngState);
        // Only state 1 counts as connected.
        return lngState == 1;
    }

    /**
     * Gets the list of available devices.
     */
    public String getDeviceList() {
        String strDevList = "";

        try {
            // Returns "" if the library cannot be linked; other failures propagate.
            strDevList = SyviViaUSCRA.MTUSCRAJ_getDeviceList();

        } catch (UnsatisfiedLinkError ex) {
            MTSCRADebug.debugMsg("getDeviceList:" + ex.getLocalizedMessage());
        }

        return strDevList;
    }
    /***************************************************************
     * MTSCRA Card Data Commands
     **************************************************************/

    /**
     * Returns the data from the buffer.
     * @return A String representing the full card data
     */
    public String getCardData() {
        return mStringCardData;
    }

    /**
     * Clear card data.
     */
    public void clearCardData() {
        // Only the card buffers are reset; the names and the native buffer are left as they are.
        mStringCardData = "";
        mStringMaskedTracks = "";

        mAryCardData = null;
        mAryMaskedTracks = null;
    }

    /**
     * Get the data encryption status
     */
    public String getEncryptionStatus() {
        return SyviViaUSCRA.MTUSCRAJ_getEncryptionStatus();
    }

    /**
     * Returns Track1 card data.
     * @return A String representing the Track1 card data
     */
    public String getTrack1() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_TK1_DATA) // Track 1 data is at index 24
            strValue = mAryCardData[CARDINFO_TK1_DATA];

        return strValue;
    }

    /**
     * Returns Track2 card data.
     * @return A String representing the Track2 card data
     */
    public String getTrack2() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_TK2_DATA) // Track 2 data is at index 25
            strValue = mAryCardData[CARDINFO_TK2_DATA];

        return strValue;
    }

    /**
     * Returns Track3 card data.
     * @return A String representing the Track3 card data
     */
    public String getTrack3() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_TK3_DATA) // Track 3 data is at index 26
            strValue = mAryCardData[CARDINFO_TK3_DATA];

        return strValue;
    }

    /**
     * Returns Masked Track1 card data.
     * @return A String representing the Masked Track1 card data
     */
    public String getTrack1Masked() {
        String strValue = "";

        // The gate is on mAryMaskedTracks, set only when field 16 was non-empty, but the value
        // itself is read from mAryCardData.
        if (mAryMaskedTracks == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_MASKED_TK1_DATA)

            strValue = mAryCardData[CARDINFO_MASKED_TK1_DATA]; // index 27

        return strValue;
    }

    /**
     * Returns Masked Track2 card data.
     * @return A String representing the Masked Track2 card data
     */
    public String getTrack2Masked() {
        String strValue = "";

        if (mAryMaskedTracks == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_MASKED_TK2_DATA)

            strValue = mAryCardData[CARDINFO_MASKED_TK2_DATA]; // index 28

        return strValue;
    }

    /**
     * Returns Masked Track3 card data.
     * @return A String representing the Masked Track3 card data
     */
    public String getTrack3Masked() {
        String strValue = "";

        if (mAryMaskedTracks == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_MASKED_TK3_DATA)
            strValue = mAryCardData[CARDINFO_MASKED_TK3_DATA]; // index 29

        return strValue;
    }

    /**
     * Gets the MaskedCardData.
     * @return A String representing the Track Data Masked.
     */
    public String getMaskedTracks() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_MASKED_CARDDATA)
            strValue = mAryCardData[CARDINFO_MASKED_CARDDATA]; // index 16

        return strValue;
    }

    /**
     * Returns MagneprintData.
     * @return A String representing Magneprint data.
     */
    public String getMagnePrint() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_MAGNEPRINT_DATA)
            strValue = mAryCardData[CARDINFO_MAGNEPRINT_DATA];

        return strValue;
    }

    /**
     * Gets the number of bytes contained in the magneprint data or 0 on error.
     * @return the number of bytes in the magneprint data
     */
    public long getMagnePrintLength() {
        long lngReturnVal = 0;

        try {
            if (mAryCardData == null)
                return lngReturnVal;

            if (mAryCardData.length > CARDINFO_MAGNEPRINT_LENGTH) {
                // The field is decimal text; an empty or non-numeric field makes parseLong throw,
                // and 0 is returned.
                lngReturnVal = Long.parseLong(mAryCardData[CARDINFO_MAGNEPRINT_LENGTH]);
            }

        } catch (Exception ex) {
        }
        return lngReturnVal;
    }

    /**
     * Gets the MagnePrint status code.
     */
    public String getMagnePrintStatus() {
        return SyviViaUSCRA.MTUSCRAJ_getMagnePrintStatus();
    }

    /**
     * Gets KSN from previous swipe.
     */
    public String getKSN() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_DEVICE_KSN)
            strValue = mAryCardData[CARDINFO_DEVICE_KSN]; // index 18

        return strValue;
    }

    /**
     * Converts a String representing a hexadecimal value into an array of bytes.
     * @param str String representing the hexadecimal number
     */
    protected static byte[] convertHexStrToByteArray(String str) {
        int i, arrayLength;

        arrayLength = str.length();

        // An odd-length string throws when the last pair is read; an empty string gives an empty
        // array.
        byte[] ary = new byte[arrayLength / 2];

        i = 0;

        while (i < arrayLength) {
            // Two hex characters make one byte, for example "4F" gives (4 << 4) + 15 = 79. A
            // non-hex character yields digit -1 and so a wrong byte with no error.
            ary[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
            i += 2;
        }

        return ary;
    }

    /**
     * Gets device serial.
     */
    public String getDeviceSerial() {
        if (mDeviceSerialNum == null) {
            // The serial is read once per openDevice and cached. The bytes become text in the
            // platform default charset.
            byte[] response = convertHexStrToByteArray(sendCommand("0003"));
            mDeviceSerialNum = new String(response);
        }
        return mDeviceSerialNum;
    }

    /**
     *  Gets session ID from previous swipe.
     */
    public String getSessionID() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_ENCRYPTED_SESSIONID)
            strValue = mAryCardData[CARDINFO_ENCRYPTED_SESSIONID]; // index 17

        return strValue;

    }

    /**
     * Get device Product ID.
     */
    public String getProductID() {

        return SyviViaUSCRA.MTUSCRAJ_getProductID();
    }

    /**
     *  Gets the card encode type.
     */
    public String getEncodeType() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_ENCODE_TYPE)
            strValue = mAryCardData[CARDINFO_ENCODE_TYPE]; // index 3

        return strValue;
    }

    /**
     * Gets Track1 length.
     * @return length as type long.
     */
    public long getTrack1Length() {
        long lngReturnVal = 0;

        try {
            if (mAryCardData == null)
                return lngReturnVal;

            if (mAryCardData.length > CARDINFO_TK1_LENGTH) {
                lngReturnVal = Long.parseLong(mAryCardData[CARDINFO_TK1_LENGTH]);
            }

        } catch (Exception ex) {
        }

        return lngReturnVal;
    }

    /**
     * Gets Track2 length.
     * @return length as type long.
     */
    public long getTrack2Length() {
        long lngReturnVal = 0;

        try {
            if (mAryCardData == null)
                return lngReturnVal;

            if (mAryCardData.length > CARDINFO_TK2_LENGTH) {
                lngReturnVal = Long.parseLong(mAryCardData[CARDINFO_TK2_LENGTH]);

            }
        } catch (Exception ex) {
        }

        return lngReturnVal;
    }

    /**
     * Gets Track3 length.
     * @return length as type long.
     */
    public long getTrack3Length() {
        long lngReturnVal = 0;

        try {
            if (mAryCardData == null)
                return lngReturnVal;

            if (mAryCardData.length > CARDINFO_TK3_LENGTH) {
                lngReturnVal = Long.parseLong(mAryCardData[CARDINFO_TK3_LENGTH]);
            }
        } catch (Exception ex) {
        }
        return lngReturnVal;
    }

    /**
     * Gets Masked Track1 length.
     * @return length as type long.
     */
    public long getTrack1MaskedLength() {
        long lngReturnVal = 0;

        try {
            if (mAryCardData == null)
                return lngReturnVal;

            if (mAryCardData.length > CARDINFO_MASKED_TK1_LENGTH) {
                lngReturnVal = Long.parseLong(mAryCardData[CARDINFO_MASKED_TK1_LENGTH]);
            }

        } catch (Exception ex) {
        }

        return lngReturnVal;
    }

    /**
     * Gets Masked Track2 length.
     * @return length as type long.
     */
    public long getTrack2MaskedLength() {
        long lngReturnVal = 0;

        try {
            if (mAryCardData == null)
                return lngReturnVal;

            if (mAryCardData.length > CARDINFO_MASKED_TK2_LENGTH) {
                lngReturnVal = Long.parseLong(mAryCardData[CARDINFO_MASKED_TK2_LENGTH]);
            }

        } catch (Exception ex) {
        }

        return lngReturnVal;
    }

    /**
     * Gets Masked Track3 length.
     * @return length as type long.
     */
    public long getTrack3MaskedLength() {
        long lngReturnVal = 0;

        try {
            if (mAryCardData == null)
                return lngReturnVal;

            if (mAryCardData.length > CARDINFO_MASKED_TK3_LENGTH) {
                lngReturnVal = Long.parseLong(mAryCardData[CARDINFO_MASKED_TK3_LENGTH]);
            }

        } catch (Exception ex) {
        }

        return lngReturnVal;
    }

    /**
     * Parses Track1 data in ISO format and extracts the first name and last name from the data.
     */
    private void parseNameFromISO() {
        String strTrack1 = "";
        String strNameInfo = "";
        String[] strAryNameSplit;

        try {
            strTrack1 = getTrack1Masked();

            if (strTrack1.length() > 0) {
                int nFirstControlCode = strTrack1.indexOf("^"); //NAME
                int nSecondControlCode = strTrack1.indexOf("^", nFirstControlCode + 1); //END OF NAME

                if (nFirstControlCode != -1 && nSecondControlCode != -1) {
                    // The name sits between the first two '^'. For "^DOE/JOHN Q^", the last name
                    // is "DOE" and the first is "JOHN Q".
                    strNameInfo = strTrack1.substring(nFirstControlCode + 1, nSecondControlCode); //string LASTNAME/FIRSTNAME MIDDLEINITIAL/TITLE

                    strAryNameSplit = strNameInfo.split("/"); // ie: strAryNameSplit[0] = LASTNAME, strAryNameSplit[1] = FIRST MIDDLE INITIAL.....
                    if (strAryNameSplit != null) {
                        // With three or more parts, all after the first are rejoined with '/':
                        // "DOE/JOHN/MR" gives the first name "JOHN/MR". One part sets nothing, so
                        // the AAMVA parser is tried next.
                        if (strAryNameSplit.length > 2) {
                            mStringLastName = strAryNameSplit[0];
                            for (int i = 1; i < strAryNameSplit.length; i++) {
                                if (mStringFirstName.length() == 0)
                                    mStringFirstName += strAryNameSplit[i];
                                else
                                    mStringFirstName += "/" + strAryNameSplit[i];
                            }
                        } else if (strAryNameSplit.length > 1) {
                            mStringLastName = strAryNameSplit[0];
                            mStringFirstName = strAryNameSplit[1];
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Parses Track1 data in AAMVA format and extracts the first name, middle name and last name from the data.
     */
    private void parseNameFromAAMVA() {
        String strTrack1 = "";
        String strNameInfo = "";
        String[] strAryNameSplit;
        String strTemp = "";
        int nControlCode = 0;
        int nNameLength = 0;

        try {
            strTrack1 = getTrack1Masked();
            if (strTrack1.length() > 0) {
                if (strTrack1.startsWith("%"))
                {
                    // The scan starts at the first '^' or at index 15, whichever comes first, and
                    // copies characters after it until the next '^' or 35 characters.
                    int nFirstControlCode = 15;
                    nControlCode = strTrack1.indexOf("^");

                    if (nControlCode < nFirstControlCode)
                        nFirstControlCode = nControlCode;

                    for (int z = nFirstControlCode; z < strTrack1.length(); z++) {
                        // the name is at most 35 characters long
                        if (nNameLength > 34)
                            break;

                        strTemp = strTrack1.substring(z + 1, z + 2);

                        if (strTemp.equalsIgnoreCase("^"))
                            break;

                        strNameInfo += strTemp;
                        nNameLength += 1;
                        strTemp = "";
                    }
                }
            }

            // '$' is escaped because split takes a regex. "DOE$JOHN$Q$R" gives last "DOE", first
            // "JOHN", middle "Q R".
            strAryNameSplit = strNameInfo.split("\\$"); // ie: strAryNameSplit[0] = LASTNAME, strAryNameSplit[1] = FIRSTNAME, rest = MIDDLE NAME
            if (strAryNameSplit != null) {
                if (strAryNameSplit.length > 2) {
                    mStringLastName = strAryNameSplit[0];
                    mStringFirstName = strAryNameSplit[1];
                    String strMiddleName = "";
                    for (int i = 2; i < strAryNameSplit.length; i++) {
                        strMiddleName += strAryNameSplit[i];
                        if (i < strAryNameSplit.length - 1)
                            strMiddleName += " ";
                    }

                    mStringMiddleName = strMiddleName;
                } else if (strAryNameSplit.length > 1) {
                    mStringLastName = strAryNameSplit[0];
                    mStringFirstName = strAryNameSplit[1];
                } else if (strAryNameSplit.length > 0) {
                    mStringLastName = strAryNameSplit[0];
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Parses Track1 for name data and extracts the first name, middle name and last name if in ISO or AAMVA format and sets the appropriate properties depending on the format.
     */
    private void parseNameFromTrack1() {
        try {
            // ISO parsing is tried first; AAMVA parsing runs only when ISO left both names blank.
            if (mStringFirstName.trim().length() == 0 && mStringLastName.trim().length() == 0)
                parseNameFromISO();

            if (mStringFirstName.trim().length() == 0 && mStringLastName.trim().length() == 0)
                parseNameFromAAMVA();

        } catch (Exception ex) {
        }
    }

    /**
     * Gets String representing the middle name from the native library.
     */
    public String getMiddleName() {
        return SyviViaUSCRA.MTUSCRAJ_getMiddleName();
    }

    /**
     * Gets String representing the first name from the native library.
     */
    public String getFirstName() {
        return SyviViaUSCRA.MTUSCRAJ_getFirstName();
    }

    /**
     * Gets String representing the last name from the native library.
     */
    public String getLastName() {
        return SyviViaUSCRA.MTUSCRAJ_getLastName();
    }

    /**
     * Gets a String representing the Card Expiration Date in a YYMM format.
     */
    public String getExpDate() {
        return getCardExpDate();
    }

    /**
     * Gets a String representing the Card Expiration Month as MM.
     */
    public String getExpDateMonth() {
        String strMonth = "";
        String strValue = "";

        try {
            strValue = getCardExpDate();
            // For the YYMM value "2512" this gives "12". A value shorter than 4 characters, or
            // null, gives "".
            strMonth = strValue.substring(2, 4);
        } catch (Exception ex) {
        }

        return strMonth;
    }

    /**
     * Gets a String representing the Card Expiration Year as YY.
     */
    public String getExpDateYear() {
        String strYear = "";
        String strValue = "";

        try {
            strValue = getCardExpDate();
            // For "2512" this gives "25"; a value shorter than 2 characters, or null, gives "".
            strYear = strValue.substring(0, 2);
        } catch (Exception ex) {
        }

        return strYear;
    }

    /**
     * Gets a String representing the Primary Account Number (PAN).
     */
    public String getPAN() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_PAN)
            strValue = mAryCardData[CARDINFO_PAN]; // index 21

        return strValue;
    }

    /**
     * Gets the Track1 Decode Status reponse. Returns "" if empty.
     * @return decode status as String
     */
    public String getTrack1DecodeStatus() {
        String strValue = "";

        if (mAryCardData != null && mAryCardData.length > CARDINFO_TK1_DCD_STATUS)
        {
            MTSCRADebug.debugMsg("1 CARDINFO_TK1_DCD_STATUS:" + mAryCardData[CARDINFO_TK1_DCD_STATUS]);
            if (mAryCardData[CARDINFO_TK1_DCD_STATUS] != null) {
                strValue = mAryCardData[CARDINFO_TK1_DCD_STATUS];
                MTSCRADebug.debugMsg("2 CARDINFO_TK1_DCD_STATUS:" + strValue);
            }
        }
        MTSCRADebug.debugMsg("getTrack1DecodeStatus Result:" + strValue + "," + mAryCardData);
        return strValue;
    }

    /**
     * Returns the decode status reponse from Track2. Returns "" if empty.
     */
    public String getTrack2DecodeStatus() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_TK2_DCD_STATUS)

            if (mAryCardData[CARDINFO_TK2_DCD_STATUS] != null)
                strValue = mAryCardData[CARDINFO_TK2_DCD_STATUS];

        return strValue;
    }

    /**
     * Returns the decode status reponse from Track3. Returns "" if empty.
     */
    public String getTrack3DecodeStatus() {
        String strValue = "";

        if (mAryCardData == null)
            return strValue;

        if (mAryCardData.length > CARDINFO_TK3_DCD_STATUS)

            if (mAryCardData[CARDINFO_TK3_DCD_STATUS] != null)
                strValue = mAryCardData[CARDINFO_TK3_DCD_STATUS];

        return strValue;
    }

    /****************************************
     * MTSCRA Device Commands
     ****************************************/

    /**
     * Sends the given command to the device as a synchronous blocking call and returns the response of the native call.
     * @param strCommand - String representing the command to be sent to the device
     * @return A string representing the data returned from the command.
     */
    public String sendCommand(String strCommand) {
        String strReturn = "";
        String[] sResp = new String[1];

        sResp[0] = "NO DATA";

        // The length passed is the number of hex characters, e.g. 4 for "0003", not the number of
        // bytes.
        String strResp = SyviViaUSCRA.MTUSCRAJ_SendCommand(strCommand, strCommand.length());
        MTSCRADebug.debugMsg("MTUSCRAJ_SendCommand " + strCommand + "," + strResp);

        sResp[0] = strResp;

        StringBuffer sBuffer = new StringBuffer();

        // A null native response is appended as the text "null", so callers never receive null.
        for (int i = 0; i < sResp.length; i++)
            sBuffer.append(sResp[i]);

        strReturn = sBuffer.toString();
        MTSCRADebug.debugMsg("sendCommand " + strCommand + "," + strReturn);

        return strReturn;
    }

    // Drops the length byte (characters 2-3) before sending the command.
    public String sendCommandWithLength(String strCommand) {
        if (strCommand.length() > 4) {
            // For example "460100" is sent as "4600". Commands of 4 characters or fewer go out
            // unchanged.
            strCommand = strCommand.substring(0, 2) + strCommand.substring(4, strCommand.length());
        }
        return sendCommand(strCommand);
    }

    public long sendData(String strData) {
        return SyviViaUSCRA.MTUSCRAJ_sendData(strData, 0);
    }

    /**
     * Gets the Result Code based on what actions were last performed.
     */
    public long getResultCode() {
        return SyviViaUSCRA.MTUSCRAJ_getResultCode();
    }

    /**
     * Swipe count is not supported.
     * @return always -1
     */

    public long getSwipeCount() {
        return -1;
    }

    /*****************************************************************************************************
     * Load Native Library
     ****************************************************************************************************/
    @Override
    public void init() {
        super.init();
    }

    /**
     * Starts the loader, passes the install parameters on and loads the native library.
     */
    public void start() {
        MTSCRADebug.debugMsg("+Start");
        super.start();

        String strAutoUpdate = "dll_auto_update=" + getParameter("dll_auto_update");
        String strCodeBaseParam = getParameter("code_base_url");
        String strUserDefineParam = getParameter("user_define_path");

        // An empty or missing code_base_url falls back to getCodeBase(). The result looks like
        // "dll_auto_update=X|code_base_url=Y" with an optional "|user_define_path=Z".
        String strHTTPUrl = "code_base_url=" + ((strCodeBaseParam != null && !strCodeBaseParam.equals("")) ? strCodeBaseParam : getCodeBase());

        // Appended whenever the parameter is present, even if empty.
        String strUserDefine = (strUserDefineParam == null) ? "" : "|user_define_path=" + strUserDefineParam;

        String parameters = strAutoUpdate + "|" + strHTTPUrl + strUserDefine;
        // The install parameters are set before SetupLoadJNILib so the load uses them.
        mMTInstallJNI.setParameters(parameters);

        // A missing dll_auto_update parameter makes Boolean.valueOf return false.
        SetupLoadJNILib(Boolean.valueOf(getParameter("dll_auto_update")));

        super.onLibLoaded(((isLibraryLoaded() == true) ? 1 : 0));

        MTSCRADebug.debugMsg("-Start");
    }

    public void init(MTSCRAEvent ev) {
        // The listener is stored before loading so the onLibLoaded result below reaches it; a null
        // listener is allowed and then receives nothing.
        mEvMTUSCRA = ev;

        // This path always loads with auto-update enabled.
        SetupLoadJNILib(true);

        if (mEvMTUSCRA != null)
            mEvMTUSCRA.onLibLoaded(((isLibraryLoaded() == true) ? 1 : 0));

    }

    @Override
    protected boolean onDataReceived(String Data) {

        if (mEvMTUSCRA != null)
            mEvMTUSCRA.onDataReceived(Data);

        return super.onDataReceived(Data);
    }

    @Override
    protected void onError(int id) {
        if (mEvMTUSCRA != null)
            mEvMTUSCRA.onError(id);

        super.onError(id);
    }

    protected void onDataReady(String Data) {
        // The response goes either to the listener or to this object's own onDeviceResponse, never
        // both.
        if (mEvMTUSCRA != null)
            mEvMTUSCRA.onDeviceResponse(Data);
        else
            onDeviceResponse(Data);
    }

    /**
     * The card data is stored before listeners are told, so getters called from inside
     * onDataReceived already see this swipe.
     */
    protected void onCardDataReady(String Data) {
        String strData = padFieldSeparators(Data);

        setCardData(strData);
        onDataReceived(strData);
    }

    @Override
    protected void onDeviceConnectionStateChanged(int state) {

        if (mEvMTUSCRA != null)
            mEvMTUSCRA.onDeviceConnectionStateChanged(state);

        super.onDeviceConnectionStateChanged(state);
    }

    @Override
    protected void onNotification(int id, String msg) {

        MTSCRADebug.debugMsg("MTSCRA onNotification : " + id + " : " + msg);

        // Ids 0x300 to 0x304 map to listener callbacks; other ids reach only the superclass, which
        // is always called.
        if (mEvMTUSCRA != null) {
            if (id == 0x300)
                mEvMTUSCRA.onTransactionStatus(msg);

            if (id == 0x301)
                mEvMTUSCRA.onDisplayMessageRequest(msg);

            if (id == 0x302)
                mEvMTUSCRA.onUserSelectionRequest(msg);

            if (id == 0x303)
                mEvMTUSCRA.onARQCReceived(msg);

            if (id == 0x304)
                mEvMTUSCRA.onTransactionResult(msg);

        }

        super.onNotification(id, msg);
    }

    @Override
    protected void onDeviceExtendedResponse(String msg) {
        MTSCRADebug.debugMsg("MTSCRA onDeviceExtendedResponse : " + msg);

        if (mEvMTUSCRA != null)
            mEvMTUSCRA.onDeviceExtendedResponse(msg);

        super.onDeviceExtendedResponse(msg);
    }

    private String padFieldSeparators(String Tracks) {
        String strOriginal = null;
        String strReturn = "";
        String strTemp = "";

        char cOriginal = '\0';
        char cLast = '\0';

        // 124 is '|' in ASCII, the field separator in the card record.
        int nAsciiCode = 124;

        strOriginal = Tracks;
        cLast = '\0';
        cOriginal = '\0';
        strTemp = "";

        // An empty input returns ""; a null input throws before this check.
        if (strOriginal.length() > 0) {
            for (int i = 0; i < strOriginal.length(); i++) {
                cOriginal = strOriginal.charAt(i);

                // cLast remembers whether the previous character was '|'. Every character,
                // including each separator in a run, is appended, so empty fields keep their
                // positions after the split.
                if (cOriginal == nAsciiCode) {
                    if (cLast == '\0') {
                        cLast = cOriginal;
                    } else if (cLast == cOriginal) {
                        strTemp = "";
                        strReturn = strReturn + strTemp;
                        strTemp = "";
                    }
                } else
                    cLast = '\0';

                strReturn = strReturn + cOriginal;
            }
        }

        return strReturn;
    }

    /***************************************************************************************************************
     * Device Connection
     ***************************************************************************************************************/
    // Returns 0 if the native call fails.
    private long getDeviceConnectedState() {
        // A failed native call reads as state 0, which isDeviceConnected treats as not connected.
        long lngRetVal = 0;

        try {
            // Only Exception is caught, so an UnsatisfiedLinkError still propagates to the caller.
            lngRetVal = SyviViaUSCRA.MTUSCRAJ_getDeviceConnectedState();
        } catch (Exception ex) {
        }

        return lngRetVal;
    }

    private void setCardData(String strCardData) {
        // A null record is ignored and the previous data stays. An empty record clears everything
        // and leaves both arrays null.
        if (strCardData != null) {
            // Only the Java-side buffers are reset; the native buffer is left alone because it
            // holds the swipe being delivered. Names are reset to "", which parseNameFromTrack1
            // relies on.
            clearBuffer(false);

            if (strCardData.length() > 0) {
                mStringCardData = strCardData; // set card data

                // String.split drops trailing empty strings, so a record whose last fields are
                // empty yields a shorter array; this is why every getter checks the length against
                // its index before reading.
                mAryCardData = mStringCardData.split("\\|"); // splits tracks data up and places into mAryCardData array
                MTSCRADebug.debugMsg("setCardData:Length:" + mAryCardData.length);
                // The masked-tracks field is split on '?' only when it is present and non-empty;
                // otherwise mAryMaskedTracks stays null and the masked-track getters return "".
                if (mAryCardData.length > CARDINFO_MASKED_CARDDATA) // only if the array holds the masked tracks field
                {
                    mStringMaskedTracks = mAryCardData[CARDINFO_MASKED_CARDDATA]; // mask tracks are set to be in index 16
                    if (mStringMaskedTracks.length() > 0) // if it has data
                        mAryMaskedTracks = mStringMaskedTracks.split("\\?"); // split the track by question mark
                }

                // Runs after the buffers were cleared, so the name fields are empty and the ISO
                // parser's appending starts from "".
                parseNameFromTrack1();
            }
        }
    }

    public String getDeviceName() {
        return SyviViaUSCRA.MTUSCRAJ_getDeviceName();
    }

    public String getCapMagneSafe20Encryption() {
        return SyviViaUSCRA.MTUSCRAJ_getCapMagneSafe20Encryption();
    }

    public String getCapMagneStripeEncryption() {
        return SyviViaUSCRA.MTUSCRAJ_getCapMagneStripeEncryption();
    }

    public String getCardExpDate() {
        return SyviViaUSCRA.MTUSCRAJ_getCardExpDate();
    }

    public String getCapTracks() {
        return SyviViaUSCRA.MTUSCRAJ_getCapTracks();
    }

    public String getCardIIN() {
        return SyviViaUSCRA.MTUSCRAJ_getCardIIN();
    }

    public String getCardLast4() {
        return SyviViaUSCRA.MTUSCRAJ_getCardLast4();
    }

    public String getCardName() {
        return SyviViaUSCRA.MTUSCRAJ_getCardName();
    }

    @Deprecated
    public long getCardPANLength() {
        return SyviViaUSCRA.MTUSCRAJ_getCardPANLength();
    }

    public long getPANLength() {
        return SyviViaUSCRA.MTUSCRAJ_getCardPANLength();
    }

    public String getFirmware() {
        return SyviViaUSCRA.MTUSCRAJ_getFirmware();
    }

    public String getTrackDecodeStatus() {
        return SyviViaUSCRA.MTUSCRAJ_getTrackDecodeStatus();
    }

    public long getBatteryLevel() {
        String response = sendCommand("4601000005");
        byte[] result = convertHexStrToByteArray(response);
        // The response must decode to exactly 4 bytes with byte 2 equal to 0; any other response
        // reports 100. Byte 3 is signed, so values above 127 come back negative.
        if (result.length == 4 && result[2] == 0)
            return result[3];
        return 100;
    }

    public String getCardServiceCode() {
        return SyviViaUSCRA.MTUSCRAJ_getCardServiceCode();
    }

    public String getDevicePartNumber() {
        String firmware = this.getFirmware();
        // The part number is the first 16 characters of the firmware string; a shorter string
        // gives "".
        if (firmware.length() >= 16) {

            return firmware.substring(0, 16);
        } else {
            return "";
        }
    }

    public long getDynaMAXMode() {
        return SyviViaUSCRA.MTUSCRAJ_getDynaMAXMode();
    }

    public void setDynaMAXMode(int mode) {
        SyviViaUSCRA.MTUSCRAJ_setDynaMAXMode(mode);
    }

    /**
     * Lowercase hex digits indexed by nibble value 0..15.
     */
    final static String[] HEX_CHAR_TABLE = {
            "0", "1", "2", "3",
            "4", "5", "6", "7",
            "8", "9", "a", "b",
            "c", "d", "e", "f"
    };

    protected String ByteArrayToHexString(byte[] raw) {
        String hex = "";
        for (int i = 0; i < raw.length; i++) {
            // Bytes are signed in Java, so negatives are shifted into 0..255: (byte)0xFF is -1 +
            // 256 = 255, written as "ff". Output is lowercase, two characters per byte.
            int v = raw[i];
            if (v < 0)
                v += 256;
            hex += HEX_CHAR_TABLE[v / 16];
            hex += HEX_CHAR_TABLE[v % 16];
        }

        return hex;
    }

    public byte[] startTransaction(byte timeLimit, byte cardType, byte option, byte[] amount, byte transactionType, byte[] cashBack,
                                   byte[] currencyCode, byte mode) {

        MTSCRADebug.debugMsg("startTransaction time : " + timeLimit + " - cardType : " + cardType + " - option : " + option
                + " - transactionType : " + transactionType + " - mode :" + mode);

        // The byte arrays go to the native call as lowercase hex text; a null array throws before
        // the call.
        String strAmount = ByteArrayToHexString(amount);
        MTSCRADebug.debugMsg("startTransaction amount : " + strAmount);

        String strCashBackAmount = ByteArrayToHexString(cashBack);
        MTSCRADebug.debugMsg("startTransaction cashback : " + strCashBackAmount);

        String strCurrencyCode = ByteArrayToHexString(currencyCode);
        MTSCRADebug.debugMsg("startTransaction currency code : " + strCurrencyCode);

        // The hex reply is decoded to bytes, so an odd-length reply throws here.
        byte[] response = convertHexStrToByteArray(
                SyviViaUSCRA.MTUSCRAJ_startTransaction(timeLimit, cardType, option, strAmount, transactionType, strCashBackAmount, strCurrencyCode, mode));

        MTSCRADebug.debugMsg("startTransaction result :Length:" + response.length);
        return response;
    }

    public byte[] cancelTransaction() {
        return convertHexStrToByteArray(SyviViaUSCRA.MTUSCRAJ_cancelTransaction());
    }

    public byte[] setUserSelectionResult(byte status, byte selection) {
        MTSCRADebug.debugMsg("setUserSelectionResult  :" + status + "," + selection);
        return convertHexStrToByteArray(SyviViaUSCRA.MTUSCRAJ_setUserSelectionResult(status, selection));
    }

    public byte[] setAcquirerResponse(byte[] acquirerResp) {
        return convertHexStrToByteArray(SyviViaUSCRA.MTUSCRAJ_setAcquirerResponse(ByteArrayToHexString(acquirerResp)));
    }

    public boolean isDeviceEMV() {
        String pid = this.getProductID();
        MTSCRADebug.debugMsg("getProductID  :" + pid);
        // Only an exact "0019" counts; a null product ID throws.
        return pid.equals("0019");
    }

    public long sendExtendedCommand(String strCommand) {
        MTSCRADebug.debugMsg("sendExtendedCommand  : " + strCommand);
        return SyviViaUSCRA.MTUSCRAJ_SendExtendedCommand(strCommand);
    }

    public String getTLVPayload() {
        return SyviViaUSCRA.MTUSCRAJ_GetTLVPayload();
    }
}
