/*
 * Keeps a '|'-separated option string, looks options up by name, and works out a DLL directory
 * path. setParameters must run before getParameterValue can find anything; when no path is given,
 * SetupJNI consults two options through that lookup, and getSetupPath returns the last result. The
 * OS checks read the os.name system property on every call.
 */
package com.syvivia.windows.ppscra;

class MTEnviroment {

	protected boolean is64bitJRE = false;
	protected String mStringParameters;
	protected String[] mAryParameters;
	private String mStringJNIFullPath = "";
	/**
	 * Static and written only by isWindows8, which isWin8Above runs; the value is shared across
	 * instances.
	 */
	private static boolean mWin8nAbove = false;
	
	private boolean isVista() 
	{
		String os = System.getProperty("os.name");
		return (os.indexOf("Vista") >= 0);
	}
	
	private boolean isWindows7()
	{
		String os = System.getProperty("os.name");
		return (os.indexOf("Windows 7") >= 0);
	}

        private boolean isWindows8()
        {
                String os = System.getProperty("os.name");
                mWin8nAbove = (os.indexOf("Windows 8") >= 0);
                return mWin8nAbove;
        }
	
	private boolean isNT()
	{
		String os = System.getProperty("os.name");
		return (os.indexOf("NT") >= 0 || os.indexOf("2000") >=0 || os.indexOf("2003") >=0 || os.indexOf("XP") >= 0);
	}
	
	public void setParameters(String stringParameters)
	{
		// null resets to no parameters and an empty string; an empty non-null string changes
		// nothing, leaving earlier values in place.
		if (stringParameters==null)
		{
			mAryParameters = null;
			mStringParameters = "";
			return;
		}
		
		if (stringParameters.length()>0)
		{
			mStringParameters = stringParameters;
			// The pipe is escaped because split takes a regex, where a bare | would match the
			// empty string and split between every character; "a=1|b=2" becomes ["a=1", "b=2"].
			mAryParameters = mStringParameters.split("\\|");
		}
	}
	
  public String getParameters()
  {
	   return mStringParameters;
  }
  
  /**
   * Matching is case-insensitive on substrings, and the first entry containing the name wins.
   * Searching "x" in "xy=2|x=1" returns "2". The value comes back as given, everything after the
   * first '=', and "" is returned when nothing matches or there is no '='.
   */
  public String getParameterValue(String optionName)
  {
           SyviViaPPUSCRADebug.debugMsg("+ getParameterValue:" + optionName);
           String pValue = "";
           String paramSTR = "";
           if (mAryParameters == null) return pValue;
           if (optionName == null) return pValue;

           try
           {
           	if (optionName.length()>0)
           	{
           	   for(int idx=0; idx<mAryParameters.length; idx++)
           	   {
           		   paramSTR = mAryParameters[idx];
           		   if (paramSTR.toLowerCase().indexOf(optionName.toLowerCase()) != -1)
           	  		{
           	  			if (paramSTR.indexOf("=") != -1)
           	  				{
           	  				  String[] sValue = paramSTR.split("=", 2);
           	  				  if (sValue != null)
           	  				  {
           	  					  if (sValue.length>1)
           	  					  {
           	  						pValue = sValue[1];
           	  					  	}
           	  					  }
           	  				}
           	  			break;
           	  			}
           	   		}
           	}
           }
           catch (Exception e)
           {
           }
           SyviViaPPUSCRADebug.debugMsg("- getParameterValue:" + pValue);
           return pValue;
  }

	public String SetupJNI(String JNIPath)
	{
		// A non-empty JNIPath is stored and returned as given, without the DLLPATH log line; only
		// null or an empty string starts detection.
		if (JNIPath == null || JNIPath.equals(""))
		{
			//Calling up appropriate DLL where it is installed.

			String winDir = System.getenv("WinDir");
			String dllPath = "";

			String osName = System.getProperty("os.name");
			String osArch = System.getProperty("os.arch");
			if (osName.indexOf("Windows") != -1) {

				// The ProgramFiles(x86) variable exists only on 64-bit Windows, so its presence
				// marks a 64-bit OS; then Run64BitJNI is checked before Run32BitJNI, and os.arch
				// decides only if neither is "true". Before setParameters, both lookups return an
				// empty string and both checks fail.
				boolean x64OSFlag = System.getenv("ProgramFiles(x86)") != null;
				if (x64OSFlag) {

					if (getParameterValue("syvivia.ppmsr.Run64BitJNI").equalsIgnoreCase("true")) {
						dllPath = winDir + "\\system32\\";
					}
					else if (getParameterValue("syvivia.ppmsr.Run32BitJNI").equalsIgnoreCase("true")) {
						dllPath = winDir + "\\sysWOW64\\";
					}
					else {
						// is64bitJRE is assigned only on this fallback path, so when an option
						// forces the choice it keeps its previous value; os.arch "amd64" gives
						// WinDir plus \system32\, anything without "64" gives \sysWOW64\.
						is64bitJRE = (osArch.indexOf("64") != -1);

						if (is64bitJRE) {
							dllPath = winDir + "\\system32\\";
						}
						else {
							dllPath = winDir + "\\sysWOW64\\";
						}
					}
				}
				else
					dllPath = winDir + "\\system32\\";
			}
			SyviViaPPUSCRADebug.debugMsg("OS=" + osName);

			// On a non-Windows os.name, dllPath stays empty, so the stored path is empty too.
			mStringJNIFullPath = dllPath;
		}
		else
		{
			mStringJNIFullPath = JNIPath;
			return mStringJNIFullPath;
		}

		SyviViaPPUSCRADebug.debugMsg("DLLPATH=" + mStringJNIFullPath);

		return mStringJNIFullPath;
	}
	
	protected String getSetupPath() 
	{
		return mStringJNIFullPath;
	}

	/**
	 * Returns true only when os.name contains "Windows 8", which "Windows 8.1" also does.
	 */
	public boolean isWin8Above()
	{
		return isWindows8();
	}
}
