/*
 * Holds pipe-separated loader parameters and works out the folder the JNI library is expected to
 * load from. setParameters must run before SetupJNI, which reads the Run64BitJNI and Run32BitJNI
 * flags through getParameterValue. SetupJNI stores the chosen folder for getSetupPath and sets
 * is64bitJRE when it falls back to the JRE architecture.
 */
package com.syvivia.windows.scra.usb;

/**
 * Class detects the environment and the JNI library path.
 */
class MTEnviroment
{
	protected String[] mAryParameters;
	protected boolean is64bitJRE =false;
	protected String mStringParameters;
	private String mStringJNIFullPath = "";
	/**
	 * Shared by all instances and rewritten on every isWindows8 call, so it holds the result of
	 * the latest check.
	 */
	private static boolean mWin8nAbove = false;
	
	private boolean isVista() {
		String os = System.getProperty("os.name");

		return os.indexOf("Vista") >= 0;
	}

	private boolean isWindows7() {
		String os = System.getProperty("os.name");

		return os.indexOf("Windows 7") >= 0;
	}

	private boolean isWindows8() {
		String os = System.getProperty("os.name");

		mWin8nAbove = os.indexOf("Windows 8") >= 0;
		return mWin8nAbove;
	}

	private boolean isNT() {
		String os = System.getProperty("os.name");
		return (os.indexOf("NT") >= 0) || (os.indexOf("2000") >= 0)
				|| (os.indexOf("2003") >= 0) || (os.indexOf("XP") >= 0);
	}
	
	public void setParameters(String aValue) {
		if (aValue == null) {
			mAryParameters = null;
			mStringParameters = "";
			return;
		}

		// An empty string changes nothing; only null resets both fields.
		if (aValue.length() > 0) {
			mStringParameters = aValue;
			mAryParameters = mStringParameters.split("\\|");
		}
	}

	/**
	 * Get original input parameters for Java and Windows DLL
	 * @return original input parameters used for Loader
	 */
	public String getParameters()
	{
		return mStringParameters;
	}
	
	public String getParameterValue(String aKey) {
		MTSCRADebug.debugMsg("+ getParameterValue:" + aKey);
		String rValue = "";
		String lValue = "";

		if (mAryParameters == null)
			return rValue;

		if (aKey == null)
			return rValue;

		try {
			if (aKey.length() > 0) {
				for (int i = 0; i < mAryParameters.length; i++) {
					lValue = mAryParameters[i];

					// The lookup is case-insensitive on the text before the first '='. Because of
					// the limit of 2, 'path=a=b' gives 'a=b' for the key 'PATH', and the first
					// matching entry ends the search.
					if (lValue.toLowerCase().split("=")[0].equals(aKey.toLowerCase())) {
						if (lValue.indexOf("=") != -1) {
							String[] aryTemp = lValue.split("=", 2);

							if (aryTemp != null && aryTemp.length > 1)
								rValue = aryTemp[1];
						}

						break;
					}
				}
			}
		} catch (Exception e) {
		}

		MTSCRADebug.debugMsg("- getParameterValue:" + rValue);
		return rValue;
	}
	
	public String SetupJNI(String aPath) {

		// A non-empty explicit path skips all detection and leaves is64bitJRE unchanged.
		if ((aPath != null) && (!aPath.equals(""))) {
			mStringJNIFullPath = aPath;
			return mStringJNIFullPath;
		}
		
		String winDir = System.getenv("WinDir");

		String dllPath = "";
		
		String os = System.getProperty("os.name");
	
		String osArch = System
				.getProperty("os.arch");

		if (os.indexOf("Windows") == -1) {
			// other systems keep an empty path
		} else {
			boolean isWin64 = System.getenv("ProgramFiles(x86)") != null;

			if (isWin64) {

				// The parameters override detection: Run64BitJNI chooses system32, otherwise
				// Run32BitJNI chooses sysWOW64, and each must equal 'true' ignoring case.
				if (getParameterValue("syvivia.ppmsr.Run64BitJNI").equalsIgnoreCase("true")) {
					dllPath = winDir + "\\system32\\";
				} else if (getParameterValue("syvivia.ppmsr.Run32BitJNI").equalsIgnoreCase("true")) {
					dllPath = winDir + "\\sysWOW64\\";
				} else {
					// pick the system folder matching the JRE bitness
					is64bitJRE = (osArch.indexOf("64") != -1);

					// For example, the os.arch value 'amd64' contains '64', so the JRE counts as
					// 64-bit and gets system32, while 'x86' gets sysWOW64.
					if(is64bitJRE)
					{
						dllPath = winDir + "\\system32\\";
					}
					else
					{
						dllPath = winDir + "\\sysWOW64\\";
					}
				}

			} else {
				dllPath = winDir + "\\system32\\";
			}

		}
		MTSCRADebug.debugMsg("OS=" + os);

		//Set DLL install path
		mStringJNIFullPath = dllPath;
		MTSCRADebug.debugMsg("DLLPATH=" + mStringJNIFullPath);

		return mStringJNIFullPath;
	}
	
	protected String getSetupPath()
	{
		return mStringJNIFullPath;
	}
	
	/**
	 * Returns true only when os.name contains 'Windows 8', and updates mWin8nAbove as a side
	 * effect.
	 */
	public  boolean isWin8Above(){
		return isWindows8();
	}
}
