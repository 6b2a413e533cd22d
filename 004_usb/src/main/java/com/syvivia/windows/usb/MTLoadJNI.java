/*
 * Loads a list of native libraries once for the whole JVM, tracked by a static flag. The public
 * LoadJNILib looks for each name in jniFullPath, then sysPath, then user.dir, and loads every file
 * it finds through the private LoadJNILib with up to three attempts. After an
 * UnsatisfiedLinkError, the next attempt uses a copy of the file in the temp folder under a
 * prefixed name.
 */
package com.syvivia.windows.usb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Loads the native JNI libraries.
 * 
 * 
 */
class MTLoadJNI {

	/**
	 * Static, so it is shared by all instances; it becomes true only when every resolved library
	 * loads.
	 */
	private static boolean mJNILoad = false;

	private String[] mNativeDLL = null;

	private String mRandom = "1alskd";

	public MTLoadJNI(String random) {
		mRandom = random;
	}

	/**
	 * The copy is named mRandom + attempt index + "_" + file name, so prefix "ab" with j = 0 gives
	 * "ab0_x.dll". An existing copy is reused, not overwritten. If an exception occurs before the
	 * path is swapped, the original path is returned.
	 */
	private String copyBusyDLL(String userTemp, String dllname, int j) {
		try {
			File fsrc = new File(dllname);

			String destfn = mRandom + j + "_" + fsrc.getName();

			String destpath = userTemp + destfn;

			File fdst = new File(destpath);
			if (!fdst.exists()) {

				try (FileInputStream source = new FileInputStream(fsrc)) {

					MTImageSafeDebug.debugMsg("Copy file from:" + dllname + " to " + destpath);

					try (FileOutputStream dest = new FileOutputStream(fdst)) {

						int copyrec;
						// The buffer is one byte longer than the file, so one read normally copies
						// it all; the loop covers shorter reads.
						byte[] buf = new byte[(int) fsrc.length() + 1];
						while ((copyrec = source.read(buf)) > 0) {
							dest.write(buf, 0, copyrec);
						}
					}
				}

			}

			dllname = destpath;

		}
		catch (Exception ex) { // Catch exception if any
			MTImageSafeDebug.debugMsg("Copy file IOException:" + dllname + ex.getLocalizedMessage());
		}
		return dllname;
	}

	/**
	 * Makes max(1, retry) attempts. After a link error, the next attempt loads a fresh copy named
	 * for the failed attempt index. Other exceptions retry the same path.
	 */
	private boolean LoadJNILib(final String fullFilePath, final boolean deleteOnExit, final int retry) {
		final String userTemp = System.getProperty("java.io.tmpdir");
		return (Boolean) AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				String loadName = fullFilePath;

				int n = (retry < 1)? 1 : retry;

				for (int j = 0; j < n; j++) {
					try {
						MTImageSafeDebug.debugMsg("Loading file:" + loadName);

						System.load(loadName);
						if (deleteOnExit == true) {
							File f = new File(loadName);
							f.deleteOnExit();
						}

						return true;

					}
					catch (UnsatisfiedLinkError e1) {

						MTImageSafeDebug.debugMsg("*** UnsatisfiedLinkError :" + fullFilePath + ", " + e1.getLocalizedMessage());
						loadName = copyBusyDLL(userTemp, fullFilePath, j);

					}
					catch (Exception e) {
						// load JNI library fail.

						MTImageSafeDebug.debugMsg("LoadJNILib(File fullFilePath), " + e.getLocalizedMessage());
					}
				}
				return false;
			}
		});
	}

	public static boolean isLibraryLoaded() {
		return mJNILoad;
	}

	/**
	 * This method load JNI library(DLL).
	 */
	public synchronized void LoadJNILib(String jniFullPath, String sysPath, String[] dll) {
		//Load library only once
		if (mJNILoad == true) {
			return;
		}

		mNativeDLL = dll;

		//Load JNI library
		String[] nativeDllPath = new String[mNativeDLL.length];
		boolean nativeDllExist = false;

		MTImageSafeDebug.debugMsg("LoadJNILib: START!");
		MTImageSafeDebug.debugMsg("PATH:" + jniFullPath);

		if (mNativeDLL.length > 0) {
			if (jniFullPath.endsWith("\\") == false) {
				jniFullPath += "\\";
			}

			for (int i = 0; i < nativeDllPath.length; i++) {
				if (mNativeDLL[i] != null && mNativeDLL[i].equals("") == false) {
					nativeDllPath[i] = jniFullPath + mNativeDLL[i];

					// Three probes: j = 0 tests jniFullPath and, if missing, switches to sysPath;
					// j = 1 tests that and switches to user.dir; j = 2 tests user.dir and, if
					// missing, sets the entry to null.
					for (int j = 0; j < 3; j++) {
						File f = new File(nativeDllPath[i]);
						if (f.exists()) {
							// One file found anywhere is enough to go on and load whatever was
							// resolved.
							nativeDllExist = true;
							break;
						}
						else if (j == 0) {
							String s = sysPath;
							if (s.endsWith("\\") == false) {
								s += "\\";
							}
							nativeDllPath[i] = s + mNativeDLL[i];
						}
						else if (j == 1) {
							nativeDllPath[i] = System.getProperty("user.dir") + "/" + mNativeDLL[i];
						}
						else {
							MTImageSafeDebug.debugMsg("Cannot Load File =" + nativeDllPath[i]);
							nativeDllPath[i] = null;
						}
					}
				}
				else nativeDllPath[i] = null;
			}

			if (nativeDllExist == true) {
				try {
					boolean loaded = true;
					for (int i = 0; i < nativeDllPath.length; i++) {
						if (nativeDllPath[i] != null) {
							// The call comes before && so every resolved library is still tried
							// after a failure. For example, if the second of three fails, all
							// three are attempted and mJNILoad stays false.
							loaded = LoadJNILib(nativeDllPath[i], false, 3) && loaded;
						}
					}
					mJNILoad = loaded;
				}
				catch (Exception e) {
					MTImageSafeDebug.debugMsg("LoadJNILib Exception.");
				}
			}
			else {
				MTImageSafeDebug.debugMsg("File Not Found:" + jniFullPath);
			}

		}
		MTImageSafeDebug.debugMsg("LoadJNILib: END!");
	}

}
