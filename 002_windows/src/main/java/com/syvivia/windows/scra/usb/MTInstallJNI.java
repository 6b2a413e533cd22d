package com.syvivia.windows.scra.usb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Derived class finds the installed the JNI library given the path constructing
 * from the JRE version and OS type. If the installed library is not found or
 * not current, this class downloads the library into a temporary folder.
 * 
 */
 class MTInstallJNI extends MTEnviroment {
	public static final String DLL_AUTO_UPDATE = "dll_auto_update";
	public static final String CODE_BASE_URL = "code_base_url";
	public static final String USER_DEFINE_PATH = "user_define_path";

	private String urlSource = "http://localhost/applet/";
	private String[] mDLLInstall = null;
	private String[] mDLL_SHA = null;

	private String nameSHADLL = null; // file to ensure DLL are copied


	/**
	 * Derived class constructor. Library files path and its SHA1 hash are
	 * needed to ensure that the correct library files are downloaded.
	 * 
	 * @param aLibraryNames
	 *            parameter in form of <code>array<String></code> containing
	 *            library names required by Java.
	 * @param aDLLInstall
	 *            parameter in form of <code>array<String></code> containing file
	 *            paths of library
	 * @param aDLL_SHA
	 *            parameter in form of <code>array<String></code> containing
	 *            library files SHA1 hash checksum
	 */

	public MTInstallJNI(String[] aLibraryNames, String[] aDLLInstall, String[] aDLL_SHA) {
		
		mDLLInstall = aDLLInstall;
		mDLL_SHA = aDLL_SHA;
		nameSHADLL = aLibraryNames[aLibraryNames.length - 1];
	}

	/**
	 * Check whether dll auto update is enable
	 * 
	 * @return boolean result of checking whether the existing library can be
	 *         updated
	 */

	private boolean isDLLAutoUpdate() {
		boolean auto_update = false;

		String dll_auto_update = getParameterValue(DLL_AUTO_UPDATE);
		if (dll_auto_update != null
				&& dll_auto_update.compareToIgnoreCase("") != 0
				&& dll_auto_update.compareToIgnoreCase("true") == 0) {
			auto_update = true;
		}

		return auto_update;
	}

	/**
	 * Get library URL source.
	 * 
	 * @return <code>String</code> base URL location of library file (DLL)
	 */

	private String getURLSource() {
		urlSource = getParameterValue(CODE_BASE_URL);

		if ((urlSource == null) || (urlSource.equals(""))) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					try {
						URL loc = null;

						// wait for up to 100 ms
						for (int i = 0; i < 20; i++) {
							loc = getClass().getResource("/");

							if (loc != null) {
								urlSource = loc.toString();
								break;
							}

							Thread.sleep(5);
						}

					} catch (Exception e) {
						MTSCRADebug.debugMsg("installWebJNI retrieve empty urlSource Exception");
					}
					return null;
				}
			});
		}

		MTSCRADebug.debugMsg("DLL URLSource =" + urlSource);
		return urlSource;
	}

	// Should be able to handle a variable user_define_path.
	private String getUserDefineDLLPath() {
		String user_define_path = getParameterValue(USER_DEFINE_PATH);
		
		try {
			if (user_define_path == null) {
				// Do nothing

			} else if (user_define_path.equals("")) {
				// Return null;
				user_define_path = null;

			} else if (!(user_define_path.endsWith("/"))
					&& !(user_define_path.endsWith("\\"))) {
				user_define_path += "\\";

				// Drop user_define_path if the directory is not found.
				if (new File(user_define_path).exists() == false) {
					MTSCRADebug.debugMsg("Error, User Define Path does not exist: " + USER_DEFINE_PATH
							+ " = " + user_define_path);
					user_define_path = null;
				}
			}
		} catch (Exception e) {
			MTSCRADebug.debugMsg("Exception: " + e.getLocalizedMessage());
			user_define_path = null;
		}

		MTSCRADebug.debugMsg(USER_DEFINE_PATH + " = " + user_define_path);
		return user_define_path;
	}

	/**
	 * Get calculate SHA1 hash for aFN file.
	 * 
	 * @param aFN
	 *            file name of desired file
	 * @return <code>String</code> or empty if the file is missing or cannot be read
	 */

	private static String CalculateSHA1(String aFN) {
		String SHA1 = "";
		String aCurrentSHA1 = "Calculated SHA1 of the current DLL file : "
				+ aFN;

		try {
			File curFile = new File(aFN);
			if (curFile.exists() == false)
				return "";

			byte bCurrent[] = new byte[(int) curFile.length()];

			long numBytesCurrent;
			try (InputStream curInput = new FileInputStream(curFile)) {
				numBytesCurrent = curInput.read(bCurrent, 0, bCurrent.length);
			}

			if ((numBytesCurrent == bCurrent.length) && (numBytesCurrent > 0)) {
				SHA1 = CalculateSHA1(bCurrent);
			}

		} catch (Exception e) {
			MTSCRADebug.debugMsg("CalculateSHA1:"
					+ e.getLocalizedMessage());
		}

		MTSCRADebug.debugMsg(aCurrentSHA1 + " = " + SHA1);
		return SHA1;
	}

	protected static StringBuffer getHexStringFromByteArray(byte[] aSHA1,
			int aLength) {
		StringBuffer hexString = new StringBuffer();

		for (int i = 0; i < aLength; i++) {
			hexString.append(Integer.toString((aSHA1[i] & 0xFF) + 256, 16)
					.substring(1));
		}

		return hexString;
	}

	private static String CalculateSHA1(byte[] aByte)
			throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA");

		md.update(aByte);

		byte[] sha1hash = md.digest();

		return getHexStringFromByteArray(sha1hash, sha1hash.length).toString();
	}
	
	/**
	 * Determine if there are installed library files that exist in the Java
	 * path.
	 * 
	 * @param aCurrentFileName
	 *            parameter in form of <code>StringBuffer</code> containing
	 *            file path
	 * @return <code>Hashtable</code> containing library file paths
	 */

	private Hashtable<String, String> findTestFile(StringBuffer aCurrentFileName) {
		Hashtable<String, String> tstFiles = new Hashtable<String, String>();
		String[] nameList;

		for (int i = 0; i < mDLLInstall.length; i++) {
			nameList = mDLLInstall[i].split("[/]");
			if(	(is64bitJRE == true && mDLLInstall[i].startsWith("x64")) || (is64bitJRE == false && mDLLInstall[i].startsWith("x86")) )
			{
				if (nameList.length > 1) {
					String fileName = nameList[1];
					MTSCRADebug.debugMsg("File: " + fileName + ", " + mDLL_SHA[i]);
					tstFiles.put(fileName, mDLL_SHA[i]);
					if (fileName.toUpperCase().endsWith(
							aCurrentFileName.toString())) {
						aCurrentFileName.setLength(0);
						aCurrentFileName.append(fileName);
					}
				} else
					MTSCRADebug.debugMsg("ERROR DLL file not found, installation is unavailable");
	
			}
		}

		return tstFiles;
	}

	/**
	 * Verify whether the files exist in the installation path.
	 * 
	 * @param aPath
	 *            parameter in form of <code>String</code> containing a file
	 *            path
	 * @param aTstFiles
	 *            parameter in form of <code>Hashtable</code> containing the
	 *            files path to be verified.
	 * @return boolean result of the verification
	 */

	private boolean checkFilesExist(String aPath,
			Hashtable<String, String> aTstFiles) {
		Enumeration<String> e = aTstFiles.keys();

		while (e.hasMoreElements()) {
			String fullFileName = aPath + e.nextElement();
			if (new File(fullFileName).exists() == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Search for installed library and return the path to download the new
	 * library to if the existing one does not match the library SHA1 hash
	 * checksum.
	 * 
	 * @param autoUpdate
	 *            parameter in form of <code>boolean</code> containing result of
	 *            checking whether it can update with the new library
	 * @param useCodeBase
	 *            parameter in form of <code>boolean</code>; when true no
	 *            installation path is returned
	 * @param userDefinePath
	 *            parameter in form of <code>String</code> containing user
	 *            defined path from the parameters
	 * @return <code>String</code> installation path, or null if no
	 *         installation is required
	 */

	private String searchInstallDir(boolean autoUpdate, boolean useCodeBase,
			String userDefinePath) {
		String installPath = getSetupPath();

		String tmpPath = (userDefinePath != null) ? userDefinePath : System
				.getProperty("java.io.tmpdir"); // user temp folder

		StringBuffer currentFileName = new StringBuffer(nameSHADLL);

		boolean bFilesCurrent = false;

		if (useCodeBase == true)
			return null;

		Hashtable<String, String> tstFiles = findTestFile(currentFileName);

		nameSHADLL = currentFileName.toString();

		// Get expected DLL SHA1
		String dllSHA1 = (String) tstFiles.get(nameSHADLL);

		if (dllSHA1 == null) {
			MTSCRADebug.debugMsg("ERROR NO DLL DEFINE IN JAVA....");

			return null;
		}

		// 1 Check if DLL is current in the install path
		if (CalculateSHA1(installPath + nameSHADLL).equalsIgnoreCase(dllSHA1)) {
			MTSCRADebug.debugMsg("1. DLL is current = " + dllSHA1);
			bFilesCurrent = true;

			// 2 Check if DLL is current in the current tmp folder
		} else if (CalculateSHA1(tmpPath + nameSHADLL)
				.equalsIgnoreCase(dllSHA1)) {
			MTSCRADebug.debugMsg("2. DLL is current = " + dllSHA1);
			bFilesCurrent = true;

			// reset installation path to tmp path.
			installPath = tmpPath;
			super.SetupJNI(tmpPath); // sync to new
										// installation path
		}

		// If installation files exist then do nothing.
		if ((bFilesCurrent == true)
				&& (checkFilesExist(installPath, tstFiles) == true)) {
			return null;
		}

		if (autoUpdate == true) { // not-current and installable
			MTSCRADebug.debugMsg("2b or 3b DLL is not current = " + dllSHA1);
			String tmpInstallPath = tmpPath;
			super.SetupJNI(tmpPath); // sync to new installation path
			return tmpInstallPath; // copy is done after new DLL downloaded
		}

		return null;
	}

	private static boolean isFileLocked(File aFile) {
		boolean bLocked = true;
		// check lock status
		try {
			try (RandomAccessFile raf = new RandomAccessFile(aFile, "rw"); FileChannel ch = raf.getChannel()) {
				ch.lock().release();
			}

			// OK file is not lock
			bLocked = false;

		} catch (FileNotFoundException e) {
			MTSCRADebug.debugMsg("isFileLocked : "
					+ e.getLocalizedMessage());
		} catch (IOException e) {
			MTSCRADebug.debugMsg("isFileLocked : "
					+ e.getLocalizedMessage());
		}

		return bLocked;
	}

	/**
	 * Download the new library file from the web server to the given
	 * destination.
	 * 
	 * @param sourceUrl
	 *            parameter in form of <code>String</code> containing library
	 *            source URL to be downloaded
	 * @param destination
	 *            parameter in form of <code>String</code> containing
	 *            destination of where to save the library to
	 * @param expectedSHA
	 *            parameter in form of <code>String</code> containing library
	 *            file SHA1 hash checksum
	 * @param dlDllStatus
	 *            parameter in form of <code>Hashtable</code> containing current
	 *            download status
	 */

	private synchronized void downloadWebDLL(final String sourceUrl,
			final String destination, final String expectedSHA,
			final Hashtable<String, String> dlDllStatus) {
		final String sourceURL = sourceUrl;
		final String destFile = destination;
		final Hashtable<String, String> dlDllStatus1 = dlDllStatus;

		boolean doDownload = true;
		File dllFile = new File(destFile);

		// if SHA1 is avail
		if (expectedSHA != null && dllFile.exists()) { // if DLL file exist so
														// we need to verify
														// this is current
			// if current then Do NOTHING
			if (CalculateSHA1(destFile).equalsIgnoreCase(expectedSHA)) {
				MTSCRADebug.debugMsg("DLL is current = " + expectedSHA);
				doDownload = false;
			} else {
				MTSCRADebug.debugMsg("DLL is NOT current. Expected SHA1 = "
						+ expectedSHA);
			}
		}

		// check lock status
		if (doDownload && isFileLocked(dllFile)) {
			doDownload = false;
			dlDllStatus1.put(destFile, "2"); // file locked
			MTSCRADebug.debugMsg(destFile + " File is Locked:");
		} else if (doDownload) {
			dlDllStatus1.put(destFile, "0"); // none is download
		}

		// OK file is not lock so DOWNLOAD new file

		if (!doDownload)
			return;

		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			int dlStatus = 0; // : 0 noDownload 1 completed 2 FileNotFoundException

			// 3 MalformedURLException 4 IOException

			public Object run() {

				try {
					URL url = null;
					InputStream inStream = null;
					FileOutputStream outStream = null;

					byte[] bBuff = new byte[8096];

					int buffsize = bBuff.length;

					url = new URL(sourceURL);
					MTSCRADebug.debugMsg("Opening connection to " + sourceURL
							+ ", dest:" + destFile);

					inStream = url.openStream();

					outStream = new FileOutputStream(new File(destFile));

					int num = 0;
					while ((num = inStream.read(bBuff, 0, buffsize - 1)) > 0) {
						outStream.write(bBuff, 0, num);
					}

					// Close file
					inStream.close();
					outStream.close();

					// Verify the downloaded library against its expected SHA1
					if (expectedSHA != null
							&& !CalculateSHA1(destFile).equalsIgnoreCase(expectedSHA)) {
						new File(destFile).delete();
						throw new IOException("SHA1 mismatch for " + destFile);
					}

					dlStatus = 1; // completed

					MTSCRADebug.debugMsg("Write File Complete :" + destFile);

				} catch (java.io.FileNotFoundException e) {
					dlStatus = 2;

					MTSCRADebug.debugMsg("FileNotFoundException :"
							+ e.getMessage());
				} catch (MalformedURLException e) {
					dlStatus = 3;

					MTSCRADebug.debugMsg("MalformedURLException :"
							+ e.getMessage());

				} catch (IOException e) {
					dlStatus = 4;

					MTSCRADebug.debugMsg("IOException :"
							+ e.getLocalizedMessage());
				}

				dlDllStatus1.put(destFile, Integer.toString(dlStatus));

				return null;
			}
		}); // end doPrivileged

	}

	private synchronized void installWebJNI(String aTestPath) {
		Hashtable<String, String> dlDllStatus = new Hashtable<String, String>();
		boolean auto_update = isDLLAutoUpdate(); // FALSE: No DLL download

		MTSCRADebug.debugMsg(DLL_AUTO_UPDATE + " = " + auto_update);

		if (auto_update) {
			urlSource = getURLSource();
			MTSCRADebug.debugMsg("+installJNI");
			String newInstallPath = searchInstallDir(auto_update, false,
					getUserDefineDLLPath());
			// if newInstallPath == null then no installation is required

			if (newInstallPath == null) {
				return;
			}

			for (int i = 0; i < mDLLInstall.length; i++) { // mDLLInstall: x86
															// and
															// x64
															// install names
				try {
					String[] sfileName;
					String sFullPathSource;
					String destinationFile;

					boolean isDownloadFiles = (is64bitJRE == true && mDLLInstall[i].toLowerCase().startsWith("x64")) || (is64bitJRE == false && mDLLInstall[i].toLowerCase().startsWith("x86")) ||
							( ((is64bitJRE == false && mDLLInstall[i].toLowerCase().startsWith("win32")) ) );

					if (isDownloadFiles == true) {
						sfileName = mDLLInstall[i].split("[/]");
						sFullPathSource = urlSource + mDLLInstall[i];
						destinationFile = newInstallPath + sfileName[1];

						downloadWebDLL(sFullPathSource, destinationFile,
								mDLL_SHA[i], dlDllStatus);
					}		
				} catch (Exception e) {
					MTSCRADebug.debugMsg("installWebJNI Exception: "
							+ (e.getLocalizedMessage()));
				}

			} // end for
			waitForDLLDownloaded(dlDllStatus);
			MTSCRADebug.debugMsg("-installJNI");
		}
	}

	protected void installWebJNI() {
		installWebJNI(getSetupPath());
	}

	private void waitForDLLDownloaded(Hashtable<String, String> dlDllStatus) {
		try {

			for (int i = 0; i < 1000; i++) { // make sure file is downloaded
												// completed before proceed

				int doneCount = 0;

				Enumeration<String> keys = dlDllStatus.keys();

				while (keys.hasMoreElements()) {
					String aStatus = dlDllStatus.get(keys
							.nextElement());

					if (aStatus.equals("0"))
						break; // file is not download

					doneCount++;

					if (!aStatus.equals("1"))
						MTSCRADebug.debugMsg("Download fail with error code:"
								+ aStatus);

				}

				MTSCRADebug.debugMsg("Number of DLL try to downloaded :"
						+ doneCount + ", count=" + i);

				// Check downloaded complete
				if (doneCount >= dlDllStatus.size())
					return; // Completed !!

				Thread.sleep(10); // wait for DLL downloaded

			} // end for
		} catch (InterruptedException e) {
			MTSCRADebug.debugMsg("waitForDLLDownloaded for dll downloaded: "
					+ e.getLocalizedMessage());
		}
	}

}
