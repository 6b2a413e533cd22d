/*
 * Prepares and loads the native libraries named in mNativeDLL. SetupLoadJNILib runs fixed steps in
 * order: SetupJNI picks a setup path from the parameters unless a library is already loaded, the
 * optional install step runs, the first name is dropped when isWin8Above is false, and MTLoadJNI
 * loads from the setup path. Parameters must be set before setup, since SetupJNI reads the custom
 * path from them.
 */
package com.syvivia.windows.ppscra;

public class MTPPSCRALoader
{
	private static String[] mNativeDLL = { "MTPPBLE.DLL", "MTPPSCRA.DLL", "MTPPSCRAJ.DLL" };

	protected MTInstallJNI mMTInstallJNI = new MTInstallJNI(mNativeDLL, MTPPSCRANativeDLLInfo.DLLInstall, MTPPSCRANativeDLLInfo.DLL_SHA);
	private MTLoadJNI mMTLoadJNI = new MTLoadJNI(MTPPSCRANativeDLLInfo.DLL_SHA[0]);

	public boolean isLibraryLoaded()
	{
		return MTLoadJNI.isLibraryLoaded();
	}

	public void setParameters(String stringParameters)
	{
		mMTInstallJNI.setParameters(stringParameters);
	}

	public String getParameters()
	{
		return mMTInstallJNI.mStringParameters;
	}

	private String getParameterValue(String optionName)
	{
		return mMTInstallJNI.getParameterValue(optionName);
	}

	public void SetupLoadJNILib(boolean runInstallProcessFlag)
	{
		SetupJNI();

		if (runInstallProcessFlag)
		{
			mMTInstallJNI.installWebJNI();
		}

		if (!mMTInstallJNI.isWin8Above())
		{
			// mNativeDLL is static, so this null stays for every loader in the JVM from then on.
			mNativeDLL[0] = null;
		}

		mMTLoadJNI.LoadJNILib(mMTInstallJNI.getSetupPath(), mNativeDLL);
	}

	private void SetupJNI()
	{
		if (isLibraryLoaded())
			return;
		
		SyviViaPPUSCRADebug.debugMsg("+SetupJNI");

		String custompath = getParameterValue("syvivia.ppmsr.CustomJNIPath");

		// An empty value passes null instead of the empty string.
		if (custompath.length() > 0)
			mMTInstallJNI.SetupJNI(custompath);
		else
			mMTInstallJNI.SetupJNI(null);

		SyviViaPPUSCRADebug.debugMsg("- SetupJNI DLLPATH=" + mMTInstallJNI.getSetupPath());
	}

	protected static StringBuffer getHexStringFromByteArray(byte[] byteHexArray, int length)
	{
		return MTInstallJNI.getHexStringFromByteArray(byteHexArray, length);
	}

	/**
	 * Two hex digits per byte, either case: "0aFF" gives {0x0A, (byte)0xFF}. The string must have
	 * an even length; an odd length or a character that is not a hex digit throws.
	 */
	protected static byte[] convertHexStrToByteArray(String buffer)
	{
		int length = buffer.length();
		byte[] result = new byte[length / 2];
		for (int i = 0; i < length; i += 2)
		{
			// The cast keeps the low 8 bits, so "FF" (255) is stored as -1.
			result[i / 2] = (byte) java.util.HexFormat.fromHexDigits(buffer, i, i + 2);
		}

		return result;
	}
}
