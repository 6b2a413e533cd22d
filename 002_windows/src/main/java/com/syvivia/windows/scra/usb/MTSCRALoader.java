package com.syvivia.windows.scra.usb;

public class MTSCRALoader extends MTSCRAApplet implements ISyviViaUSCRALoader
{	
	private static final long serialVersionUID = -8571878655235752461L;

    private static String [] mNativeDLL = {"MTSCRABLE.DLL","MTSCRA.DLL","MTSCRAJ.DLL"};

	protected MTInstallJNI mMTInstallJNI = new MTInstallJNI(mNativeDLL,  MTSCRANativeDLLInfo.DLLInstall, MTSCRANativeDLLInfo.DLL_SHA);
	private MTLoadJNI mMTLoadJNI = new  MTLoadJNI(MTSCRANativeDLLInfo.DLL_SHA[0]);	
	
	/*******************************************************************************
	* Method:      Library Loader: isLibraryLoaded
	* Parameters:                  
	* Description:
	*    This method returns true if library is loaded
	******************************************************************************/	
    @Override
	public boolean isLibraryLoaded()
	{
		return MTLoadJNI.isLibraryLoaded();
	}	
	
	/*******************************************************************************
	* Method:      Library Loader: setParameters
	* Parameters:                  
	*     String param
	* Description:
	*    This method will set parameters
	******************************************************************************/
	public void setParameters(String parameters)
	{
		mMTInstallJNI.setParameters(parameters);
	}

	/*******************************************************************************
	* Method:      Library Loader: getParameters
	* Parameters:                  
	* Description:
	*    This method will retrieve parameters
	* Returns:
	*     String parameter data
	******************************************************************************/
    @Override
	public String getParameters()
	{
		return mMTInstallJNI.mStringParameters;
	}

	/*******************************************************************************
	* Method:      Library Loader: getParameterValue
	* Parameters:                  
	*     String paramName Name of parameter to get value from
	* Description:
	*    This method will retrieve parameter value of the given name
	* Returns:
	*    String parameter value
	******************************************************************************/
    private String getParameterValue(String paramName)
	{
		return mMTInstallJNI.getParameterValue(paramName);
	}	

	/*******************************************************************************
	* Method:      Library Loader: SetupLoadJNILib 
	* Parameters:                  
	*     boolean bInstallWeb
	* Description:
	*    This method sets up the JNI path, installs the web JNI if requested,
	*    then loads the JNI. 
	* Returns:
	*     N/A
	******************************************************************************/
	public void SetupLoadJNILib(boolean bInstallWeb)
	{
		SetupJNI();
		if (bInstallWeb) {			
			mMTInstallJNI.installWebJNI();
		}

		mMTLoadJNI.LoadJNILib(mMTInstallJNI.getSetupPath(), mNativeDLL );			
	}


	/*******************************************************************************
	 * Method:      Library Loader: SetupJNI 
	 * Parameters:  N/A
	 * Description:
	 *    This method will set up JNI
	 * Returns:
	 *     N/A
	 ******************************************************************************/
	private void SetupJNI()
	{
		//Only check once for multiple page request.
		if (isLibraryLoaded() == true)
			return;
		MTSCRADebug.debugMsg("+SetupJNI");

		String nativeDLLPath = getParameterValue("syvivia.ppmsr.CustomJNIPath");
		if (nativeDLLPath.length()>0)
			mMTInstallJNI.SetupJNI(nativeDLLPath);
		else
			mMTInstallJNI.SetupJNI(null);
		
		MTSCRADebug.debugMsg("- SetupJNI DLLPATH=" + mMTInstallJNI.getSetupPath());
	}		
		
}
