/*
 * Declares the Java side of the native device library as JNI methods and routes library setup
 * through a per-instance MTPPSCRALoader. No native here can run until SetupLoadJNILib has loaded
 * the library; a call before that throws UnsatisfiedLinkError. Most calls come in pairs whose Ex
 * form takes a long handle first. Results come back through return values, arrays and passed
 * objects, since Java cannot return a primitive through a parameter, and ERROR_CODE names several
 * status values.
 */
package com.syvivia.windows.ppscra;

public abstract class SyviViaPPUSCRA extends ISyviViaJNIEvent
{
	/**
	 * Matters only if instances are serialized: changing it makes earlier serialized forms fail to
	 * load with InvalidClassException.
	 */
	private static final long serialVersionUID = -4775145478582784958L;

	public static final String CODE_BASE_URL = "code_base_url";
	public static final String DLL_AUTO_UPDATE = "dll_auto_update";
	public static final String USER_DEFINE_PATH = "user_define_path";

	/**
	 * Each instance has its own loader and parameters, but MTPPSCRALoader's DLL name list is
	 * static, so setup by one instance affects the names later loads use.
	 */
	private MTPPSCRALoader mPPSCRALoader = new MTPPSCRALoader();

	/**
	 * JNI binds each native by a name built from package, class and method, with '_' escaped as
	 * '_1'. This one needs Java_com_syvivia_windows_ppscra_SyviViaPPUSCRA_MTIPADLIBJ_1openDevice, so
	 * renaming the method, the class or the package breaks the link. No name here is overloaded;
	 * adding an overload would leave both methods matching the same short symbol.
	 */
	protected native long MTIPADLIBJ_openDevice(String DeviceName);
	/**
	 * Named Ex but takes no handle; it returns a long, the type every handle parameter uses. Its
	 * JNI symbol ends in _1openDeviceEx.
	 */
	protected native long MTIPADLIBJ_openDeviceEx(String DeviceName);
	protected native long MTIPADLIBJ_closeDevice();
	protected native long MTIPADLIBJ_closeDeviceEx(long handle);
	protected native void MTIPADLIBJ_clearCardData();
	protected native void MTIPADLIBJ_clearPINData();
	/**
	 * The pair returns different types, long here and boolean in the Ex form, so a caller
	 * switching forms must change how it tests the result.
	 */
	protected native long MTIPADLIBJ_getDeviceConnectedState();
	protected native boolean MTIPADLIBJ_getDeviceConnectedStateEx(long handle);
	/**
	 * Primitives are passed by value, so state and waitTime are arrays the native side can write
	 * into; the caller reads them after the call.
	 */
	protected native long MTIPADLIBJ_getDeviceState(byte[] state,int[] waitTime);
	protected native long MTIPADLIBJ_getDeviceStateEx(long handle,byte[] state,int[] waitTime);
	/**
	 * Java byte is signed, so codes above 0x7F go in as negative values, for example (byte)0x80 is
	 * -128.
	 */
	protected native long MTIPADLIBJ_setDisplayMessage(byte message, byte mode,int[] waitTime);
	protected native long MTIPADLIBJ_setDisplayMessageEx(long handle, byte message, byte mode,int[] waitTime);
	protected native long MTIPADLIBJ_getCardDataState(int[] status);
	protected native long MTIPADLIBJ_getPINDataState(int[] status);
	protected native String MTIPADLIBJ_getPINData();
	protected native String MTIPADLIBJ_getCardData();
	protected native String MTIPADLIBJ_getProductID();
	/**
	 * The timeout is a Java long, passed to C as a 64-bit jlong.
	 */
	protected native String MTIPADLIBJ_SendCommand(String in, long timeout);
	protected native String MTIPADLIBJ_SendCommandEx(long handle, String in, long timeout);
	protected native long MTIPADLIBJ_endSession(byte option);
	protected native long MTIPADLIBJ_endSessionEx(long handle, byte option);
	protected native long MTIPADLIBJ_cancelOperation();
	protected native long MTIPADLIBJ_cancelOperationEx(long handle);
	protected native long MTIPADLIBJ_sendPAN(String pan,int[] status);
	protected native long MTIPADLIBJ_sendPANEx(long handle,String pan,int[] status);

	/**
	 * The short JNI name carries no parameter types, so this long list must match the native
	 * function's C parameters exactly; a mismatch is not detected when the method is linked.
	 */
	protected native long MTIPADLIBJ_requestPIN(byte reformat, byte timerId, byte timeLimit, byte userPIN, byte dukptUsed, byte bypassAvailable, String ksn,int[] status,SyviViaPPUSCRAPINData pinData);
	protected native long MTIPADLIBJ_requestPINEx(long handle,byte reformat, byte timerId, byte timeLimit, byte userPIN, byte dukptUsed, byte bypassAvailable, String ksn,int[] status,SyviViaPPUSCRAPINData pinData);
	/**
	 * Native code can reach cardData only through JNI lookups by member name and type, so renaming
	 * members it uses breaks at run time, not at compile time.
	 */
	protected native long MTIPADLIBJ_requestManualCard(byte timerId, byte timeLimit, byte dukptUsed,String ksn,int[] status,SyviViaPPUSCRACardData cardData);
	protected native long MTIPADLIBJ_requestManualCardEx(long handle, byte timerId, byte timeLimit, byte dukptUsed,String ksn,int[] status,SyviViaPPUSCRACardData cardData);
	/**
	 * requestCard takes the resp2000 byte array where requestManualCard takes an int status array.
	 */
	protected native long MTIPADLIBJ_requestCard(byte timerId, byte timeLimit, byte dukptUsed,String ksn,byte[] resp2000,SyviViaPPUSCRACardData cardData);
	protected native long MTIPADLIBJ_requestCardEx(long handle, byte timerId, byte timeLimit, byte dukptUsed,String ksn,byte[] resp2000,SyviViaPPUSCRACardData cardData);
	protected native long MTIPADLIBJ_isLibraryRunning();
	protected native int MTIPADLIBJ_getIPADInfo(SyviViaPPUSCRAIPADDeviceInfo info);
	protected native int MTIPADLIBJ_getIPADInfoEx(long handle, SyviViaPPUSCRAIPADDeviceInfo info);
	protected native String MTIPADLIBJ_getIPADInfoString(String request);
	protected native int MTIPADLIBJ_sendSpecialCommand(byte[] command);
	protected native int MTIPADLIBJ_sendSpecialCommandEx(long handle, byte[] command);
	protected native byte[] MTIPADLIBJ_getSpecialCommand(byte[] response);
	protected native byte[] MTIPADLIBJ_getSpecialCommandEx(long handle, byte[] response);
	/**
	 * state is a plain byte and so input only; output can only arrive in responseData,
	 * responseSize and the return value.
	 */
	protected native int MTIPADLIBJ_getDeviceDetailInfo(byte state, byte[] responseData,int[] responseSize);
	/**
	 * The boolean maps to jboolean; neither async call has an Ex form, so neither takes a handle.
	 */
	protected native void MTIPADLIBJ_setAsyncOption(boolean isAsyncEnabled);
	protected native boolean MTIPADLIBJ_getAsyncOption();

	/**
	 * Many int-returning calls also take an ec array, giving a second value beside the return.
	 */
	protected native int MTIPADLIBJ_sendBlockData(byte cmd, byte[] buf, int[] ec);
	protected native int MTIPADLIBJ_sendBlockDataEx(long handle, byte cmd, byte[] buf, int[] ec);
	/**
	 * No Java code checks amt or cc; they reach the native function as given.
	 */
	protected native int MTIPADLIBJ_sendAmount(int amt, String cc, int[] ec);
	protected native int MTIPADLIBJ_sendAmountEx(long handle, int amt, String cc, int[] ec);
	/**
	 * Bytes placed in result are read back with getData; getData(true) also clears them so the
	 * pack can be reused.
	 */
	protected native int MTIPADLIBJ_confirmAmount(byte message,byte confirmType,MTPPSCRADataPack result,int[] ec);
	protected native int MTIPADLIBJ_confirmAmountEx(long handle, byte message,byte confirmType,MTPPSCRADataPack result,int[] ec);

	/**
	 * ascBuf is raw bytes, so the caller chooses the text encoding before the call.
	 */
	protected native int MTIPADLIBJ_displayMessage(byte messageType,byte messageTimeSec,byte[] ascBuf);
	protected native int MTIPADLIBJ_displayMessageEx(long handle, byte messageType,byte messageTimeSec,byte[] ascBuf);
	protected native int MTIPADLIBJ_selectCreditDebit(byte barcodeOpsIn,byte timeoutInSec,MTPPSCRADataPack iccPrompts,int[] ec);
	protected native int MTIPADLIBJ_selectCreditDebitEx(long handle, byte barcodeOpsIn,byte timeoutInSec,MTPPSCRADataPack iccPrompts,int[] ec);

	/**
	 * The four byte arguments are copies and cannot carry results back; only barcodeData, ec and
	 * the return value can.
	 */
	protected native int MTIPADLIBJ_getSelectionResponse(byte timeoutInSec,byte selectionCount,byte barcodeStatus,byte selectedChoice,MTPPSCRADataPack barcodeData,int[] ec);
	protected native int MTIPADLIBJ_getSelectionResponseEx(long handle, byte timeoutInSec,byte selectionCount,byte barcodeStatus,byte selectedChoice,MTPPSCRADataPack barcodeData,int[] ec);
	/**
	 * getCDLLVersion and getSDKVersion below are separate natives, both without Ex forms.
	 */
	protected native String MTIPADLIBJ_getCDLLVersion();
	protected native int MTIPADLIBJ_getDeviceConfig(byte[] config);
	protected native int MTIPADLIBJ_getDeviceConfigEx(long handle, byte[] config);
	protected native String MTIPADLIBJ_getManufacturer(int[] status);
	/**
	 * bt is input only; kid and ec are arrays the native side can fill.
	 */
	protected native int MTIPADLIBJ_getKernelInfo(byte bt, byte[] kid, int[] ec);
	protected native int MTIPADLIBJ_getKernelInfoEx(long handle, byte bt, byte[] kid, int[] ec);
	protected native int MTIPADLIBJ_getChallengeAndSessionKey(MTPPSCRADataPack res,int[] ec);
	protected native int MTIPADLIBJ_getChallengeAndSessionKeyEx(long handle, MTPPSCRADataPack res,int[] ec);

	protected native int MTIPADLIBJ_getSessionKey(MTPPSCRADataPack res,int[] ec);
	/**
	 * getKSN takes both a data pack and a byte array, and no ec array.
	 */
	protected native int MTIPADLIBJ_getKSN(MTPPSCRADataPack res,byte[] ksn);
	protected native int MTIPADLIBJ_setKSNEncryptedData(byte count,	byte[] keyAndData,int[] ec);
	protected native int MTIPADLIBJ_getBINTableData(MTPPSCRADataPack res,	int[] ec);
	protected native int MTIPADLIBJ_getBINTableDataEx(long handle, MTPPSCRADataPack res,	int[] ec);
	protected native int MTIPADLIBJ_setBINTableData(byte step, byte[] buf,int[] ec);
	protected native int MTIPADLIBJ_setBINTableDataEx(long handle, byte step, byte[] buf,int[] ec);
	/**
	 * updateDevice has no Ex form and no ec array, so its int return is the only status.
	 */
	protected native int MTIPADLIBJ_updateDevice(int type, byte[] localBuff,byte[] bootVersion);
	protected native int MTIPADLIBJ_requestPowerUpICC(byte ccSlot, MTPPSCRADataPack resp,int[] ec);
	protected native int MTIPADLIBJ_requestPowerUpICCEx(long handle, byte ccSlot, MTPPSCRADataPack resp,int[] ec);

	/**
	 * Only a byte array is passed, with no ec array.
	 */
	protected native int MTIPADLIBJ_requestPowerDownICC(byte[] message);
	protected native int MTIPADLIBJ_requestPowerDownICCEx(long handle, byte[] message);

	protected native int MTIPADLIBJ_endL1Session(int[] ec);
	protected native int MTIPADLIBJ_endL1SessionEx(long handle, int[] ec);

	/**
	 * keyCheckVal is a single byte passed by value; sessionKey and result are arrays.
	 */
	protected native int MTIPADLIBJ_confirmSessionKey(byte keyCheckVal,byte[] sessionKey, byte[] result,int[] ec);
	protected native int MTIPADLIBJ_confirmSessionKeyEx(long handle, byte keyCheckVal,byte[] sessionKey, byte[] result,int[] ec);

	protected native int MTIPADLIBJ_sendGetICCAPDU(byte[] msgToICC, MTPPSCRADataPack result,int[] ec);
	protected native int MTIPADLIBJ_sendGetICCAPDUEx(long handle, byte[] msgToICC, MTPPSCRADataPack result,int[] ec);

	/**
	 * These two have no Ex forms and take no handle.
	 */
	protected native int MTIPADLIBJ_setGetEMVReaderTags(byte mode, byte[] tagList, MTPPSCRADataPack result, int[] ec);
	protected native int MTIPADLIBJ_getSetEMVApplicationTags(byte mode,	byte dataCount, byte[] dataIn, MTPPSCRADataPack result,int[] ec);
	/**
	 * Named Ex but takes no handle; the handle form is setGetEMVTagsExEx. Sizes travel as separate
	 * ints beside dataTlv and rspTlv.
	 */
	protected native int MTIPADLIBJ_setGetEMVTagsEx(byte role, byte action, byte[] dataTlv, int dataTlvSize, int rspTlvMax, byte[] rspTlv, int[] ec);
	protected native int MTIPADLIBJ_setGetEMVTagsExEx(long handle, byte role, byte action, byte[] dataTlv, int dataTlvSize, int rspTlvMax, byte[] rspTlv, int[] ec);

	protected native int MTIPADLIBJ_getSetCAPublicKey(byte mode,byte[] publicKeyIn,MTPPSCRADataPack publicKeyOut,int[] ec);
	protected native int MTIPADLIBJ_getSetCAPublicKeyEx(long handle, byte mode,byte[] publicKeyIn,MTPPSCRADataPack publicKeyOut,int[] ec);

	protected native int MTIPADLIBJ_sendAcquirerResponse(byte[] responseData,int[] ec);
	protected native int MTIPADLIBJ_sendAcquirerResponseEx(long handle, byte[] responseData,int[] ec);
	/**
	 * setEMVTagsToFactory has no Ex form.
	 */
	protected native int MTIPADLIBJ_setEMVTagsToFactory(int[] ec);

	protected native int MTIPADLIBJ_resetDevice(int[] ec);
	protected native int MTIPADLIBJ_resetDeviceEx(long handle, int[] ec);
	protected native int MTIPADLIBJ_bypassPIN(int[] ec);
	protected native int MTIPADLIBJ_bypassPINEx(long handle, int[] ec);

	/**
	 * These String getters return the text and report status only through ec.
	 */
	protected native String MTIPADLIBJ_getCapabilityString(int[] ec);
	protected native String MTIPADLIBJ_getProductName(int[] ec);
	protected native String MTIPADLIBJ_getFirmwareNumber(int[] ec);
	protected native String MTIPADLIBJ_getBuildInfo(int[] ec);
	protected native String MTIPADLIBJ_getFirmVerBoot1(int[] ec);
	protected native String MTIPADLIBJ_getFirmVerBoot2(int[] ec);
	/**
	 * requestDeviceInfo returns a String where most request calls return int.
	 */
	protected native String MTIPADLIBJ_requestDeviceInfo(byte bt, int[] ec);
	protected native String MTIPADLIBJ_requestDeviceInfoEx(long handle, byte bt, int[] ec);

	protected native String MTIPADLIBJ_getSerialNumber(int[] ec);
	/**
	 * vpDisplayData is typed Object, so Java accepts any reference here; which types work is
	 * decided only by the native code.
	 */
	protected native int MTIPADLIBJ_requestClearTextDataEntry(byte ucDataDesiredFlag, byte ucTimeOutSecs, byte ucMinLength, Object vpDisplayData, int[] ec);
	protected native int MTIPADLIBJ_requestClearTextDataEntryEx(long handle, byte ucDataDesiredFlag, byte ucTimeOutSecs, byte ucMinLength, Object vpDisplayData, int[] ec);
	
	/**
	 * This class extends ISyviViaJNIEvent, so an instance can pass itself as the handler.
	 */
	protected native int MTIPADLIBJ_setEventHandler(ISyviViaJNIEvent eventHandler, int logMode);
	/**
	 * The Ex form registers a handler for one handle; the form above takes none.
	 */
	protected native int MTIPADLIBJ_setEventHandlerEx(long handle, ISyviViaJNIEvent eventHandler, int logMode);

	/**
	 * Each wait* method takes a SyviViaPPUSCRAEvent, and none of them has an Ex form.
	 */
	protected native int MTIPADLIBJ_waitForKeyInput(SyviViaPPUSCRAEvent event);
	protected native int MTIPADLIBJ_requestUserDataEntry(byte ucDataDesiredFlag, byte ucTimeOutSecs, byte ucMinLength, SyviViaPPUSCRAUserEntryData pUserEntryData, int[] ec);
	protected native int MTIPADLIBJ_requestUserDataEntryEx(long handle, byte ucDataDesiredFlag, byte ucTimeOutSecs, byte ucMinLength, SyviViaPPUSCRAUserEntryData pUserEntryData, int[] ec);
	/**
	 * Unlike requestUserDataEntry, this returns a String and takes vpDisplayData as a String.
	 */
	protected native String MTIPADLIBJ_requestUserDataEntryString(byte ucDataDesiredFlag, byte ucTimeOutSecs, byte ucMinLength, String vpDisplayData, int[] ec);
	protected native int MTIPADLIBJ_waitForUserDataEntry(SyviViaPPUSCRAEvent event);
	protected native int MTIPADLIBJ_waitForUserDataEntryString(SyviViaPPUSCRAEvent event);
	/**
	 * DeviceState is reached by native code only through JNI lookups by name and type, like the
	 * other passed objects.
	 */
	protected native int MTIPADLIBJ_getDeviceStatus(DeviceState pDeviceState, int[] ec);
	protected native int MTIPADLIBJ_getDeviceStatusEx(long handle, DeviceState pDeviceState, int[] ec);
	protected native int MTIPADLIBJ_requestDeviceStatus(SyviViaPPUSCRAEvent event, int[] ec);
	protected native int MTIPADLIBJ_waitForDeviceStatusChange(SyviViaPPUSCRAEvent event);
	/**
	 * These void calls have no return value, so the byte array passed in is their only output.
	 */
	protected native void MTIPADLIBJ_getCardSwipeStatus(byte[] nPAN);
	protected native void MTIPADLIBJ_getCardSwipeStatusEx(long handle, byte[] nPAN);
	protected native void MTIPADLIBJ_getSessionState(byte[] pIDState);
	protected native void MTIPADLIBJ_getSessionStateEx(long handle, byte[] pIDState);

	protected native void MTIPADLIBJ_getCardDataStatus(byte[] nPAN);
	protected native void MTIPADLIBJ_getCardDataStatusEx(long handle, byte[] nPAN);
	/**
	 * The naming here is uneven: requestSignatureEx adds uiOptions but no handle,
	 * requestSignatureExEx adds the handle, and requestSignatureStringEx also takes no handle.
	 */
	protected native int MTIPADLIBJ_requestSignature(byte ucTimeOutSecs, byte ucQuality, MTPPSCRADataPack vpSignBlock, int[] ec);
	protected native int MTIPADLIBJ_requestSignatureEx(byte ucTimeOutSecs, byte uiOptions, byte ucQuality, MTPPSCRADataPack vpSignBlock, int[] ec);
	protected native int MTIPADLIBJ_requestSignatureExEx(long handle, byte ucTimeOutSecs, byte uiOptions, byte ucQuality, MTPPSCRADataPack vpSignBlock, int[] ec);
	protected native int MTIPADLIBJ_requestSignatureString(byte ucTimeOutSecs, byte ucQuality, MTPPSCRADataPack result, int[] ec);
	protected native int MTIPADLIBJ_requestSignatureStringEx(byte ucTimeOutSecs, byte uiOptions, byte ucQuality, MTPPSCRADataPack result, int[] ec);
	protected native int MTIPADLIBJ_waitForSignature(SyviViaPPUSCRAEvent event);
	protected native int MTIPADLIBJ_waitForSignatureString(SyviViaPPUSCRAEvent event);
	/**
	 * nSigBlockLength is an int array, so native code can write the length back as well as read
	 * it.
	 */
	protected native int MTIPADLIBJ_sendBitmap(byte uiFormatFlag, byte ucScratchPad, byte[] pSigBlock, int[] nSigBlockLength);
	protected native int MTIPADLIBJ_sendBitmapEx(long handle, byte uiFormatFlag, byte ucScratchPad, byte[] pSigBlock, int[] nSigBlockLength);
	/**
	 * The handle form of this call is requestSmartCardEx, not requestSmartCardWithCardTypeEx, and
	 * its JNI symbol follows that shorter name.
	 */
	protected native int MTIPADLIBJ_requestSmartCardWithCardType(byte ucDataFormat, byte ucTimeOutSecs, byte ucSmartCardType, byte ucSmartCardAction, byte ucMessageDirection, byte[] ucIn, byte ucAnswerToReset, byte[] ucReminingData, byte[] ucSize);
	protected native int MTIPADLIBJ_requestSmartCardEx(long handle, byte ucDataFormat, byte ucTimeOutSecs, byte ucSmartCardType, byte ucSmartCardAction, byte ucMessageDirection, byte[] ucIn, byte ucAnswerToReset, byte[] ucReminingData, byte[] ucSize);
	protected native int MTIPADLIBJ_getStatusCode(); 
	protected native int MTIPADLIBJ_getStatusCodeEx(long handle);

	/**
	 * getDeviceList takes no handle and returns the whole list as one String.
	 */
	protected native String MTIPADLIBJ_getDeviceList();
	/**
	 * The boolean result maps to jboolean.
	 */
	protected native boolean MTIPADLIBJ_isDeviceSRED();
	protected native boolean MTIPADLIBJ_isDeviceSREDEx(long handle);
	protected native String MTIPADLIBJ_getKeyInfo(int keySet);
	protected native String MTIPADLIBJ_getKeyInfoEx(long handle, int keySet);

	protected native String MTIPADLIBJ_getSDKVersion();

	/**
	 * getPAN and the name getters after it have no Ex forms.
	 */
	protected native String MTIPADLIBJ_getEncodeType();
	protected native String MTIPADLIBJ_getEncodeTypeEx(long handle);
	protected native String MTIPADLIBJ_getPAN();
	protected native String MTIPADLIBJ_getFirstName();
	protected native String MTIPADLIBJ_getMiddleName();
	protected native String MTIPADLIBJ_getLastName();
	/**
	 * The file path goes as byte[] rather than String, so the caller picks its encoding.
	 */
	protected native int MTIPADLIBJ_updateFirmware(byte[] pfilepath, int[] ec);
	protected native int MTIPADLIBJ_updateFirmwareEx(long handle, byte[] pfilepath, int[] ec);
	/**
	 * The only static native here: its C function receives a jclass instead of an instance, and it
	 * needs no object but still needs the library loaded.
	 */
	protected static native int MTIPADLIBJ_loadClientCertificate(String subject, byte[] rootPath, String privateKeyPW);


	/**
	 * Eleven parameters in a fixed order; the short JNI name holds no types, so inserting or
	 * reordering one here must be mirrored in the native function.
	 */
	protected native int MTIPADLIBJ_requestTipOrCashback(byte ucTansactionType,
														 byte ucIncludeOtherAmount,
														 byte ucMinAmount,
														 byte[] ucBaseTransAmount,
														 byte[] ucOption1,
														 byte[] ucOption2,
														 byte ucDefaultMenuOp,
														 byte ucMsgOption1,
														 byte ucMsgOption2,
														 byte ucMsgOption3,
														 byte[] ucMessages);
	protected native int MTIPADLIBJ_requestTipOrCashbackEx(long handle, byte ucTansactionType,
														   byte ucIncludeOtherAmount,
														   byte ucMinAmount,
														   byte[] ucBaseTransAmount,
														   byte[] ucOption1,
														   byte[] ucOption2,
														   byte ucDefaultMenuOp,
														   byte ucMsgOption1,
														   byte ucMsgOption2,
														   byte ucMsgOption3,
														   byte[] ucMessages);
	/**
	 * The three byte arguments are copies; only ucSelectedMenuOptionText can carry data back
	 * besides the return value.
	 */
	protected native int MTIPADLIBJ_getSelectedMenuItem(byte ucPreviousSessionState,
												byte ucSelectedMenuOptionIndex,
												byte ucSelectedButtonIndex,
												byte[] ucSelectedMenuOptionText);		
	protected native int MTIPADLIBJ_getSelectedMenuItemEx(long handle,byte ucPreviousSessionState,
												byte ucSelectedMenuOptionIndex,
												byte ucSelectedButtonIndex,
												byte[] ucSelectedMenuOptionText);
	/**
	 * Asks the static MTLoadJNI state, so the answer holds for the whole JVM, not just this
	 * instance.
	 */
	public boolean isLibraryLoaded()
	{
		return mPPSCRALoader.isLibraryLoaded();
	}

	/**
	 * Set these before SetupLoadJNILib, since setup reads syvivia.ppmsr.CustomJNIPath through the
	 * same MTInstallJNI.
	 */
	public void setParameters(String stringParameters)
	{
		mPPSCRALoader.setParameters(stringParameters);
	}

	/**
	 * Reads mStringParameters straight from the loader's MTInstallJNI.
	 */
	public String getParameters()
	{
		return mPPSCRALoader.getParameters();
	}

	/**
	 * Must finish before any native call here; runInstallProcessFlag true also runs installWebJNI
	 * before loading.
	 */
	public void SetupLoadJNILib(boolean runInstallProcessFlag)
	{
		mPPSCRALoader.SetupLoadJNILib(runInstallProcessFlag);
	}

	/**
	 * Same delegate as MTPPSCRALoader.getHexStringFromByteArray; both call MTInstallJNI.
	 */
	protected static StringBuffer getHexStringFromByteArray(byte[] byteHexArray, int length)
	{
		return MTInstallJNI.getHexStringFromByteArray(byteHexArray, length);
	}

	/**
	 * Delegates, so the hex parsing rules live only in MTPPSCRALoader.
	 */
	protected static byte[] convertHexStrToByteArray(String buffer)
	{
		return MTPPSCRALoader.convertHexStrToByteArray(buffer);
	}

	/**
	 * Interface fields are implicitly public, static and final, so these constants are copied into
	 * callers' class files; changing a value needs callers recompiled.
	 */
	public static interface ERROR_CODE
	{
		//common
		public static final int SUCCESS = 0;
		public static final int TIMEOUT = 1;
		public static final int DEVICE_NOT_OPEN = 5; 
		public static final int MTIPADLIB_INVALID_PARAM = 6; 
		public static final int UNKNOWN = 9; 
		public static final int INVALID_BUFFER_SIZE = 13; 
		public static final int UN_SUPPORT = 14;
		public static final int BUSY = 15;
		
		/**
		 * A byte, unlike the others: (byte)0xFF is -1, so it equals a byte status such as opStatus
		 * holding 0xFF.
		 */
		public static final byte IPAD_OP_ERR  = -1; //0xFF;		

	}
}
