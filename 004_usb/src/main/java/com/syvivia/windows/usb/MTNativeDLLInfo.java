package com.syvivia.windows.usb;

public class MTNativeDLLInfo 
{
	// Bundled native library paths (x86, x64) and the matching SHA-1 hash of each file
	static final protected String DLLInstall[] = {"x86/ImageSafeJ.dll", "x64/ImageSafeJ.dll" };
	/**
	 * Entry i belongs to DLLInstall[i]; keep both arrays the same order.
	 */
	static final protected String DLL_SHA[] = {"33a63b67ff117cacfc3e93434d23de715f898560", "33a63b67ff117cacfc3e93434d23de715f898560" };
}
