/*
 * Wraps a card-reader and PIN-pad device behind the IMTPPSCRA interface by passing a single
 * deviceHandle to the MTIPADLIBJ_ library calls. Call init first to set the listener and load the
 * library, then openDevice to obtain the handle, then the request methods, and finally
 * closeDevice. Synchronous results come back as return codes and out-parameter status slots, which
 * processOpStatus turns into a stored status code or an onError event. Asynchronous results arrive
 * through the protected on... callbacks. These store a copy in a slot of the shared
 * mMTPPUSCRADataComp, mark that slot ready and forward the event to the listener. The get...
 * methods return null until the matching slot has been marked ready.
 */
package com.syvivia.windows.ppscra;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

public class MTPPSCRA extends SyviViaPPUSCRA implements IMTPPSCRA {

	private static final long serialVersionUID = 8489408239050969051L;
	/**
	 * Background connection poller created by startWorkerThread; null means no poller is running,
	 * and both the thread itself on exit and stopWorkerThread set it back to null.
	 */
	private Thread mWorkerThread = null;
	/**
	 * Stop flag read on each pass of the poller loop; stopWorkerThread sets it, and the thread
	 * clears it when it starts.
	 */
	private boolean mbWorkerThreadStop = false;

	private static final String SDK_VERSION = "3.0.0.25";

	/**
	 * Shared result store: request methods clear its slots and set the field separator, callbacks
	 * fill the slots and mark them ready, and the getters read from it.
	 */
	private MTPPSCRAData mMTPPUSCRADataComp = new MTPPSCRAData();
	
	/**
	 * Listener that receives every forwarded event; the callbacks below check it for null and drop
	 * the event when it is unset.
	 */
	private SyviViaPPUSCRAEvent mEvMTUSCRA = null;
	/**
	 * Device-info cache filled on demand by getIPADInfo and cleared by closeDevice, so a new
	 * device is queried again after reopening.
	 */
	private ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo mDevInfo = null;
	/**
	 * Tracks open or closed as seen by this object only; isDeviceOpened returns it without asking
	 * the device.
	 */
	private boolean mDeviceOpen = false;
	/**
	 * Capability text read with device-information mode 2 when a connection is reported;
	 * requestSetEMVTagsEx searches it for "DR=1", and the empty start value makes that search
	 * simply fail before any connection.
	 */
	public String mDeviceCapability="";
	/**
	 * Zero means no device; every MTIPADLIBJ_ call receives this value, and finalize and
	 * openDevice test for nonzero before closing.
	 */
	private long deviceHandle = 0;

	/**
	 * Resets the result store only; the library is not loaded and no listener is set until init
	 * runs.
	 */
	public MTPPSCRA() {
		SyviViaPPUSCRADebug.init();
		mMTPPUSCRADataComp.ResetData();
		mbWorkerThreadStop = false;
	}

	/**
	 * Releases a still-open handle when the object is collected, so a dropped instance does not
	 * keep the device open.
	 */
	@Override
	protected void finalize() {
		if (deviceHandle != 0)
			closeDevice();
	}

	/**
	 * The listener is stored before the library is loaded so that onLibLoaded, which reports 1 for
	 * loaded and 0 for not loaded, reaches it.
	 */
	public void init(SyviViaPPUSCRAEvent ev) {
		mEvMTUSCRA = ev;
		mMTPPUSCRADataComp.ResetData();

		// load library
		SetupLoadJNILib(true);
		setAsyncEvent();
		mEvMTUSCRA = ev;
        if(mEvMTUSCRA != null)
        	mEvMTUSCRA.onLibLoaded(isLibraryLoaded() ? 1 : 0);
	}

	/**
	 * Turns async mode on, and registers this object for all device events only when a handle
	 * exists; from init that is usually not yet the case, so openDevice calls this again once
	 * deviceHandle is set.
	 */
	private void setAsyncEvent() {
		enableAsync(true);
		if(deviceHandle != 0)
			MTIPADLIBJ_setEventHandlerEx(deviceHandle, this, ENABLE_ALL_EVENT);
	}

	/**
	 * Turns a library result plus device status into a stored status code or an error event, and
	 * returns the result unchanged. A result of 0 stores opStatus. A nonzero result stores
	 * opStatus unless opStatus is -1, in which case onError receives the result. Example: result 5
	 * with opStatus -1 calls onError(5) and leaves the status code as it was. Callers that leave
	 * the slot at its default 0 therefore never reach onError through this method.
	 */
	private long processOpStatus(long result, int opStatus) {
		if(result == 0) {
			mMTPPUSCRADataComp.mLongStatusCode = opStatus;
		} else {
			if(opStatus != -1) {
				mMTPPUSCRADataComp.mLongStatusCode = opStatus;
			} else {
				onError((int)result);
			}
		}
		return result;
	}

	/**
	 * Reads the option back from the library on each call instead of caching it, so requestCard
	 * and requestManualCardData follow the current setting.
	 */
	private boolean asyncEnabled() {
		return MTIPADLIBJ_getAsyncOption();
	}

	/**
	 * A missing library raises UnsatisfiedLinkError here; it is logged and swallowed so init can
	 * still report the load result.
	 */
	private void enableAsync(boolean enabled) {
		try
		{
			MTIPADLIBJ_setAsyncOption(enabled);
		}
		catch(UnsatisfiedLinkError e)
		{
			SyviViaPPUSCRADebug.debugMsg("enable Async exception:" + e.getLocalizedMessage());
		}
	}

	// Device Commands
	
	@Override
	public long deviceReset() {
		// One-element arrays serve as out-parameters that the library call fills; the same pattern
		// recurs in most commands below.
		int[] opStatus = new int[1];
		return processOpStatus(MTIPADLIBJ_resetDeviceEx(deviceHandle, opStatus), opStatus[0]);
	}

	@Override
	public void setMTPPSCRALibrary(SyviViaPPUSCRAEvent ev)
	{
		init(ev);
	}

	@Override
	public long cancelOperation()
	{
		// Passes 0 as the status, so a failing cancel stores status code 0 and does not raise
		// onError.
		return processOpStatus(MTIPADLIBJ_cancelOperationEx(deviceHandle), 0);
	}

	@Override
	public long requestBypassPINCommand()
	{
		int[] opStatus = new int[1];
		return processOpStatus(MTIPADLIBJ_bypassPINEx(deviceHandle, opStatus), opStatus[0]);
	}

	@Override
	public long setPAN(String panOverride)
	{
		int[] opStatus = new int[1];
		// The -1 preset marks the slot as unwritten, so a failure that sets no device status is
		// reported through onError.
		opStatus[0] = -1;
		return processOpStatus(MTIPADLIBJ_sendPANEx(deviceHandle, panOverride, opStatus), opStatus[0]);
	}

	@Override
	public long endSession(byte sessionType)
	{
		// Returns the raw library code; the stored status code is not touched.
		return MTIPADLIBJ_endSessionEx(deviceHandle, sessionType);
	}
	
	@Override
	public long requestICCAPDUForInformation(byte[] apdu, int length)
	{
		// Clears the APDU slot before sending, so getAPDUData returns null until onAPDUArrived
		// stores the reply. The code is returned as is, and the local pack and status are
		// discarded.
		mMTPPUSCRADataComp.mAPDUData.setReady(false, 1000);
		int[] opStatus = new int[1]; 
		MTPPSCRADataPack dataPack = new MTPPSCRADataPack();
		return MTIPADLIBJ_sendGetICCAPDUEx(deviceHandle, apdu, dataPack, opStatus);
	}

	@Override
	@Deprecated
	public long requestPowerDownICCWithWaitTime(byte entityId)
	{
		return requestPowerDownICC(entityId);
	}

	@Override
	public long requestPowerDownICC(byte entityId){
		// The status comes back in a byte slot, which is widened with its sign when passed on as
		// an int status.
		byte[] opStatus = new byte[1];
		return processOpStatus(MTIPADLIBJ_requestPowerDownICCEx(deviceHandle, opStatus), opStatus[0]);
	}

	@Override
	@Deprecated
	public long sendSpecialCommandWithCommand(String command)
	{
		return sendSpecialCommand(command);
	}

	@Override
	public long sendSpecialCommand(String command)
	{
		try
		{
			byte[] data = convertHexStrToByteArray(command);
			return MTIPADLIBJ_sendSpecialCommandEx(deviceHandle, data);
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
			// UNKNOWN is returned when the hex command string cannot be converted or the native call
			// throws.
			return ERROR_CODE.UNKNOWN;
		}
	}

	@Override
	@Deprecated
	public byte[] getSpecialCommandWithCommand(String command)
	{
		return getSpecialCommand(command);
	}

	@Override
	public byte[] getSpecialCommand(String command)
	{
		try
		{
			// Returns the library's reply bytes, or null when the hex command cannot be converted
			// or the call throws.
			byte[] data = convertHexStrToByteArray(command);
			return MTIPADLIBJ_getSpecialCommandEx(deviceHandle, data);
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
			return null;
		}
	}

	@Override
	public short[] requestDeviceConfigurationForInformation(int opStatus[])
	{
		// Reads 32 configuration bytes and returns them as unsigned values 0..255, so a byte of -1
		// becomes 255. On failure the array stays all zeros. opStatus[0] receives the
		// processOpStatus result narrowed to a byte, so a code of 300 would read as 44.
		byte buffer[] = new byte[32];
		short nBuffer[] = new short[buffer.length];
		long retcode= MTIPADLIBJ_getDeviceConfigEx(deviceHandle, buffer);
		opStatus[0] = (byte)processOpStatus(retcode, 0);
		if(retcode== 0)
			for (int i = 0; i < buffer.length ; i++)
				nBuffer[i] = (short)(0xFF & buffer[i]);
		return nBuffer;
	}

	private long requestChallengeAndSessionForInformation(byte[] RAndRandNumber)
	{
		int[] opStatus = new int[1];
		// The pack receives the reply; on success its data is copied into the caller's buffer
		// through getData, and the buffer is left untouched otherwise.
		MTPPSCRADataPack dataPack = new MTPPSCRADataPack();
		// An empty or null buffer is reported as INVALID_BUFFER_SIZE through onError, and the native call is
		// still made.
		if(RAndRandNumber == null || RAndRandNumber.length == 0)
			onError(ERROR_CODE.INVALID_BUFFER_SIZE);
		long retCode = MTIPADLIBJ_getChallengeAndSessionKeyEx(deviceHandle, dataPack, opStatus);
		if (retCode == 0) {
			dataPack.getData(RAndRandNumber);
		}
		return processOpStatus(retCode, opStatus[0]);
	}

	@Override
	public byte[] requestChallengeAndSessionForInformation()
	{
		// Returns the filled 46-byte buffer only when the private overload returns 0; any other
		// result gives null.
		byte[] RAndRandNumber = new byte[46];
		long rc = requestChallengeAndSessionForInformation(RAndRandNumber);
		if (rc ==0)
			return RAndRandNumber;
		return null;
	}



	@Override
	public long setDisplayMessage(byte mode, byte msgIndex)
	{
		int[] opStatus = new int[1];
		return processOpStatus(MTIPADLIBJ_setDisplayMessageEx(deviceHandle, mode, msgIndex, opStatus), opStatus[0]);
	}

	@Override
	@Deprecated
	public long sendAcquirerResponseWithResponse(byte[] response, int length)
	{
		return sendAcquirerResponse(response, length);
	}

	@Override
	public long sendAcquirerResponse(byte[] response, int length)
	{
		// Clears the transaction-complete slot so getEMVTransactionComplete returns null until
		// onEMVCompleteTransaction stores the new result.
		mMTPPUSCRADataComp.mEMVTransactionCompleteData.setReady(false, 0);
		int[] opStatus = new int[1];
		return processOpStatus(MTIPADLIBJ_sendAcquirerResponseEx(deviceHandle, response, opStatus), opStatus[0]);
	}

	@Override
	@Deprecated
	public long requestPowerUpResetICCWithWaitTime(byte entityId, byte waitOption)
	{
		return requestPowerUpResetICC(entityId, waitOption);
	}

	@Override
	public long requestPowerUpResetICC(byte entityId, byte option)
	{
		// Clears the power-up slot so getPowerUpICC returns null until onPowerUpICC stores the
		// answer.
		mMTPPUSCRADataComp.mPowerUPICCData.setReady(false, 1000);
		int[] opStatus = new int[1];
		MTPPSCRADataPack dataPack = new MTPPSCRADataPack();
		return processOpStatus(MTIPADLIBJ_requestPowerUpICCEx(deviceHandle, entityId, dataPack, opStatus), opStatus[0]);
	}

	/**
	 * Copies the raw state fields and adds short views masked to the low 8 bits, so a value whose
	 * low byte is 0xFF reads as 255 in the short fields. A null state yields null.
	 */
	private SyviViaPPUSCRAEvent.DEV_STATE_STAT getDeviceState(long retcode, int opStatus, ISyviViaJNIEvent.DeviceState deviceState)
	{
		SyviViaPPUSCRAEvent.DEV_STATE_STAT devStatus = null;
		if(deviceState != null){
			devStatus = new SyviViaPPUSCRAEvent.DEV_STATE_STAT();
			devStatus.nDeviceStatus = deviceState.deviceStatus;
			devStatus.nDeviceState = deviceState.deviceState;
			devStatus.nDevCertStatus = deviceState.deviceCertificateState;
			devStatus.nHWStatus = deviceState.hardwareStatus;
			devStatus.nSessionState = deviceState.sessionState;
			devStatus.nICCMasterSessKeyStatus = deviceState.ICCMasterSessionKeyStatus;
			devStatus.DevState = (short)(deviceState.deviceState & 0xFF);
			devStatus.DevStatus =  (short)(deviceState.deviceStatus & 0xFF);
			devStatus.DevCertStatus = (short)(deviceState.deviceCertificateState & 0xFF);
			devStatus.HWStatus = (short)(deviceState.hardwareStatus & 0xFF);
			devStatus.SessState = (short)(deviceState.sessionState & 0xFF);
			devStatus.ICCMasterSessKeyStatus = (short)(deviceState.ICCMasterSessionKeyStatus & 0xFF);
		}
		return devStatus;
	}
	
	@Override
	public SyviViaPPUSCRAEvent.DEV_STATE_STAT requestDeviceStatusForInformation(int[] opStatus)
	{
		// A state object is always passed, so the result is never null even when the call fails;
		// callers must check opStatus[0] to know whether the fields hold device data.
		ISyviViaJNIEvent.DeviceState deviceState = new ISyviViaJNIEvent.DeviceState();
		long retcode = MTIPADLIBJ_getDeviceStatusEx(deviceHandle, deviceState, opStatus);
		return getDeviceState(retcode, opStatus[0], deviceState);
	}

	@Override
	@Deprecated
	public String requestDeviceInformationWithMode(byte mode, int[] opStatus)
	{
		return requestDeviceInformation(mode, opStatus);
	}

	@Override
	public String requestDeviceInformation(byte mode, int[] opStatus)
	{
		// The device status is passed as both result and status, so success depends only on
		// opStatus[0]: 0 returns the text, -1 raises onError(-1) and returns "", and any other
		// value is stored as the status code and returns "".
		String data = MTIPADLIBJ_requestDeviceInfoEx(deviceHandle, mode, opStatus);
		if(processOpStatus(opStatus[0], opStatus[0]) == 0)
			return data;
		return "";
	}

	public long requestKeyInformationWithIdentification(byte mode, byte[] data)
	{
		// No device call is made; the method always reports UN_SUPPORT.
		return ERROR_CODE.UN_SUPPORT;
	}

	@Override
	@Deprecated
	public long requestKernelInformationWithIdentification(byte mode, byte[] data)
	{
		return requestKernelInformation(mode, data);
	}

	@Override
	public long requestKernelInformation(byte mode, byte[] data)
	{
		int[] opStatus = new int[1];
		return processOpStatus(MTIPADLIBJ_getKernelInfoEx(deviceHandle, mode, data, opStatus), (byte)opStatus[0]);
	}

	@Override
	public byte[] requestKernelInformation(byte mode)
	{
		// Reads into a 128-byte buffer and treats byte 2 as the count of bytes after the first
		// three. Example: dataIN[2] = 10 returns a copy of the first 13 bytes. Any failure returns
		// null.
		byte[] dataIN = new byte[128];
		if(requestKernelInformation(mode, dataIN) == 0) {
			byte[] dataOut = new byte[dataIN[2] + 3];
			System.arraycopy(dataIN, 0, dataOut, 0, dataOut.length);
			return dataOut;
		}
		return null;
	}

	@Override
	public long requestCard(byte cardType, byte tracks, byte options, String separator)
	{
		// Clears old card data and names, records the separator, and marks the card slot not ready
		// before the request, so buildCardData and the completion callback use this separator and
		// getCardDataInfo returns null until new data arrives.
		clearCardData();
		mMTPPUSCRADataComp.mFieldSep = separator;
		mMTPPUSCRADataComp.mMTUSCRACardData.setReady(false, cardType);
		return requestCard(cardType, tracks, options);
	}

	/**
	 * Resets the stored status to -1 before the call. With async off, the result is delivered at
	 * once through sendCardData. With async on, it arrives later through
	 * onCardRequestComplete(int[], byte[]).
	 */
	private long requestCard(byte cardType, byte tracks, byte options)
	{
	    byte[] opStatus = new byte[1];
	    opStatus[0] = -1;
	    long retcode = 0;
	    
		mMTPPUSCRADataComp.mLongStatusCode = -1;

		retcode = MTIPADLIBJ_requestCardEx(deviceHandle, cardType, tracks, options, mMTPPUSCRADataComp.mFieldSep, opStatus, mMTPPUSCRADataComp.mMTUSCRACardData);

		if(!asyncEnabled())
		{
			sendCardData(retcode, opStatus[0], mMTPPUSCRADataComp.mFieldSep);
		}
		
		return retcode;
	}

	@Override
	public long setAmount(byte type, String amount, int[] opStatus)
	{
		return processOpStatus(MTIPADLIBJ_sendAmountEx(deviceHandle, type, amount, opStatus), opStatus[0]);
	}

	@Override
	@Deprecated
	public long setCAPublicKeyWithOperation(byte operation, byte[] data, int length)
	{
		return setCAPublicKey(operation, data, length);
	}

	@Override
	public long setCAPublicKey(byte operation, byte[] data, int length)
	{
		// Clears the key slot so getCAPublicKeyData returns null until onGetCAPublicKey stores the
		// reply.
		mMTPPUSCRADataComp.mCAPublicKeyData.setReady(false, 0);
		int[] opStatus = new int[1];
		MTPPSCRADataPack dataPack = new MTPPSCRADataPack();
		return processOpStatus(MTIPADLIBJ_getSetCAPublicKeyEx(deviceHandle, operation, data, dataPack, opStatus), (byte)opStatus[0]);
	}
	
    /**
     * On success, stores the status, copies the card KSN to the shared KSN, parses the cardholder
     * name from track 1, and sends the joined card fields to onCardRequestComplete(String) for the
     * listener. On failure, stores the status unless it is -1, and reports the code through
     * onError in either case.
     */
    private void sendCardData(long retcode, long opStatus, String separator) {
		if(retcode == 0)
		{
		    mMTPPUSCRADataComp.mLongStatusCode = opStatus;
		    
		    mMTPPUSCRADataComp.mStringKSN = mMTPPUSCRADataComp.mMTUSCRACardData.mStringKSN;
		    
		    parseNameFromTrack1();
		    
		    SyviViaPPUSCRADebug.debugMsg("+ onCardRequestComplete ");
				    
		    onCardRequestComplete(buildCardData(separator));
		    
		    SyviViaPPUSCRADebug.debugMsg("- onCardRequestComplete ");
		    
		}
		else
		{
			if(opStatus != -1)
			{
			    mMTPPUSCRADataComp.mLongStatusCode = opStatus;
				if(mEvMTUSCRA != null)
					mEvMTUSCRA.onError((int)retcode);
			}
			else if(mEvMTUSCRA != null)
				mEvMTUSCRA.onError((int)retcode);
		}
    }
    
	@Override
	@Deprecated
	public long requestManualCardDataWithWaitTime(byte cardType, byte tracks, byte options, int[] opStatus)
	{
		return requestManualCardData(cardType, tracks, options, opStatus);
	}

	@Override
	public long requestManualCardData(byte cardType, byte tracks, byte options, int[] opStatus)
	{
		// Unlike requestCard, this neither sets a separator nor clears the card slot's ready flag;
		// it uses the separator stored by the last requestCard.
		opStatus[0] = -1;
		long retcode = 0;
		mMTPPUSCRADataComp.mLongStatusCode = -1;
		clearCardData();
		retcode = MTIPADLIBJ_requestManualCardEx(deviceHandle, cardType, tracks, options, mMTPPUSCRADataComp.mFieldSep, opStatus, mMTPPUSCRADataComp.mMTUSCRACardData);
		if(!asyncEnabled())
		{
			sendCardData(retcode, opStatus[0], mMTPPUSCRADataComp.mFieldSep);
		}
		return retcode;
	}

	@Override
	@Deprecated
	public long requestSetEMVTagsWithTagType(byte options, byte sTagNameLen, byte[] sTagName, int lTagName)
	{
		return requestSetEMVTags(options, sTagNameLen, sTagName, lTagName);
	}

	@Override
	public long requestSetEMVTags(byte options, byte sTagNameLen, byte[] sTagName, int lTagName)
	{
		// Sends with delay-ACK 0, the parse flag 1 and no data buffer, and returns the raw code
		// without updating the stored status.
		long retcode = 0;
		byte opt = options;
		int[] opStatus = new int[1];
		
		if((byte)(opt & 0x80) != 0)
		{
			retcode =  MTIPADLIBJ_setGetEMVTagsExEx(deviceHandle, sTagNameLen,opt, sTagName,0,1,null,opStatus);
		}
		else
		{
			retcode = MTIPADLIBJ_setGetEMVTagsExEx(deviceHandle, sTagNameLen, opt, sTagName,0,1,null,opStatus);
		}
		return retcode;
	}

	@Override
	public long requestSetEMVTagsEx(byte options, byte sTagNameLen, byte[] sTagName, int lTagName, int delayACK, int parseData, byte[] dataPack)
	{		
		// The delay-ACK path is used only when the device capability text contains "DR=1" and
		// parseData is 1; otherwise the request goes to the six-argument requestSetEMVTags.
		if(mDeviceCapability.indexOf("DR=1") < 0 || parseData != 1)
		{
			return requestSetEMVTags(options,  sTagNameLen,  sTagName,  lTagName, delayACK, dataPack);
		}
		else
		{
			long retcode = 0;
			int[] opStatus = new int[1];
			
			mMTPPUSCRADataComp.mDelayACK.setReady(false, 25);
			retcode = MTIPADLIBJ_setGetEMVTagsExEx(deviceHandle, sTagNameLen, options, sTagName, delayACK, parseData, dataPack, opStatus);

			// The status is read back from the library, not taken from the call's own out-slot.
			opStatus[0] = (int)getStatusCode();
			
			SyviViaPPUSCRADebug.debugMsg("retcode " + retcode + ", ack " + opStatus[0]);
			
			// A successful call whose status is 0x10 but for which no delay ACK has arrived
			// through onProgressUpdate is reported as 1. Example: retcode 0, status 0x10, slot not
			// ready returns 1.
			if(retcode == 0 && opStatus[0] == 0x10 && !mMTPPUSCRADataComp.mDelayACK.isDataReady())
			{
				retcode = 1;
			}
			return retcode;
		}
	}

	@Override
	public long requestGetEMVTagsEx(byte options, byte sTagNameLen, byte[] sTagName, int lTagName, int delayACK, int parseData, byte[] dataPack)
	{
		// Delegates to the set path unchanged; unlike requestGetEMVTags, the tag slot is not
		// cleared first.
		return requestSetEMVTagsEx(options, sTagNameLen, sTagName, lTagName, delayACK, parseData, dataPack);
	}

	@Override
	@Deprecated
	public long requestGetEMVTagsWithTagType(byte options, byte sTagNameLen, byte[] sTagName, int lTagName)
	{
		return requestGetEMVTags(options, sTagNameLen, sTagName, lTagName);
	}

	@Override
	public long requestSetEMVTags(byte options, byte sTagNameLen, byte[] sTagName, int lTagName, int delayACK, byte[] uData)
	{
		// Clears the delay-ACK slot so onProgressUpdate can mark a fresh one ready during this
		// request.
		mMTPPUSCRADataComp.mDelayACK.setReady(false, 25);
				
		long retcode = 0;
		byte opt = options;
		int[] opStatus = new int[1];
		
		// When bit 0x80 of options is set the byte is sent as given, otherwise 0x00 is sent.
		// Example: 0x81 is sent as 0x81, while 0x01 is sent as 0x00.
		if((byte)(opt & 0x80) != 0)
		{
			retcode = MTIPADLIBJ_setGetEMVTagsExEx(deviceHandle, sTagNameLen, opt, sTagName, delayACK, 1, uData, opStatus);
			// On a result of 1 or a status of 0x10, the delay-ACK slot is checked with
			// isDataReady(10) and the answer is ignored before returning.
			if(retcode == 1 || getStatusCode() == 0x10)
			{
				mMTPPUSCRADataComp.mDelayACK.isDataReady(10);
			}
		}
		else
		{
			retcode = MTIPADLIBJ_setGetEMVTagsExEx(deviceHandle, sTagNameLen, (byte)0x00, sTagName, delayACK, 1, uData, opStatus);
			if(retcode == 1 || getStatusCode() == 0x10)
			{
				mMTPPUSCRADataComp.mDelayACK.isDataReady(10);
			}
		}
		
		return retcode;
	}

	@Override
	public long requestGetEMVTags(byte options, byte sTagNameLen, byte[] sTagName, int lTagName, int delayACK, byte[] uData)
	{
		// Clears the tag slot so getEMVTagsData returns null until onEMVTagsCompleted stores the
		// reply.
		mMTPPUSCRADataComp.mEMATagData.setReady(false, 0);
		return requestSetEMVTags(options, sTagNameLen, sTagName, lTagName, delayACK, uData);
	}

	@Override
	public long requestGetEMVTags(byte options, byte sTagNameLen, byte[] sTagName, int lTagName)
	{
		mMTPPUSCRADataComp.mEMATagData.setReady(false, 0);
		return requestSetEMVTags(options, sTagNameLen, sTagName, lTagName);
	}

	/**
	 * Returns null until onUserDataEntryRequestComplete marks the entry ready. The three fields
	 * are copied into a new object before an optional erase, so erasing does not empty the
	 * returned object.
	 */
	@Override
	public SyviViaPPUSCRAEvent.USER_ENTRY_DATA getUserEntryData(boolean bErase)
	{
		SyviViaPPUSCRAEvent.USER_ENTRY_DATA userEntryData = null;

		if(!mMTPPUSCRADataComp.mUserEntryData.isDataReady())
			return userEntryData;
		
		userEntryData = new SyviViaPPUSCRAEvent.USER_ENTRY_DATA();

		userEntryData.MSRKsn = mMTPPUSCRADataComp.mUserEntryData.MSRKsn;
		userEntryData.EDB = mMTPPUSCRADataComp.mUserEntryData.EDB;
		userEntryData.opStatus = mMTPPUSCRADataComp.mUserEntryData.opStatus;
		
		if(bErase)
			mMTPPUSCRADataComp.mUserEntryData.clearUserEntry();
		
		return userEntryData;
	}

	@Override
	@Deprecated
	public long requestUserDataEntryWithWaitTime(byte entryType, byte minLength, byte maxLength, int[] opStatus)
	{
		return requestUserDataEntry(entryType, minLength, maxLength, opStatus);
	}

	@Override
	public long requestUserDataEntry(byte entryType, byte minLength, byte maxLength, int[] opStatus)
	{
		long retcode = 0;
		try
		{
			// Marks the entry slot not ready before the request; the result arrives later through
			// onUserDataEntryRequestComplete. Any exception returns UNKNOWN.
			mMTPPUSCRADataComp.mUserEntryData.setReady(false, entryType);
			ISyviViaJNIEvent.SyviViaPPUSCRAUserEntryData userEntry =  new ISyviViaJNIEvent.SyviViaPPUSCRAUserEntryData();
			retcode = MTIPADLIBJ_requestUserDataEntryEx(deviceHandle, entryType, minLength, maxLength, userEntry, opStatus);
		}
		catch (Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg("MTIPADRequestUserDataEntry::Exception");
			retcode = ERROR_CODE.UNKNOWN;
		}
		return retcode;
	}

	@Override
	public long requestResponse(
			byte c_Type,
			byte minLen,
			byte maxLen,
			byte selectedCnt) {
		// Clears the key slot so getFnKeyPressed returns 9 until onGetKeyComplete stores the
		// pressed key.
		mMTPPUSCRADataComp.mFnKeyPressedData.setReady(false, c_Type);
		int[] opStat = new int[1];
		MTPPSCRADataPack dataPack = new MTPPSCRADataPack();
		return MTIPADLIBJ_getSelectionResponseEx(deviceHandle, c_Type, minLen, maxLen, selectedCnt, dataPack, opStat);	
	}
	
	@Override
	@Deprecated
	public long requestConfirmSessionWithMode(byte mode, byte[] keyData, int keyLen, byte[] outBuffer, int bufferSize, int[] opStatus)
	{
		return requestConfirmSession(mode, keyData, keyLen, outBuffer, bufferSize, opStatus);
	}

	@Override
	public long requestConfirmSession(byte mode, byte[] keyData, int keyLen, byte[] outBuffer, int bufferSize, int[] opStatus)
	{
		return processOpStatus(MTIPADLIBJ_confirmSessionKeyEx(deviceHandle, mode, keyData, outBuffer, opStatus), (byte)opStatus[0]);
	}

	@Override
	public long requestPIN(byte options, byte sTimeout, byte sMinPINLen, byte sMaxPINLen, byte sPANLen, byte sDUKPTKey, String separator)
	{
		// The separator is stored and the old PIN data is cleared before the request, so
		// sendPinData joins the new fields with this separator and getPINData returns null until
		// onPINRequestComplete.
		mMTPPUSCRADataComp.mFieldSep = separator;
		clearPINData();
		mMTPPUSCRADataComp.mMTUSCRAPINData.setReady(false, options);
		return requestPIN(options, sTimeout, sMinPINLen, sMaxPINLen, sPANLen, sDUKPTKey);
	}

	private long requestPIN(byte options, byte sTimeout, byte sMinPINLen, byte sMaxPINLen, byte sPANLen, byte sDUKPTKey)
	{
		long retcode = 0;
		try
		{
			int[] opStatus = new int[1];
			opStatus[0] = -1;
			
			// The stored status is reset to -1 here; the PIN result arrives through
			// onPINRequestComplete, and only the raw code is returned.
			mMTPPUSCRADataComp.mLongStatusCode = -1; 
			retcode = MTIPADLIBJ_requestPINEx(deviceHandle, options, sTimeout, sMinPINLen, sMaxPINLen, sPANLen, sDUKPTKey, mMTPPUSCRADataComp.mFieldSep, opStatus, mMTPPUSCRADataComp.mMTUSCRAPINData);
			return retcode;
		}
		catch (Exception e)
		{
			
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
			
			retcode = ERROR_CODE.UNKNOWN;
		}
		return retcode;
	}

	@Override
	public long openDevice(String devicePath)
	{
		// A handle still open is closed first, so it is not lost. A nonzero handle means the
		// device opened; any other value returns -1.
		if(deviceHandle != 0)
			closeDevice();
		long hDevice = MTIPADLIBJ_openDeviceEx(devicePath);
		//device is open if device handle not zero
		long retcode = 0;
		if(hDevice != 0)
		{
			// The handle is stored before setAsyncEvent because that method registers event
			// handling only when deviceHandle is nonzero.
			deviceHandle = hDevice;
			retcode = 0;
			setAsyncEvent();

			mDeviceOpen = true;
			// Fills the device-info cache while the device is freshly open.
			getIPADInfo();
			mMTPPUSCRADataComp.ResetData();
			// The connected event is raised on a separate thread, so openDevice returns without
			// waiting for the listener or for the device-information query that
			// onDeviceConnectionStateChanged makes.
			Thread t1 = new Thread()
			{
				public void run(){
				    try{
						SyviViaPPUSCRADebug.debugMsg("device connected!");
						onDeviceConnectionStateChanged(1);
				    }catch(Exception e){
				      SyviViaPPUSCRADebug.debugMsg("update Thread Got UnkownException!");
				    }
				 }
			};
			t1.start();
		}
		else{
			retcode = -1;
			mDeviceOpen = false;
		}
		return retcode;
	}

	@Override
	public long openDevice()
	{
		return openDevice("");
	}

	/**
	 * Clears the info cache and disables events before closing, so no callback arrives for the
	 * handle being released; the handle is zeroed afterwards. If any call throws, the exception is
	 * logged and 0 is returned.
	 */
	@Override
	public long closeDevice()
	{
		long retcode = 0;
		try
		{
			mDevInfo = null;
			SyviViaPPUSCRADebug.debugMsg("closeDevice");
			mDeviceOpen = false;
			MTIPADLIBJ_setEventHandlerEx(deviceHandle, this, DISABLE_ALL_EVENT);
			retcode =  MTIPADLIBJ_closeDeviceEx(deviceHandle);
			deviceHandle = 0;
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg("closeDevice Exception " + e.getLocalizedMessage());
		}
		return retcode;
	}

	@Override
	public boolean isDeviceOpened()
	{
		return mDeviceOpen;
	}

	@Override
	public boolean isDeviceConnected()
	{
		// True only when a handle exists and the library reports the device connected.
		return getDeviceConnectedState() == 1;
	}

	@Override
	public void clearBuffer()
	{
		mMTPPUSCRADataComp.clearBuffer();
	}

	@Override
	public long getStatusCode()
	{
		// Queries the library for the device's status code; it does not return the mLongStatusCode
		// value written by processOpStatus and the callbacks.
		return MTIPADLIBJ_getStatusCodeEx(deviceHandle);
	}

	private void setStatusCode(int statuscode)
	{
		// Writes only the stored status code; getStatusCode does not read it back.
		mMTPPUSCRADataComp.mLongStatusCode = statuscode;
	}

	@Override
	public String getPAN()
	{
		// The value is parsed from the masked tracks, from track 2 first and from track 1 when
		// track 2 yields nothing.
		return getMaskedPAN();
	}

	@Override
	public String getKSN()
	{
		// Holds the KSN last copied by sendCardData or sendPinData; getPINKSN returns the same
		// field.
		return mMTPPUSCRADataComp.mStringKSN;
	}

	@Override
	public String getNextMSRKSN()
	{
		return getKeyInfo(2);
	}

	@Override
	public String getSDKVersion()
	{
		return SDK_VERSION;
	}

	@Override
	public String getNativeSDKVersion()
	{
		return MTIPADLIBJ_getSDKVersion();
	}

	@Override
	public boolean isLibraryRunning()
	{
		// Passes the handle straight to the library, without the zero-handle check that
		// getDeviceConnectedState makes.
		return MTIPADLIBJ_getDeviceConnectedStateEx(deviceHandle);
	}

	@Override
	public String getEncodeType()
	{
		return MTIPADLIBJ_getEncodeTypeEx(deviceHandle);
	}

	@Override
	public String getProductID()
	{
		// Product ID, model, serial and firmware version all come from the cached device info and
		// are "" when the info query fails.
		ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo devinfo = getIPADInfo();
		if(devinfo != null)
			return Integer.toString(devinfo.mIntegerPID);
		return "";
	}

	@Override
	public String getDeviceModel()
	{
		ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo devinfo = getIPADInfo();
		if(devinfo != null)
			return devinfo.mStringModel;
		return "";
	}

	@Override
	public String getDeviceSerial()
	{
		ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo devinfo = getIPADInfo();
		if(devinfo != null)
			return devinfo.mStringSerial;
		return "";
	}

	@Override
	public String geDeviceFirmwareVersion() {
		// Alias of getDeviceFirmwareVersion kept for the interface.
		return getDeviceFirmwareVersion();
	}

	@Override
	public String getDeviceFirmwareVersion()
	{
		ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo devinfo = getIPADInfo();
		if(devinfo != null)
			return devinfo.mStringFirmwareVersion;
		return "";
	}

	@Override
	public String getTrack1() {
		// The non-Masked track getters return the mStringEncTrack fields; the Masked ones return
		// the mStringTrack fields.
		return mMTPPUSCRADataComp.mMTUSCRACardData.mStringEncTrack1;
	}

	@Override
	public String getTrack2(){
		return mMTPPUSCRADataComp.mMTUSCRACardData.mStringEncTrack2;
	}

	@Override
	public String getTrack3() {
		return mMTPPUSCRADataComp.mMTUSCRACardData.mStringEncTrack3;
	}

	@Override
	public String getTrack1Masked() {
		return mMTPPUSCRADataComp.mMTUSCRACardData.mStringTrack1;
	}

	@Override
	public String getTrack2Masked(){
		return mMTPPUSCRADataComp.mMTUSCRACardData.mStringTrack2;
	}

	@Override
	public String getTrack3Masked() {
		return mMTPPUSCRADataComp.mMTUSCRACardData.mStringTrack3;
	}

	@Override
	public String getMaskedTracks() {
		// Joins the three masked tracks with no separator.
		return getTrack1Masked() + getTrack2Masked() + getTrack3Masked();
	}

	@Override
	public String getMagnePrint()
	{
		 return mMTPPUSCRADataComp.mMTUSCRACardData.mStringEncMP;
	}

	public String getTrack2Equivalent()
	{
		// No device data is used; the method always returns "".
		return "";
	}

	@Override
	public String getMagnePrintStatus()
	{
		return mMTPPUSCRADataComp.mMTUSCRACardData.mStringMPSTS;
	}

	@Override
	public String getTrack1DecodeStatus()
	{
		// The status byte is formatted as signed decimal, so a value of 0xFF prints as "-1".
		return String.format("%d", mMTPPUSCRADataComp.mMTUSCRACardData.mByteEncTrack1Status);
	}

	@Override
	public String getTrack2DecodeStatus()
	{
		return String.format("%d", mMTPPUSCRADataComp.mMTUSCRACardData.mByteEncTrack2Status);
	}

	@Override
	public String getTrack3DecodeStatus()
	{
		return String.format("%d", mMTPPUSCRADataComp.mMTUSCRACardData.mByteEncTrack3Status);
	}

	@Override
	public String getLastName()
	{
		return mMTPPUSCRADataComp.mStringLastName;
	}

	@Override
	public String getFirstName()
	{
		return mMTPPUSCRADataComp.mStringFirstName;
	}

	@Override
	public String getMiddleName()
	{
		return mMTPPUSCRADataComp.mStringMiddleName;
	}

	@Override
	public String getExpDate()
	{
		// Reads the four characters after the first '=' of masked track 2, for example
		// ";1234=2512..." gives "2512". Only when track 2 is empty does it read the four
		// characters after the last '^' of track 1, for example "%B1234^NAME^2512..." gives
		// "2512". A nonempty track 2 that does not start with ';' returns "" without trying track
		// 1, and a track too short for the substring is caught and returns "".
		String expDate = "";
		
		String track = getTrack2Masked();
		
		try
		{
			if(track.length() > 0)
			{// track 2
				if(track.startsWith(";")){// ISO Format
					int index2 = track.indexOf('=');
					if(index2 >= 0)
						expDate = track.substring(index2+1, index2+5);
				}	
			}
			else
			{// track 1
				track = getTrack1Masked();
				if(track.length() > 0)
				{
					if(track.startsWith("%")){// ISO Format
						int index2 = track.lastIndexOf('^');
						if(index2 >= 0)
							expDate = track.substring(index2+1, index2+5);
					}
				}
			}
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
		}
		return expDate;
	}

	@Override
	public String getEPB()
	{
		return mMTPPUSCRADataComp.mMTUSCRAPINData.mStringEPB;
	}

	@Override
	public String getPINKSN()
	{
		return mMTPPUSCRADataComp.mStringKSN;
	}

	@Override
	public String getPINStatusCode()
	{
		// Returns the library's current status code as text, not a value stored with the PIN data.
		return Long.toString(getStatusCode());
	}

	public long getMagnePrintLength()
	{
		// Counts two characters per byte, so a 112-character value gives 56. An empty value gives
		// 0, and an exception such as a null value gives -1.
		long retcode = 0;
		try
		{
			if(getMagnePrint().length()>0)
				retcode = getMagnePrint().length()/2;
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
			retcode = -1;
		}
		return retcode;
	}

	@Override
	public long sendBitmap(byte mode, byte startRow, byte[] bitmap, int[] opStatus) {
		return MTIPADLIBJ_sendBitmapEx(deviceHandle, mode, startRow, bitmap, opStatus);
	}

	@Override
	public long sendBigBlockData(byte mode, byte[] data, int[] opStatus) {
		return MTIPADLIBJ_sendBlockDataEx(deviceHandle, mode, data, opStatus);
	}

	@Override
	@Deprecated
	public long requestSmartCardWithCardType(byte	cardType,
											byte	timeout,
											byte	voltage,
											byte	tracks,
											byte	options,
											byte[]	responseBuffer,
											byte	sizeInterfaceDeviceInfo,
											byte[]	interfaceDeviceInfo,
											byte[] aidLen) {
		return requestSmartCard(cardType, timeout, voltage, tracks, options, responseBuffer, sizeInterfaceDeviceInfo, interfaceDeviceInfo, aidLen);
	}

	@Override
	public long requestSmartCard(byte	cardType,
								 byte	timeout,
								 byte	voltage,
								 byte	tracks,
								 byte	options,
								 byte[]	responseBuffer,
								 byte	sizeInterfaceDeviceInfo,
								 byte[]	interfaceDeviceInfo,
								 byte[] aidLen) {
		// Clears the EMV-complete slot so getEMVCompleteData returns null until onEMVCompleteData
		// stores new data.
		mMTPPUSCRADataComp.mEMVCompleteData.setReady(false, timeout + voltage);
		return MTIPADLIBJ_requestSmartCardEx(deviceHandle, cardType, timeout, voltage, tracks, options, responseBuffer, sizeInterfaceDeviceInfo, interfaceDeviceInfo, aidLen);
	}

	@Override
	public long confirmAmount(byte cardType, byte tracks, int[] opStatus) {
		// The reply pack is local and discarded; the keypress result is only logged through
		// opStatus.
		long retCode;

		MTPPSCRADataPack dataPtr = new MTPPSCRADataPack();
		retCode = MTIPADLIBJ_confirmAmountEx(deviceHandle, cardType, tracks,
				dataPtr, opStatus);

		SyviViaPPUSCRADebug.debugMsg("- confirmAmount keyPress: , opStatus:"+opStatus[0]);

		return retCode;
	}

	public long getCardSwipeStatus() {
		byte[] cardStat = new byte[1];
		MTIPADLIBJ_getCardSwipeStatusEx(deviceHandle, cardStat);
		// Returns the status byte with its sign, so 0xFF reads as -1, whereas getSessionState
		// masks to 0..255 and returns 255.
		return cardStat[0];
	}

	@Override
	public long getSessionState() {
		byte[] sessionState = new byte[1];
		MTIPADLIBJ_getSessionStateEx(deviceHandle, sessionState);
		return 0xFF & sessionState[0];
	}

	public long getCardDataStatus() {
		byte[] data = new byte[1];
		MTIPADLIBJ_getCardDataStatusEx(deviceHandle, data);
		return data[0];
	}
	
	@Override
	public long endL1Session(int[] opStatus) {
		return MTIPADLIBJ_endL1SessionEx(deviceHandle, opStatus);
	}

	@Override
	public byte[] getBINTableData() {
		MTPPSCRADataPack dataPack = new MTPPSCRADataPack();
		byte[] data = null;
		int[] opStatus = new int[1];
		long retCode = MTIPADLIBJ_getBINTableDataEx(deviceHandle, dataPack, opStatus);
		// The status is stored even when the call fails; data is returned only for a zero result
		// and is null otherwise.
		mMTPPUSCRADataComp.mLongStatusCode = opStatus[0];
		if (retCode == 0) {
			data = dataPack.getData(false);
		}
		return data;
	}
	
	@Override
	public long setBINTableData(byte[] data, byte length, int[] opStatus) {
		return MTIPADLIBJ_setBINTableDataEx(deviceHandle, length, data, opStatus);
	}

	@Override
	public SyviViaPPUSCRAEvent.IPADDevInfo getIPADInfoData() {
		// Copies the cached info into the event-type structure; null when the info query fails.
		ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo devInfo = getIPADInfo();
		if (devInfo != null) {
			SyviViaPPUSCRAEvent.IPADDevInfo infoDev = new SyviViaPPUSCRAEvent.IPADDevInfo();
			infoDev.Model = devInfo.mStringModel;
			infoDev.Serial = devInfo.mStringSerial;
			infoDev.FWVersion = devInfo.mStringFirmwareVersion;
			infoDev.Version = devInfo.mIntegerVersion;
			infoDev.PID = devInfo.mIntegerPID;
			infoDev.VID = devInfo.mIntegerVID;
			infoDev.DevicePath = devInfo.mStringDevicePath;
			return infoDev;
		}
		return null;
		
	}

	@Override
	public long selectCreditDebit(byte keyId, byte selectedCnt) {
		MTPPSCRADataPack dataPack = new MTPPSCRADataPack();
		int[] opStatus = new int[1];
		return MTIPADLIBJ_selectCreditDebitEx(deviceHandle, keyId, selectedCnt, dataPack, opStatus);
	}

	@Override
	public long requestSignature(byte c_Type, byte minLen, byte maxLen) {
		// Clears the signature slot and its length, raw bytes and short view before the request,
		// so getSignatureData returns null until onSignatureArrived and then rebuilds the short
		// view from the new bytes.
		mMTPPUSCRADataComp.m_SIG_DATA.setReady(false, c_Type); 
		MTPPSCRADataPack dataPack = new MTPPSCRADataPack();
		int[] opStat = new int[1];
		mMTPPUSCRADataComp.m_SIG_DATA.Sig_Length = 0;
		mMTPPUSCRADataComp.m_SIG_DATA.Data = null;
		mMTPPUSCRADataComp.m_SIG_DATA.SigData = null;
		return MTIPADLIBJ_requestSignatureExEx(deviceHandle, c_Type, minLen, maxLen, dataPack, opStat);
	}

	@Override
	public SyviViaPPUSCRAEvent.PIN_DATA getPINData() {
		// Null until onPINRequestComplete marks the PIN slot ready; the three fields are then
		// copied into a new object.
		if(!mMTPPUSCRADataComp.mMTUSCRAPINData.isDataReady())
			return null;
		
		SyviViaPPUSCRAEvent.PIN_DATA pinData = new SyviViaPPUSCRAEvent.PIN_DATA();

		pinData.opStatus = mMTPPUSCRADataComp.mMTUSCRAPINData.mByteStatusCode;
		pinData.KSN = mMTPPUSCRADataComp.mMTUSCRAPINData.mStringKSN;
		pinData.EPB = mMTPPUSCRADataComp.mMTUSCRAPINData.mStringEPB;
		return pinData;
	}

	/**
	 * With no listener nothing is stored or sent. On success the text is KSN, EPB and status byte
	 * joined by the separator, for example "k,e,0" with separator ",", and the device status is
	 * stored. On failure the KSN and status are stored unless the status is -1, and the code goes
	 * to onError.
	 */
	private void sendPinData(long retcode, int opStatus, String separator)
	{
		if(mEvMTUSCRA == null)
			return;
			
		if(retcode == 0)
		{
			String stringDecData = "";
			
			//Get PIN complete Data			
		    mMTPPUSCRADataComp.mStringKSN = mMTPPUSCRADataComp.mMTUSCRAPINData.mStringKSN;

			stringDecData += mMTPPUSCRADataComp.mMTUSCRAPINData.mStringKSN;
	    	stringDecData += separator + mMTPPUSCRADataComp.mMTUSCRAPINData.mStringEPB;
	    	stringDecData += separator + mMTPPUSCRADataComp.mMTUSCRAPINData.mByteStatusCode;
			
			mMTPPUSCRADataComp.mLongStatusCode = opStatus;
			
			mEvMTUSCRA.onPINRequestComplete(stringDecData);		
		}
		else
		{
			if(opStatus != -1)
			{
				mMTPPUSCRADataComp.mStringKSN = mMTPPUSCRADataComp.mMTUSCRAPINData.mStringKSN;
				mMTPPUSCRADataComp.mLongStatusCode = opStatus;
			}
			
			mEvMTUSCRA.onError((int)retcode);
		}		
	}
	
	
	@Override
	public long getDeviceConnectedState() {
		// Returns 0 for no handle or when the query throws, and 1 or 0 otherwise; the worker
		// thread polls this.
		long connected = 0;
		if (deviceHandle == 0)
			return connected;
		try
		{
			boolean conn = MTIPADLIBJ_getDeviceConnectedStateEx(deviceHandle);
			SyviViaPPUSCRADebug.debugMsg("connected : " + conn);
			connected = conn ? 1 : 0;
		}
		catch (Exception e)
		{
		}
		return connected;
	}

	public long getDeviceState(byte[] deviceStateData) {
		long retcode = 0;
		// Follows the same rule as processOpStatus: status stored on success, or on failure when
		// the status is not -1; otherwise the code goes to the listener's onError.
		int[] opStatus = new int[1];

		opStatus[0] = -1;
		byte[] bdata = new byte[10];
		
		try
		{
			retcode = MTIPADLIBJ_getDeviceStateEx(deviceHandle, bdata, opStatus);
			if(retcode == 0)
			{	mMTPPUSCRADataComp.mLongStatusCode = opStatus[0];
			}
			else
			{
				if(opStatus[0] != -1)
				{
				mMTPPUSCRADataComp.mLongStatusCode = opStatus[0];					
				}
				else
					mEvMTUSCRA.onError((int)retcode);
			}
		}
		catch(Exception e){}
		
		return retcode;
	}

	public void clearCardData()
	{
		mMTPPUSCRADataComp.mMTUSCRACardData.clearAll();
		// The names are reset to "" because parseNameFromISO appends to the first name instead of
		// assigning it.
		mMTPPUSCRADataComp.mStringFirstName = mMTPPUSCRADataComp.mStringMiddleName = mMTPPUSCRADataComp.mStringLastName = "";
	}

	public void clearPINData()
	{
		mMTPPUSCRADataComp.mMTUSCRAPINData.clearAll();
	}
	
	public SyviViaPPUSCRACardData getCardData() {
		return mMTPPUSCRADataComp.mMTUSCRACardData;
	}

	public long getTrack1Length() {
		return mMTPPUSCRADataComp.mMTUSCRACardData.mByteEncTrack1Length;
	}

	public long getTrack2Length()
	{
		return mMTPPUSCRADataComp.mMTUSCRACardData.mByteEncTrack2Length;
	}

	public long getTrack3Length()
	{
		return mMTPPUSCRADataComp.mMTUSCRACardData.mByteEncTrack3Length;
	}

	public long getTrack1MaskedLength() {
		return mMTPPUSCRADataComp.mMTUSCRACardData.mByteTrack1Length;
	}

	public long getTrack2MaskedLength()
	{
		return mMTPPUSCRADataComp.mMTUSCRACardData.mByteTrack2Length;
	}

	public long getTrack3MaskedLength()
	{
		return mMTPPUSCRADataComp.mMTUSCRACardData.mByteTrack3Length;
	}

    private String buildCardData(String separator)
    {
    	String stringCardData = "";
    	SyviViaPPUSCRACardData data = mMTPPUSCRADataComp.mMTUSCRACardData;
    	// The fields in the order decodeCardData reads them, joined by the separator.
    	Object[] fields = { data.mByteDataType, data.mByteOperationStatus, data.mByteCardStatus, data.mByteCardType,
    			data.mByteEncMPStatus, data.mByteTrack1Status, data.mByteTrack2Status, data.mByteTrack3Status,
    			data.mByteEncTrack1Status, data.mByteEncTrack2Status, data.mByteEncTrack3Status, data.mStringMPSTS,
    			data.mStringEncMP, data.mStringKSN, data.mStringTrack1, data.mStringTrack2, data.mStringTrack3,
    			data.mStringEncTrack1, data.mStringEncTrack2, data.mStringEncTrack3 };
    	// The first field gets no leading separator, so the 20 fields are joined by 19 separators,
    	// for example "1,0,..." with ","; the result is also kept in mStringCardData.
    	for (int i = 0; i < fields.length; i++)
    		stringCardData += (i == 0 ? "" : separator) + fields[i];
    	mMTPPUSCRADataComp.mStringCardData = stringCardData;
    	return stringCardData;
    }
    
	/**
	 * Device info is fetched once per open device and cached until closeDevice clears mDevInfo. A
	 * failed query returns null and caches nothing, so the next call queries again.
	 */
	private ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo getIPADInfo() {
		if (mDevInfo == null) {
			mDevInfo = new ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo();
			if (getIPADInfo(mDevInfo) == 0)
				return mDevInfo;
			else
				return mDevInfo = null;
		} else
			return mDevInfo;
	}

	private long getIPADInfo(ISyviViaJNIEvent.SyviViaPPUSCRAIPADDeviceInfo deviceInfo) {
		long retcode = -1;
		try {
			// The call's return code is also stored as the status code; an exception leaves -1,
			// which makes getIPADInfo drop the cache.
			retcode = MTIPADLIBJ_getIPADInfoEx(deviceHandle, deviceInfo);
			
			mMTPPUSCRADataComp.mLongStatusCode = retcode;
		} catch (Exception e) {
		}
		return retcode;
	}
	
	private void parseNameFromISO()
	{
		SyviViaPPUSCRADebug.debugMsg("parseNameFromISO ");
		
		String stringLastName = "";
		String[] nameWords = null;
		
		try
		{
			// The name is taken from the text between the first and second '^' of masked track 1
			// and split on '/'. An empty track leaves a single empty part, so only an empty first
			// name is set, while a track without '^' throws and is caught.
			String trackData = getTrack1Masked();
			
			if (trackData.length() > 0)
			{
				stringLastName = trackData.split("\\^")[1];
			}

			String[] nameParts = stringLastName.split("/");
			
			// With three or more parts, the first part is the last name and the rest are joined
			// with '/' into the first name. Example: "DOE/JOHN/X" gives last "DOE" and first
			// "JOHN/X".
			if (nameParts.length > 2)
			{
				mMTPPUSCRADataComp.mStringLastName = nameParts[0];

				for (int i = 1; i < nameParts.length; i++)
				{
					if (mMTPPUSCRADataComp.mStringFirstName.length() == 0)
						mMTPPUSCRADataComp.mStringFirstName = mMTPPUSCRADataComp.mStringFirstName + nameParts[i];
					else
						mMTPPUSCRADataComp.mStringFirstName = mMTPPUSCRADataComp.mStringFirstName + "/" + nameParts[i];
				}
			} 
			else if (nameParts.length > 1)
			{
                // With two parts, a track starting "%B59" drops the first three characters of the
                // last name; the second part splits at its first space into first and middle
                // names. Example: "DOE/JOHN A" gives last "DOE", first "JOHN" and middle "A".
                if (trackData.startsWith("%B59"))
                {
                	stringLastName = nameParts[0];
                	mMTPPUSCRADataComp.mStringLastName = stringLastName.substring(3);
                }
                else
                	mMTPPUSCRADataComp.mStringLastName = nameParts[0];
                	
                nameWords = nameParts[1].split(" ", 2);

                mMTPPUSCRADataComp.mStringFirstName = nameWords[0];

                if (nameWords.length > 1)
                	mMTPPUSCRADataComp.mStringMiddleName = nameWords[1];
			} 
			else if (nameParts.length == 1)
			{
				// Without '/', up to three space-separated words are read: the first word is the
				// first name, a second word becomes the last name only when there are exactly two
				// words, and with three the third word becomes the middle name. Example: "JOHN
				// DOE" gives first "JOHN" and last "DOE".
				nameWords = nameParts[0].split(" ", 3);

                if (nameWords.length > 0)
                	mMTPPUSCRADataComp.mStringFirstName = nameWords[0];

				if (nameWords.length == 2)
					mMTPPUSCRADataComp.mStringLastName = nameWords[1];
				
                else if (nameWords.length > 2)
                	mMTPPUSCRADataComp.mStringMiddleName = nameWords[2];
			}
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
		}
	}

	private void parseNameFromAAMVA()
	{
		SyviViaPPUSCRADebug.debugMsg("parseNameFromAAMVA ");
		
		try
		{
			String stringName = "";
			String stringLastName = "";
			String retStringName = "";

			int index = 15;
			int strLen = 0;
			int i = 0;

			stringName = getTrack1Masked();

			if (stringName.length() > 0 && stringName.startsWith("%"))
			{
				// Copying starts after the first '^' when it lies before position 16, otherwise
				// after position 15; a track with no '^' gives -1 and so starts at index 0.
				index = stringName.indexOf("^");

				if (index < 16) {
					i = index;
				} else {
					i = 15;
				}

				// name runs up to the next '^', at most 35 characters
				while (i < stringName.length() && strLen <= 34) {
					int indexSub = stringName.substring(i + 1, i + 2).indexOf("^");

					if (indexSub != -1) {
						break;
					}

					stringLastName = stringName.substring(i + 1, i + 2);
					strLen++;
					retStringName += stringLastName;
					i++;

				}
			}

			// Parts split on '$' are assigned in order as last, first and middle name, as far as
			// they are present; "DOE$JOHN$A" sets all three.
			String[] spltName = retStringName.split("\\$");

			if (spltName.length > 2)
			{
				mMTPPUSCRADataComp.mStringLastName = spltName[0];
				mMTPPUSCRADataComp.mStringFirstName = spltName[1];
				mMTPPUSCRADataComp.mStringMiddleName = spltName[2];
			}
			else if (spltName.length > 1)
			{
				mMTPPUSCRADataComp.mStringLastName = spltName[0];
				mMTPPUSCRADataComp.mStringFirstName = spltName[1];
			}
			else if (spltName.length > 0)
			{
				mMTPPUSCRADataComp.mStringLastName = spltName[0];									
			}
		}
		catch(Exception e)
		{
		}
	}
	
	private void parseNameFromTrack1() {
		SyviViaPPUSCRADebug.debugMsg("parseNameFromTrack1 ");

		try
		{	
			// Card type 2 is parsed as AAMVA directly. Other types are parsed as ISO and fall back
			// to AAMVA when both first and last names come out blank.
			if(mMTPPUSCRADataComp.mMTUSCRACardData.mByteCardType == 2)// AAMVA
				parseNameFromAAMVA();
			else
			{
				parseNameFromISO();
				
				if((mMTPPUSCRADataComp.mStringFirstName.trim().length() == 0) && (mMTPPUSCRADataComp.mStringLastName.trim().length() == 0)) // fall back to AAMVA
					parseNameFromAAMVA();
			}
		}
		catch(Exception e){
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
		}
	}

	private String getMaskedPAN()
	{
		String stringPan = "";
		stringPan = getPANFromMaskedTrack2();
		if(stringPan.trim().length() == 0){
			stringPan = getPANFromMaskedTrack1();
		}
		return stringPan;
	}
	
	private String getPANFromMaskedTrack1() {
		String stringPan = "";
		
		String stringTrack = ""; 
		int startIndex = 0;
		int endIndex = 0;
		
		
		try
		{
			stringTrack = getTrack1Masked();
			if(stringTrack.length() > 0){
				startIndex = stringTrack.indexOf("%");
				endIndex = stringTrack.indexOf("^");
				
				if(startIndex != -1 && endIndex != -1)
					stringPan = stringTrack.substring(startIndex+2, endIndex);// skip format code
			}
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
		}

		return stringPan;
	}

	private String getPANFromMaskedTrack2() {
		String stringPan = "";

		String stringTrack = ""; 
		int startIndex = 0;
		int endIndex = 0;
		
		try
		{
			stringTrack = getTrack2Masked();
			
			if(stringTrack.length() > 0){
				startIndex = stringTrack.indexOf(";");
				endIndex = stringTrack.indexOf("=");
				
				if(startIndex != -1 && endIndex != -1)
					stringPan = stringTrack.substring(startIndex+1, endIndex);// exclude ';'
			}
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
		}
		return stringPan;
	}

	@Override
	public long requestClearTextUserDataEntry(byte entryType, byte minLength, byte maxLength, int[] opStatus) {
		// The entry itself arrives later through onClearTextUserDataEntry; the object passed here
		// is not read afterwards.
		Object clearTextUserData = new Object();
		return MTIPADLIBJ_requestClearTextDataEntryEx(deviceHandle, entryType, minLength, maxLength, clearTextUserData, opStatus);
	}

	@Override
	@Deprecated
	public long requestClearTextUserDataEntryWithWaitTime(byte entryType, byte minLength, byte maxLength, int[] opStatus)
	{
		return requestClearTextUserDataEntry(entryType, minLength, maxLength, opStatus);
	}

	@Override
	public byte[] getEMVTagsData(boolean clear) {
		// These slot getters return null until the matching callback marks the slot ready, and
		// pass the flag through to getData, which decides whether the slot is cleared.
		if(!mMTPPUSCRADataComp.mEMATagData.isDataReady())
			return null;
		
		return mMTPPUSCRADataComp.mEMATagData.getData(clear);
	}

	@Override
	public byte[] getCAPublicKeyData(boolean b) {
		if(!mMTPPUSCRADataComp.mCAPublicKeyData.isDataReady())
			return null;

		return mMTPPUSCRADataComp.mCAPublicKeyData.getData(b);
	}

	@Override
	public byte[] getEMVCompleteData(boolean b) {
		if(!mMTPPUSCRADataComp.mEMVCompleteData.isDataReady())
			return null;

		return mMTPPUSCRADataComp.mEMVCompleteData.getData(b);
	}

	@Override
	public byte[] getAPDUData(boolean b) {
		if(!mMTPPUSCRADataComp.mAPDUData.isDataReady())
			return null;

		return mMTPPUSCRADataComp.mAPDUData.getData(b);
	}

	@Override
	public byte[] getPowerUpICC(boolean b) {
		if(!mMTPPUSCRADataComp.mPowerUPICCData.isDataReady())
			return null;
		
		return mMTPPUSCRADataComp.mPowerUPICCData.getData(b);
	}

	@Override
	public byte[] getEMVTransactionComplete(boolean b) {
		if(!mMTPPUSCRADataComp.mEMVTransactionCompleteData.isDataReady())
			return null;

		return mMTPPUSCRADataComp.mEMVTransactionCompleteData.getData(b);
	}

	@Override
	public long getFnKeyPressed() {
		if(!mMTPPUSCRADataComp.mFnKeyPressedData.isDataReady())
			return 9; 
		
		return 0xFF & mMTPPUSCRADataComp.mFnKeyPressedData.opStatus;			
	}	
	
	@Deprecated
	public String sendCommand(String cmd){
		String[] strings={"NO DATA"};
		// The "NO DATA" entry is always overwritten, so the result is the library's reply string
		// as is.
		strings[0]=MTIPADLIBJ_SendCommandEx(deviceHandle, cmd, 0);
		
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<strings.length; i++)
			sb.append(strings[i]);
		return sb.toString();
	}
	
	@Override
	public String getDeviceList()
	{
		// The library is loaded here as well, so the device list can be read before init; a link
		// failure returns "".
		SetupLoadJNILib(true);
		try
		{
			return MTIPADLIBJ_getDeviceList();
		}
		catch(UnsatisfiedLinkError e)
		{
			SyviViaPPUSCRADebug.debugMsg("UnsatisfiedLinkError:" + e.getLocalizedMessage());
		}
		return "";
	}

	@Override
	public boolean isDeviceSRED()
	{
		return MTIPADLIBJ_isDeviceSREDEx(deviceHandle);
	}

	
	@Override
	public String getKeyInfo(int keyType)
	{
		return MTIPADLIBJ_getKeyInfoEx(deviceHandle, keyType);
	}

	@Override
	public AMKInfo getAMKInfo()
	{
		AMKInfo amkInfo = new AMKInfo();
		
		try
		{
			amkInfo.StatusCode = 0;
			
			// Key type 9 is read as hex text, and a reply of 6 characters or fewer returns null.
			// Byte 2 becomes StatusCode. Beyond 3 bytes, characters 8 to 13 become the KCV. Beyond
			// 4 bytes, the bytes from character 16 on are decoded as text into KeyLabel. Any
			// exception returns null.
			String keyInfo = MTIPADLIBJ_getKeyInfoEx(deviceHandle, 9);
			
			if(keyInfo.length() <= 6)
				return null;
			
			byte[] keyInfoBytes = convertHexStrToByteArray(keyInfo);
			
			amkInfo.StatusCode = keyInfoBytes[2];
			if(keyInfoBytes.length > 3)
				amkInfo.KCV = keyInfo.substring(8,14);
			
			if(keyInfoBytes.length > 4)
			{
				amkInfo.KeyLabel = new String(convertHexStrToByteArray(keyInfo.substring(16, keyInfo.length())));
			}
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg("getAMKInfo exception");
			return null;
		}
		
		return amkInfo;
	}
	
	@Override
	public long updateFirmware(byte[] data, int[] opStatus) {
		// The length is logged before the call, so a null array throws here before reaching the
		// library.
		SyviViaPPUSCRADebug.debugMsg("updateFirmware data len:=" + data.length);		
		return MTIPADLIBJ_updateFirmwareEx(deviceHandle, data, opStatus);
	}

	private boolean stopAllThread() {
		// Only the connection poller is stopped; the thread started by openDevice is not tracked.
		stopWorkerThread();
		return true;
	}
	
	private boolean startWorkerThread() {
		SyviViaPPUSCRADebug.debugMsg("startWorkerThread: START!");
		// A second call while a poller exists starts nothing new.
		if (mWorkerThread == null) {
			SyviViaPPUSCRADebug.debugMsg("start(): creating thread");
			mWorkerThread = new Thread() {
			    public void run(){
			    	try
			    	{
			    		mbWorkerThreadStop = false;
			    		long lLastConnStatus = 0;
						long lConnStatus = 0;
						SyviViaPPUSCRADebug.debugMsg("Worker Thread: START!");
						// Polls every 5 seconds. The last state starts at 0, so the first
						// connected poll reports 1, and a later poll of 0 leaves the loop. Leaving
						// the loop for any reason, including interruption or the stop flag, closes
						// the device and reports state 0.
						while(!Thread.interrupted() && mbWorkerThreadStop == false){
							try
							{
								lConnStatus = getDeviceConnectedState();
								if(lConnStatus != lLastConnStatus)
								{
									lLastConnStatus = lConnStatus;
									if(lLastConnStatus == 0)
										break; //Get out of loop - device disconnected
									
									onDeviceConnectionStateChanged((int)lConnStatus); //device is connected update the user
								}
								Thread.sleep(5000);
							}
							catch(InterruptedException ie)
							{
								SyviViaPPUSCRADebug.debugMsg("Worker Thread Got InterruptedException!");
								break;
							}
						}
						SyviViaPPUSCRADebug.debugMsg("Worker Thread: END!");
						mWorkerThread = null;
						closeDevice();
						onDeviceConnectionStateChanged(0); 
	      			}catch(Exception e){
	      				SyviViaPPUSCRADebug.debugMsg("Worker Thread Got UnkownException!");
	      			}
			     }
			};
			mWorkerThread.start();
		}
		SyviViaPPUSCRADebug.debugMsg("startWorkerThread: END!");
		return true;
	}
	
	private boolean stopWorkerThread() {
		try{
			// The flag plus interrupt cuts the 5-second sleep short, and join waits for the
			// thread's close and disconnect report. It must not be called from the poller thread
			// itself, since that thread would then wait on its own end.
			if(mWorkerThread != null){
				mbWorkerThreadStop = true;
				mWorkerThread.interrupt();
				mWorkerThread.join();
				mWorkerThread = null;
			}
		}catch(Exception e){
			
		}
		return true;
	}
	
	@Override
	protected void onDataReady(byte[] data) {
		if(mEvMTUSCRA == null)
			return;
			
		mEvMTUSCRA.onDataReady(data);
	}
	
	@Override
	protected void onCardRequestComplete(int[] nDataSizes, byte[] data) {
		
		try
		{
			// The raw sizes and bytes are decoded into the card slot before sendCardData builds
			// the text from them.
			mMTPPUSCRADataComp.decodeCardData(nDataSizes, data);
			
			SyviViaPPUSCRADebug.debugMsg("RequestCard Result = " + mMTPPUSCRADataComp.mMTUSCRACardData.mByteOperationStatus);
			
			// The ready flag is set only after the listener has been notified, so getCardDataInfo
			// called inside that notification still returns null.
			sendCardData(0, mMTPPUSCRADataComp.mLongStatusCode, mMTPPUSCRADataComp.mFieldSep);
			
			mMTPPUSCRADataComp.mMTUSCRACardData.setReady(true, 0);
			
		}
		catch(Exception e)
		{
			SyviViaPPUSCRADebug.debugMsg(e.getLocalizedMessage());
		}
	}
	
	@Override
	protected void onUserDataEntryRequestComplete(int[] nDataSizes, byte[] data) {
		int index = 0;
		byte opStat = 0;

		// An optional leading status byte is read when the first size is 1. Because it occupies
		// one byte, the entry index then matches the byte offset. Example: sizes {1,20,32} read
		// the status from data[0], the KSN from data[1..20] and the EDB from data[21..52].
		if (index < nDataSizes.length)
			if (nDataSizes[index] == 1)
				opStat = data[index++];
		mMTPPUSCRADataComp.mUserEntryData.opStatus = opStat;

		int offset = index;
		mMTPPUSCRADataComp.mUserEntryData.MSRKsn = new String(data, offset,
				nDataSizes[index]);
		offset += nDataSizes[index++];

		mMTPPUSCRADataComp.mUserEntryData.EDB = new String(data, offset,
				nDataSizes[index]);
		offset += nDataSizes[index++];
		
		mMTPPUSCRADataComp.mUserEntryData.setReady(true, 0);
		
		if (mEvMTUSCRA != null)
			mEvMTUSCRA.onUserDataEntry(mMTPPUSCRADataComp.mUserEntryData);
		
		SyviViaPPUSCRADebug.debugMsg("onUserDataEntryRequestComplete size: " + nDataSizes.length);
	}
	
	@Override
	protected void onPINRequestComplete(String ksn, String epb, short result) {
		SyviViaPPUSCRADebug.debugMsg("onPINRequestComplete: ksn=" + ksn + ", epb=" + epb+ ", status=" + result);
		// The PIN slot is filled and marked ready before sendPinData runs, so getPINData works
		// from within the listener's onPINRequestComplete.
		mMTPPUSCRADataComp.setKSN(ksn);
		mMTPPUSCRADataComp.setEPB(epb);
		mMTPPUSCRADataComp.setOpStatus(result);
		mMTPPUSCRADataComp.mMTUSCRAPINData.setReady(true, 0);
		setStatusCode(result);
		sendPinData(0, result, mMTPPUSCRADataComp.mFieldSep);
	}
	
	@Override
	protected void onSignatureCaptureComplete(int[] nDataSizes, byte[] data) {
		int index = 0;
		byte opStat = 0;

		// Layout: an optional one-byte status, then the signature bytes. Example: sizes {1,300}
		// read the status from data[0] and the signature from data[1..300]; when no bytes follow
		// the status, the signature is null.
		if (index < nDataSizes.length)
			if (nDataSizes[index] == 1)
				opStat = data[index++];

		int offset = index;

		byte[] sig = null;
		if (offset < data.length)
			sig = Arrays.copyOfRange(data, offset, offset + nDataSizes[index]);

		setStatusCode(opStat);
		onSignatureArrived(opStat, sig);
		SyviViaPPUSCRADebug.debugMsg("onSignatureCaptureComplete size: " + nDataSizes.length);
	}

	@Override
	public SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA getClearTextUserDataEntry(boolean bErase) {
		SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA obj = new SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA();
		// The data is copied, so clearing with bErase does not change the returned object. Before
		// an entry arrives, and after an erase, data is null.
		obj.opStatus = mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.opStatus;
		// The stored copy survives until erased by getClearTextUserDataEntry.
		obj.dataLen = mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.dataLen;
		obj.userDataMode = mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.userDataMode;
		if (mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.data != null)
			obj.data = Arrays.copyOfRange(mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.data, 0, mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.data.length);

		if (bErase)
			mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.clear();
		return obj;
	}

	@Override
	protected void onClearTextUserDataEntry(int[] nDataSizes, byte[] data) {
		int index = 0;
		byte opStat = 0;
		byte userDataMode = 0;
		byte dataLen = 0;
		
		// Up to three one-byte leading fields are read in order (status, mode, length), each only
		// when its size is 1. Example: sizes {1,1,1,5} take them from data[0..2] and the entry
		// from data[3..7].
		if (index < nDataSizes.length)
			if (nDataSizes[index] == 1)
				opStat = data[index++];

		if (index < nDataSizes.length)
			if (nDataSizes[index] == 1)
				userDataMode = data[index++];

		if (index < nDataSizes.length)
			if (nDataSizes[index] == 1)
				dataLen = data[index++];

		mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.opStatus = 0xff & opStat;
		mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.data = Arrays.copyOfRange(data, index, index + nDataSizes[index]);
		mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.userDataMode = userDataMode;
		mMTPPUSCRADataComp.mCLEAR_TEXT_USER_ENTRY_DATA.dataLen = dataLen;
		
		if (mEvMTUSCRA == null)
			return;
			
		// The listener receives its own copy, separate from the stored one, so changes on either
		// side do not affect the other.
		SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA obj = new SyviViaPPUSCRAEvent.CLEAR_TEXT_USER_ENTRY_DATA();

		obj.opStatus = 0xff & opStat;
		obj.data = Arrays.copyOfRange(data, index, index + nDataSizes[index]);
		obj.userDataMode = userDataMode;
		obj.dataLen = dataLen;

		mEvMTUSCRA.onClearTextUserDataEntry(obj);
	}

	//SyviViaPPUSCRA
	@Override
	protected void onDeviceStateUpdated(ISyviViaJNIEvent.DeviceState deviceState) {
		if(mEvMTUSCRA == null)
			return;
		
		// The zero result and status arguments are ignored by getDeviceState, which converts only
		// the state fields.
		mEvMTUSCRA.onDeviceStateUpdated(getDeviceState(0, 0, deviceState));
	}
	
	@Override
	protected void onGetKeyComplete(int[] nDataSizes, byte[] data) {
		int index = 0;
		byte opStat = 0;
		byte keyHit = 0;

		// The pressed key is stored and marked ready even without a listener, but the status code
		// is set only when a listener exists.
		if (index < nDataSizes.length)
			if (nDataSizes[index] == 1)
				opStat = data[index++];

		if (index < nDataSizes.length)
			if (nDataSizes[index] == 1)
				keyHit = data[index++];

			mMTPPUSCRADataComp.mFnKeyPressedData.opStatus = keyHit;
			mMTPPUSCRADataComp.mFnKeyPressedData.setReady(true, 0);
			
		if(mEvMTUSCRA == null)
			return;
		
		setStatusCode((int)opStat);
		mEvMTUSCRA.onKeyInput((short) opStat, keyHit);
	}

	@Override
	protected void onEMVCompleteData(short status, byte[] tlv) {
		// A copy is stored so that getEMVCompleteData stays stable; the listener receives the
		// original array. The data callbacks below follow the same store-then-forward pattern.
		mMTPPUSCRADataComp.mEMVCompleteData.setData(Arrays.copyOfRange(tlv, 0, tlv.length));
		mMTPPUSCRADataComp.mEMVCompleteData.setReady(true, 0);
		
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onEMVDataComplete(status, tlv);
	}

	@Override
	protected void onPayPassKernelMessage(byte[] data) {
		
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onPayPassKernelMessage(Arrays.copyOfRange(data, 0, data.length));
	}

	@Override
	protected void onPowerUpICC(short status, byte[] tlv) {
		mMTPPUSCRADataComp.mPowerUPICCData.setData(Arrays.copyOfRange(tlv, 0, tlv.length));
		mMTPPUSCRADataComp.mPowerUPICCData.setReady(true, 0);
		
		if(mEvMTUSCRA == null)
			return;

		mEvMTUSCRA.onPowerUpICC(status, tlv);
	}

	@Override
	protected void onAPDUArrived(short status, byte[] data) {
		mMTPPUSCRADataComp.mAPDUData.setData(Arrays.copyOfRange(data, 0, data.length));
		mMTPPUSCRADataComp.mAPDUData.setReady(true, 0);
		
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onAPDUArrived(status, data);
	}

	@Override
	protected void onGetCAPublicKey(short status, byte[] data) {
		mMTPPUSCRADataComp.mCAPublicKeyData.setData(Arrays.copyOfRange(data, 0, data.length));
		mMTPPUSCRADataComp.mCAPublicKeyData.setReady(true, 0);

		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onGetCAPublicKey(status, data);
	}

	@Override
	protected void onEMVTagsCompleted(short status, byte[] data) {
		mMTPPUSCRADataComp.mEMATagData.setData(Arrays.copyOfRange(data, 0, data.length));
		mMTPPUSCRADataComp.mEMATagData.setReady(true, 0);
		
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onEMVTagsComplete(status, data);
	}

	@Override
	protected void onEMVCompleteTransaction(short status, byte[] data) {
		mMTPPUSCRADataComp.mEMVTransactionCompleteData.setData(Arrays.copyOfRange(data, 0, data.length));
		mMTPPUSCRADataComp.mEMVTransactionCompleteData.setReady(true, 0);
		
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onEMVTransactionComplete(status, data);
	}

	@Override
	protected void onCardHolderStateChanged(int state) {
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onCardHolderStateChanged(state);
	}

	protected void onDisplayRequestComplete(int result) {
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onDisplayRequestComplete(result);
	}

	@Override
	public SyviViaPPUSCRAEvent.SIG_DATA getSignatureData(boolean erase) {
		
		// Returns null until onSignatureArrived marks the slot ready. The unsigned short view is
		// built once from the raw bytes and reused on later calls, and the returned object is the
		// store's own, shared with later updates.
		if(!mMTPPUSCRADataComp.m_SIG_DATA.isDataReady())
			return null;
		
		if(mMTPPUSCRADataComp.m_SIG_DATA.SigData == null && mMTPPUSCRADataComp.m_SIG_DATA.Data != null)
		{
			mMTPPUSCRADataComp.m_SIG_DATA.SigData = new short[mMTPPUSCRADataComp.m_SIG_DATA.Data.length];
			
			for(int i = 0; i < mMTPPUSCRADataComp.m_SIG_DATA.SigData.length; i++)
			{
				short bVal = (short)(0xFF & mMTPPUSCRADataComp.m_SIG_DATA.Data[i]);
				mMTPPUSCRADataComp.m_SIG_DATA.SigData[i] = bVal;
			}
		}
		return mMTPPUSCRADataComp.m_SIG_DATA;
	}

	@Override
	protected void onSignatureArrived(short result, byte[] signature) {
		
		// A null signature only sets the length to 0; the raw bytes keep their value, which
		// requestSignature has already set to null.
		if(signature != null){
			mMTPPUSCRADataComp.m_SIG_DATA.Data = new byte[signature.length];
			mMTPPUSCRADataComp.m_SIG_DATA.Sig_Length = signature.length;
			System.arraycopy(signature, 0, mMTPPUSCRADataComp.m_SIG_DATA.Data, 0, signature.length);
		}
		else{
			mMTPPUSCRADataComp.m_SIG_DATA.Sig_Length = 0;
		}
		mMTPPUSCRADataComp.m_SIG_DATA.setReady(true, 0);
		
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onSignatureArrived(result, signature);
	}
	
	//SyviViaPPUSCRAEventJNI
	@Override
	protected void onCardRequestComplete(String cardData) {
		// Receives the joined card text built by sendCardData and forwards it unchanged.
		SyviViaPPUSCRADebug.debugMsg("onCardRequestComplete:" + cardData);
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onCardRequestComplete(cardData);
	}

	protected void onDeviceMessageTipOrCashback(int tipTransactionID,
			int statusCode, byte[] tipAmount, byte[] cashBackAmount,
			byte[] cardType, byte[] encTrackData, int encTrackDataLength) {
		// These three device-message callbacks forward their arguments unchanged when a listener
		// is set.
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onDeviceMessageTipOrCashback(tipTransactionID,
			statusCode, tipAmount, cashBackAmount,
			cardType, encTrackData, encTrackDataLength);
	}

	protected void onDeviceMessageSelectedMenuItem(int menuItemListID,
			int opStatus, int selection, int selectionCount) {
			if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onDeviceMessageSelectedMenuItem(menuItemListID,
				opStatus, selection, selectionCount);
	}

	protected void onDeviceMessageSessionStarted(int tipTransactionID,
			byte[] initData) {
		if(mEvMTUSCRA == null)
			return;
		
		mEvMTUSCRA.onDeviceMessageSessionStarted(tipTransactionID,
				initData);
	}
	
	@Override
	public int requestTipOrCashback(byte c_Type, byte tipType, byte embeddedTipOrCashBack, byte[] price, byte[] maxTip, byte[] maxCashBack, byte percentageOptionsPriceBased, byte percentageOptionsTipCashBackBased, byte mostSignificantDigitOnly, byte cashbackIsFixedAmountOnly, byte[] cashbackFixedAmounts) {
		SyviViaPPUSCRADebug.debugMsg("request Tip Or Cashback");
		return MTIPADLIBJ_requestTipOrCashbackEx(deviceHandle, c_Type, tipType, embeddedTipOrCashBack, price, maxTip, maxCashBack, percentageOptionsPriceBased, percentageOptionsTipCashBackBased, mostSignificantDigitOnly, cashbackIsFixedAmountOnly, cashbackFixedAmounts);
	}

	@Override
	public int getSelectedMenuItem(byte c_Type, byte selectedCnt, byte timeoutSeconds, byte[] menuItems) {
		SyviViaPPUSCRADebug.debugMsg("select menu item");
		return MTIPADLIBJ_getSelectedMenuItemEx(deviceHandle,c_Type, selectedCnt, timeoutSeconds, menuItems);
	}

	@Override
	public SyviViaPPUSCRAEvent.CARD_DATA_INFO getCardDataInfo() {
		// Null until the card completion callback marks the slot ready; the fields are then copied
		// into a new object.
		if(!mMTPPUSCRADataComp.mMTUSCRACardData.isDataReady())
			return null;
		
		return getCardData(getCardData());
	}
	
	private SyviViaPPUSCRAEvent.CARD_DATA_INFO getCardData(SyviViaPPUSCRACardData data) {
		
		SyviViaPPUSCRAEvent.CARD_DATA_INFO obj = new SyviViaPPUSCRAEvent.CARD_DATA_INFO();
		
		obj.DataType = data.mByteDataType;
		obj.OperationStatus = data.mByteOperationStatus;
		obj.CardStatus = data.mByteCardStatus;
		obj.CardType = data.mByteCardType;
		obj.Track1Length = data.mByteTrack1Length;
		obj.Track2Length = data.mByteTrack2Length;
		obj.Track3Length = data.mByteTrack3Length;
		obj.EncTrack1Length = data.mByteEncTrack1Length;
		obj.EncTrack2Length = data.mByteEncTrack2Length;
		obj.EncTrack3Length = data.mByteEncTrack3Length;
		obj.EncMPLength = data.mByteEncMPLength;
		obj.Track1Status = data.mByteTrack1Status;
		obj.Track2Status = data.mByteTrack2Status;
		obj.Track3Status = data.mByteTrack3Status;
		obj.EncTrack1Status = data.mByteEncTrack1Status;
		obj.EncTrack2Status = data.mByteEncTrack2Status;
		obj.EncTrack3Status = data.mByteEncTrack3Status;
		obj.EncMPStatus = data.mByteEncMPStatus;
		obj.MPSTS = data.mStringMPSTS;
		obj.Track1 = data.mStringTrack1;
		obj.Track2 = data.mStringTrack2;
		obj.Track3 = data.mStringTrack3;
		obj.EncTrack1 = data.mStringEncTrack1;
		obj.EncTrack2 = data.mStringEncTrack2;
		obj.EncTrack3 = data.mStringEncTrack3;
		obj.EncMP = data.mStringEncMP;
		obj.KSN = data.mStringKSN;
		
		return obj;
	}
	
	@Override
	protected void onError(int error) {
		// With no listener, neither the error nor the extra disconnect is reported. Error 4 is
		// additionally reported as connection state 0.
		if (mEvMTUSCRA == null)
			return;
		mEvMTUSCRA.onError(error);
		if(error == 4)
			onDeviceConnectionStateChanged(0);
	}

	protected void onDeviceConnectionStateChanged(int state) {
		SyviViaPPUSCRADebug.debugMsg("device connection changed:" + state);
		if (mEvMTUSCRA == null)
			return;
		
		// On connect, the capability text is refreshed with device-information mode 2 before the
		// listener is told, so requestSetEMVTagsEx sees the new value; with no listener it is not
		// refreshed.
		if(state == 1)
		{
			int[] opStatus = new int[1];
			mDeviceCapability = requestDeviceInformation((byte)2, opStatus);
			SyviViaPPUSCRADebug.debugMsg("device capability:" + mDeviceCapability);
		}
		mEvMTUSCRA.onDeviceConnectionStateChanged(state);
	}
	
	//delay ack
	@Override
	protected void onProgressUpdate(int opStatus, int delayTime, double progress) {
		SyviViaPPUSCRADebug.debugMsg("delay ACK (" + opStatus + "," + delayTime + ")");
		
		// The status and the delay are each truncated to one byte, so a delay of 300 is stored as
		// 44. Marking the slot ready is what requestSetEMVTagsEx tests with isDataReady.
		mMTPPUSCRADataComp.mDelayACK.opStatus = (byte) opStatus;
		mMTPPUSCRADataComp.mDelayACK.setData(new byte[]{(byte)delayTime});
		mMTPPUSCRADataComp.mDelayACK.setReady(true, 0);
		
		if(mEvMTUSCRA == null)
			return;

		mEvMTUSCRA.onProgressUpdate(opStatus, delayTime, progress);
	}
	
	public static int loadClientCertificate(String certificateType, byte[] certificateData,
			String certificatePINPassword) {
		// Runs the static library call inside doPrivileged; its result is widened to Long for the
		// action and narrowed back to int for the caller.
		return AccessController.doPrivileged(new PrivilegedAction<Long>() {
			@Override
			public Long run() {
				SyviViaPPUSCRADebug.debugMsg("Load Certificate!");
				return (long)MTIPADLIBJ_loadClientCertificate(certificateType, certificateData, certificatePINPassword);
			}}).intValue();
	   }
}
