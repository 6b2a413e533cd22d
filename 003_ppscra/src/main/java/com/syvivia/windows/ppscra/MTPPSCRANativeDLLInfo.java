/*
 * Two fixed tables of six entries each, DLL paths under x86 and x64 folders and 40-digit hex hash
 * strings; MTPPSCRALoader hands both to MTInstallJNI and DLL_SHA[0] alone to MTLoadJNI, so
 * reordering changes that entry.
 */
package com.syvivia.windows.ppscra;

public class MTPPSCRANativeDLLInfo
{
	protected final static String[] DLLInstall =
			{
					"x86/MTPPSCRA.dll",
					"x64/MTPPBLE.dll",
					"x86/MTPPBLE.dll",
					"x64/MTPPSCRAJ.dll",
					"x86/MTPPSCRAJ.dll",
					"x64/MTPPSCRA.dll", };

	protected final static String[] DLL_SHA =
			{
					"e7477932d800dd7318ef13d6c2fa471a955f8119",
					"c58e6b88e0f387d8a7b176efcb708dfe9ee28785",
					"a477683ea5a1e925f89189c85642e50eb2b34a10",
					"69200fc2cdc94a824a69c85aeec71c9e97d2a33f",
					"66141669000d1bfed8b109a27ce6495d38d26ac6",
					"808b442f29652f40f6f9c3d5c8627e91709ba477",
			};
}
