/*
 * Abstract applet that forwards reader events to JavaScript functions on the hosting page. start
 * runs initSetup once, which binds the page window to an MTSCRAJSUtil and reports the Java
 * version. Every event method returns early while that bridge is null, so events arriving before
 * start reach no script. Each handler looks up the function name for its event and passes it to
 * callJSFunction, which schedules the call with setTimeout only if the page defines that function.
 * onNotification routes numeric notification types to the transaction handlers, and subclasses
 * supply isLibraryLoaded.
 */
package com.syvivia.windows.scra.usb;

import java.applet.Applet;

import netscape.javascript.JSObject;

public abstract class MTSCRAApplet extends Applet
{		

	private static final long serialVersionUID = -7573038176737244442L;
	/**
	 * Keeps initSetup to one run even if the container calls start again.
	 */
	private boolean initCalled = false;
	private MTSCRAJSUtil m_JSUtility;
	private JSObject mainWin = null;
	private JSObject winDoc = null;

	/**
	 * MTSCRALoader answers this from MTLoadJNI's static flag.
	 */
	public abstract boolean isLibraryLoaded();
	
	/* Initializes debug logging. */
	@Override
	public void init()
	{
		// Decides from the environment whether later debugMsg calls write anything; messages
		// logged before this use the default of logging on.
		MTSCRADebug.init();
	}
	/*******************************************************************************
	 * Method:      initSetup
	 * Parameters: 
	 * Description:
	 *    Runs once: sets up the JavaScript bridge to the page window and
	 *    reports the Java version to JavaScript.
	 * Returns:
	 *     N/A
	 ******************************************************************************/
	private void initSetup() {
		// Logged before the guard, so it appears on every start, not only the first.
		MTSCRADebug.debugMsg("+initSetup");
		
		if (initCalled == true)
			return;
		
		initCalled = true;
		
		//Report JAVA Plugin version to JS
    	String [] jPluginVer = new String[1];
    	jPluginVer[0] = "NO DATA";
    	
		jPluginVer[0] = System.getProperty("java.version");    	
		
		//Pass mainWin and main DOM to MTSCRAJSUtil 
		mainWin = JSObject.getWindow(this);
		
		
		// The document is handed to init, but MTSCRAJSUtil.init keeps only the window.
		winDoc = (JSObject)mainWin.getMember("document");
		m_JSUtility = new MTSCRAJSUtil();
		m_JSUtility.init (mainWin, winDoc);

		// Uses the event name directly instead of GetJSCallback; the effect is the same, since
		// GetJSCallback returns its argument unchanged.
		m_JSUtility.callJSFunction(MTSCRAJSUtil.MTPPEVENT_ON_REPORT_JAVA_PLUGIN_VER, 1, jPluginVer[0]);
		MTSCRADebug.debugMsg("-initSetup");
	
	}
	
	@Override
	public void start()
	{
		initSetup();
	}
	

	/**
	 * stop and destroy release nothing, so the JavaScript bridge stays bound.
	 */
	@Override
    public void stop()
    {
    }    

    @Override
    public void destroy() {
    }    
    
	/*******************************************************************************
	* Method:      onLibLoaded
	* Parameters:                  
	*     int error: result code.
	* Description:
	*    Callback function when library is loaded.
	* Returns:
	*     N/A
	******************************************************************************/
	protected void onLibLoaded(int error)
	{
		String jsCallback;
		// error reaches JavaScript as its decimal text, e.g. 0 becomes the string '0'.
		if (m_JSUtility == null) return;
		jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_LIB_LOADED);
		if (jsCallback != null)
		{
			m_JSUtility.callJSFunction(jsCallback, 1, Integer.toString(error));
		}
	}
	
	
	/*******************************************************************************
	 * Method:      onDataReceived
	 * Parameters:
	 *     String payload
	 * Description:
	 *    Callback function when a new stripe card correctly scanned.
	 * Returns:
	 *     boolean: false if the JavaScript bridge is not set up, otherwise true
	 ******************************************************************************/
	protected boolean onDataReceived(String payload) 
	{
		String jsCallback;
		if (m_JSUtility == null) return false;
		MTSCRADebug.debugMsg("onCardRequestComplete ...");
		jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_CARD_REQUEST_COMPLETE);
		if (jsCallback != null)
		{
			MTSCRADebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_CARD_REQUEST_COMPLETE): " + jsCallback);
			// Unlike the other events, this one is scheduled with a 10 ms delay. The sleep below
			// then holds the calling thread about 10 ms more, and an interrupt only ends that
			// sleep early.
			m_JSUtility.callJSFunction(jsCallback, 10, payload);
		}
        try {
            Thread.sleep(10);
        }
        catch(InterruptedException ex) {
            
        }
		return true;
	}
	
	
	/*******************************************************************************
	 * Method:      onDeviceResponse
	 * Parameters:
	 *     String message
	 * Description:
	 *    Callback function when a new response is received from device.
	 * Returns:
	 *     boolean: false if the JavaScript bridge is not set up, otherwise true
	 ******************************************************************************/
	protected boolean onDeviceResponse(String message)
	{
		String jsCallback;
		if (m_JSUtility == null) return false;
		MTSCRADebug.debugMsg("onDeviceResponse ... " + message);
		jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_DEVICE_RESPONSE);
		if (jsCallback != null)
		{
			MTSCRADebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_DEVICE_RESPONSE): " + jsCallback);
			m_JSUtility.callJSFunction(jsCallback, 1, message);
		}

		return true;
	}

	protected void onError(int errorCode)
	{
	}

	protected void onDeviceConnectionStateChanged(
			int connectionState)
	{
		String jsCallback;
		if (m_JSUtility == null) return;
		MTSCRADebug.debugMsg("onDeviceConnectionStateChanged :" + connectionState);
		jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_DEV_CONN_ST_CHANGE);
		if (jsCallback != null)
		{
			MTSCRADebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_DEV_CONN_ST_CHANGE): " + jsCallback);
			m_JSUtility.callJSFunction(jsCallback, 1 , Integer.toString(connectionState));
		}
	}


	/**
	 * Every notification is logged, even with no bridge. Types 768 to 772 go to one handler each,
	 * and any other type is only logged.
	 */
	protected void onNotification(int nNotificationType, String data)
	{
    	MTSCRADebug.debugMsg("onNotification :" + nNotificationType);

    	if (m_JSUtility == null) return;      	
    	
    	// transaction status
    	if (nNotificationType == 768){
    		onTransactionStatus(data);
    	}    	
    	
    	// display message request
    	if (nNotificationType == 769){    		
    		onDisplayMessageRequest(data);
	    }    	
    	
    	// user selection request
    	if (nNotificationType == 770){
    		onUserSelectionRequest(data);
	    }    	
	    
    	// ARQC received
    	if (nNotificationType == 771){
    		onARQCReceived(data);
	    }    	
    	
    	// transaction result
    	if (nNotificationType == 772){
    		onTransactionResult(data);
    	}  
	}	
	
	/**
	 * The handlers below share one pattern: look up the callback for their event and, if a name
	 * comes back, call it with data as one string argument after 1 ms; each one checks the bridge
	 * itself, so it is also usable when called directly.
	 */
	protected void onTransactionStatus(String data)
	{
		if(m_JSUtility !=null)
		{
       	 String jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_TransactionStatus);
       	 if (jsCallback != null)
			 {
				 MTSCRADebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_TransactionStatus): " + jsCallback);
				 m_JSUtility.callJSFunction(jsCallback, 1, data);
			 }
		}
	}
	
	protected void onTransactionResult(String data)
	{
		if(m_JSUtility !=null)
		{
		 String jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_TransactionResult);			
			 
		    if (jsCallback != null)
			 {
				 MTSCRADebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_TransactionResult): " + jsCallback);
				 m_JSUtility.callJSFunction(jsCallback, 1, data);
			 }
		}
	}
	
	protected void onDisplayMessageRequest(String data)
	{
		if(m_JSUtility !=null)
		{
			String jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_DisplayMessageRequest);
			
	        if (jsCallback != null)
			 {
			     MTSCRADebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_DisplayMessageRequest): " + jsCallback);
				 m_JSUtility.callJSFunction(jsCallback, 1, data);
			 }
		}
	}   	
	
	protected void onUserSelectionRequest(String data)
	{
		if(m_JSUtility !=null)
		{        	
			String jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_UserSelectionRequest);
			
	        if (jsCallback != null)
			 {
			     MTSCRADebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_UserSelectionRequest): " + jsCallback);
				 m_JSUtility.callJSFunction(jsCallback, 1, data);
			 }
		}
	}    	
	
	protected void onARQCReceived(String data)
	{
		if(m_JSUtility !=null)
		{        
			String jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_ARQCReceived);
			
	        if (jsCallback != null)
			 {
			     MTSCRADebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_ARQCReceived): " + jsCallback);
				 m_JSUtility.callJSFunction(jsCallback, 1, data);
			 }
		}
	}   
	
	/**
	 * Logs the data before the bridge check, so the payload reaches the debug log even when no
	 * page is bound.
	 */
	protected void onDeviceExtendedResponse(String data)
	{
    	MTSCRADebug.debugMsg("onDeviceExtendedResponse :" + data);
    	if(m_JSUtility !=null)
    	{        	
    		String jsCallback = m_JSUtility.GetJSCallback(MTSCRAJSUtil.MTPPEVENT_ON_DEVICEEXTENDEDRESPONSE);
	    	
	        if (jsCallback != null)
			 {
			     MTSCRADebug.debugMsg("callback = m_JSUtility.GetJSCallback(JSUtil.MTPPEVENT_ON_DEVICEEXTENDEDRESPONSE): " + jsCallback);
				 m_JSUtility.callJSFunction(jsCallback, 1, data);
			 }
    	}
	}  
	
}
