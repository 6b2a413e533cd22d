/*
 * Declares the Java contract for a native device library. Calls address a device by name to open,
 * close, connect, process and send commands, and return status codes as long or results as String.
 * Images come back as raw bytes or as Base64 text. Value accessors read or write one entry of a
 * document string chosen by section and key, with indexed variants. The nested DEBUG, SECTION and
 * KEY groups hold the flag numbers and the section and key strings whose names match those
 * parameters.
 */
package com.syvivia.windows.usb;

public interface IMTImageSafe {
    /**
     * Status codes are plain ints: OK is 0 and the rest are non-contiguous (1, 2, 4, 26), so
     * compare against these names rather than testing ranges.
     */
    int MICR_ST_OK = 0;
    int MICR_ST_UNKNOWN_ERROR = 1;
    int MICR_ST_BAD_PARAMETER = 2;
    int MICR_ST_PROCESS_CHECK_FAILED = 4;
    int MICR_ST_DEVICE_NOT_OPEN = 26;

    void SetParameters(String parameters);

    String GetSDKVersion();

    /**
     * Open, close, logging and connect calls return a long, while process, query and command calls
     * return a String, so callers check the two kinds of result differently.
     */
    long OpenDevice(String deviceName);

    long SetInterfaceParameter(String parameter);

    String ProcessCheck(String deviceName, String options);

    long CloseDevice(String deviceName);

    String[] GetDevice();

    byte[] GetImage(String deviceName, String imageId, long length);

    /**
     * Indexed read takes its index as a long, while SetIndexValue below takes an int, so callers
     * passing a long there must narrow it.
     */
    String GetIndexValue(String document, String section, String key, long index);

    String GetValue(String document, String section, String key);

    String SetIndexValue(String document, String section, String key, int index, String value);

    String SetValue(String document, String section, String key, String value);

    String GetImageAsBase64Format(String deviceName, String imageId, long length, boolean flag);

    long SetLogFileHandle(String fileName);

    void LogEnable(long enable);

    void SetLogLevel(long level);

    String QueryInfo(String deviceName, String query);

    String SendCommand(String deviceName, String command);

    long DeviceConnect(String deviceName, int connectionType, long timeout, String address, String options);

    /**
     * Flag values are distinct powers of two, so several can be OR-ed into one mask, e.g. INTERNAL
     * | XMLDATA = 1 | 4 = 5.
     */
    public interface DEBUG {
        int DBGLOG_DLL_INTERNAL = 1;
        int DBGLOG_DLL_EXTERNAL = 2;
        int DBGLOG_DLL_XMLDATA = 4;
        int DBGLOG_DLL_IMAGEDATA = 16;
    }

    /**
     * Key strings are case-sensitive and not all unique: KEY_ENDORSE and KEY_CAPABILITIES_ENDORSE
     * both hold "Endorse", so a reverse lookup from string to constant cannot tell them apart.
     */
    public interface KEY {
        String KEY_HOURS_ON = "HoursOn";
        String KEY_DOCS_READ = "DocsRead";
        String KEY_INK_USED = "InkUsed";
        String KEY_FRONT_INK_USED = "FrontInkUsed";
        String KEY_STATE = "State";
        String KEY_MANUAL_FEED = "ManualFeeder";
        String KEY_AUTO_FEED = "AutoFeeder";
        String KEY_ID_FEED = "IDFeeder";
        String KEY_RETURN_STATUS = "ReturnStatus";
        String KEY_RETURN_MSG = "ReturnMsg";
        String KEY_LAMP1 = "Lamp1";
        String KEY_LAMP2 = "Lamp2";
        String KEY_INK = "Ink";
        String KEY_FRONT_INK = "FrontInk";
        String KEY_PRINTER = "Printer";
        String KEY_FRONT_PRINTER = "FrontPrinter";
        String KEY_ACCESS_GUIDE = "AccessGuide";
        String KEY_CAPABILITIES_MICR = "MICR";
        String KEY_CAPABILITIES_STAMP = "Stamp";
        String KEY_CAPABILITIES_IMAGE = "Image";
        String KEY_CAPABILITIES_AUTOFEED = "AutoFeed";
        String KEY_CAPABILITIES_ENDORSE = "Endorse";
        String KEY_CAPABILITIES_IDSCAN = "IDScan";
        String KEY_CAPABILITIES_FIRMWARE = "Firmware";
        String KEY_CAPABILITIES_UNIT_SN = "UnitSerialNumber";
        String KEY_MICR_FONT = "MICRFont";
        String KEY_DOC_UNITS = "DocUnits";
        String KEY_DOC_WIDTH = "DocWidth";
        String KEY_DOC_HEIGHT = "DocHeight";
        String KEY_MICR_RAW = "MICRRaw";
        String KEY_MICR_OUT = "MICROut";
        String KEY_MICR_ACCT = "MICRAcct";
        String KEY_MICR_SERIAL_NUMBER = "MICRSerNum";
        String KEY_MICR_AMT = "MICRAmt";
        String KEY_MICR_EPC = "MICREPC";
        String KEY_MICR_TPC = "MICRTPC";
        String KEY_MICR_TRANSIT = "MICRTransit";
        String KEY_MICR_BANK_NUMBER = "MICRBankNum";
        String KEY_MICR_ONUS = "MICROnUs";
        String KEY_MICR_AUX = "MICRAux";
        String KEY_MICR_COUNTRY = "MICRCountry";
        String KEY_MICR_CHK_TYPE = "MICRChkType";
        String KEY_MICR_PARSE_STS0 = "MICRParseSts0";
        String KEY_MICR_PARSE_STS1 = "MICRParseSts1";
        String KEY_IMAGE_SIZE = "ImageSize";
        /**
         * The stored key string is "ImageURL" even though the constant name says ID; callers must
         * send the string exactly as it is.
         */
        String KEY_IMAGE_ID = "ImageURL";
        String KEY_IMAGE_SHA1_KEY = "ImageSHA1Key";
        String KEY_TRANSFER = "Transfer";
        String KEY_IMAGE_NUMBER = "Number";
        String KEY_IMAGE_COLOR = "ImageColor";
        String KEY_IMAGE_RESOLUTION = "Resolution";
        String KEY_IMAGE_COMPRESSION = "Compression";
        String KEY_IMAGE_FILE_TYPE = "FileType";
        String KEY_IMAGE_SIDE = "ImageSide";
        String KEY_IMAGE_TAG = "Tags";
        String KEY_IMAGE_FILE_PATH = "FilePath";
        String KEY_IMAGE_FILE_NAME = "FileName";
        String KEY_CALCULATE_SHA1 = "CalculateSHA1";
        String KEY_READ_MICR = "ReadMICR";
        String KEY_ENDORSE = "Endorse";
        String KEY_DOCFEED = "DocFeed";
        String KEY_MICR_FRMT_CODE = "MICRFmtCode";
        String KEY_SEQUENCE = "Sequence";
        String KEY_RESPOND_EARLY = "RespondEarly";
        String KEY_DBL_PICK_DET = "DblPickDet";
        String KEY_IMAGE_TYPE = "ImageType";
        String KEY_MICR_NOISE_SCAN = "MICRNoiseScan";
        String KEY_DOC_FEED_TIMEOUT = "DocFeedTimeout";
        String KEY_PRINT_DATA = "PrintData";
        String KEY_PRINT_FONT = "PrintFont";
        String KEY_PRINT_FRONT_DATA = "PrintFrontData";
        String KEY_PRINT_FRONT_FONT = "PrintFrontFont";
        String KEY_PRINT_STYLE = "PrintStyle";
        String KEY_PRINT_FRONT_STYLE = "PrintFrontStyle";
        /**
         * Unlike the other MICR keys, these two strings carry no MICR prefix, so the same strings
         * could appear under other sections.
         */
        String KEY_MICR_QUALITY = "Quality";
        String KEY_MICR_THRESHOLD = "Threshold";
        String KEY_DEVICE_LED1 = "DeviceLED1";
        String KEY_DEVICE_LED2 = "DeviceLED2";
        String KEY_DEVICE_LED3 = "DeviceLED3";
        String KEY_DEVICE_LED1_DURATION = "DeviceLED1Duration";
        String KEY_DEVICE_LED2_DURATION = "DeviceLED2Duration";
        String KEY_DEVICE_LED3_DURATION = "DeviceLED3Duration";
    }

    /**
     * Section strings pair with the KEY strings as the section argument of the value accessors,
     * matched by exact text.
     */
    public interface SECTION {
        String SECTION_DEVICE_STATUS = "DeviceStatus";
        String SECTION_COMMAND_STATUS = "CommandStatus";
        String SECTION_DEVICE_CAPABILITIES = "DeviceCapabilities";
        String SECTION_PROCESS_OPTIONS = "ProcessOptions";
        String SECTION_IMAGE_OPTIONS = "ImageOptions";
        String SECTION_PROCESS_ERROR = "ProcessError";
        String SECTION_ENDORSER = "Endorser";
        String SECTION_DOC_INFO = "DocInfo";
        String SECTION_IMAGE_INFO = "ImageInfo";
        String SECTION_APPICATION = "Application";
        String SECTION_DEVICE_USAGE = "DeviceUsage";
        String SECTION_MICR_OPTIONS = "MICROptions";
        String SECTION_LED_OPTIONS = "LEDOptions";
    }
}
