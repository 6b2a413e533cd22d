/*
 * Keeps a set of native library files current on disk, checking each one's SHA-1 digest against an
 * expected value and downloading missing or stale files when auto-update is on. installWebJNI() is
 * the entry point. It reads the flag, resolves a source URL and an optional local folder, and asks
 * searchInstallDir where files should go (null means nothing to do). It then calls downloadWebDLL
 * for each entry that matches the JRE's bitness and waits on a status table that the downloads
 * fill. mDLLInstall and mDLL_SHA are parallel arrays, and each install entry has the form
 * "arch/filename".
 */
package com.syvivia.windows.usb;

import java.io.ByteArrayOutputStream;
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
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Settings come from getParameterValue, and the fields is64bitJRE, getSetupPath and SetupJNI come
 * from the MTEnviroment superclass.
 */
class MTInstallJNI extends MTEnviroment {
	/**
	 * Parameter keys: the base URL for downloads, the auto-update switch, and a local folder to
	 * hold the libraries.
	 */
	public static final String CODE_BASE_URL = "code_base_url";
	public static final String DLL_AUTO_UPDATE = "dll_auto_update";
	public static final String USER_DEFINE_PATH = "user_define_path";

	/**
	 * Overwritten by getURLSource each time installWebJNI runs with auto-update on.
	 */
	private String urlSource = "http://localhost/applet/";

	/**
	 * Index i of mDLL_SHA is the expected hex digest of the file named by mDLLInstall[i].
	 */
	private String[] mDLLInstall = null;
	private String[] mDLL_SHA = null;
	/**
	 * This file alone decides whether the installed set counts as current; findTestFile may
	 * replace it with the full file name that matched.
	 */
	private String nameSHADLL = null;

	public MTInstallJNI(String[] dllLoad, String[] instDLL, String[] dllSHA) {
		mDLLInstall = instDLL;
		mDLL_SHA = dllSHA;

		// dllLoad must hold at least one element, or this index throws.
		nameSHADLL = dllLoad[dllLoad.length - 1];
	}

	/**
	 * Only "true" in any letter case turns updating on; null, empty or any other text leaves it
	 * off.
	 */
	private boolean isDLLAutoUpdate() {
		boolean updateDLL = false;
		String sDllAutoUpdate = getParameterValue(DLL_AUTO_UPDATE);
		if (sDllAutoUpdate != null && sDllAutoUpdate.compareToIgnoreCase("") != 0) {
			if (sDllAutoUpdate.compareToIgnoreCase("True") == 0) {
				updateDLL = true;
			}
		}

		return updateDLL;
	}

	/**
	 * Uses the configured code base if one is set. Otherwise it polls the class-path root resource
	 * up to 20 times, 5 ms apart, which is about 100 ms. The result is also stored in the
	 * urlSource field.
	 */
	private String getURLSource() {
		urlSource = getParameterValue(CODE_BASE_URL);

		// if codeBase is not valid. 
		if (urlSource == null || urlSource.equals("")) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					try {
						// retry briefly until the class resource base URL becomes available.
						for (int i = 0; i < 20; i++) {
							URL urlBase = getClass().getResource("/");
							if (urlBase != null) {
								urlSource = urlBase.toString();
								break;
							}
							Thread.sleep(5);
						}
					}
					catch (Exception e) {
						MTImageSafeDebug.debugMsg("installWebJNI retrieve empty urlSource Exception");
					}

					return null;
				}
			});
		}
		MTImageSafeDebug.debugMsg("DLL URLSource =" + urlSource);
		return urlSource;
	}

	// check for user defined dll path.
	private String getUserDefineDLLPath() {
		String userDefinePath = getParameterValue(USER_DEFINE_PATH);
		try {
			if (userDefinePath != null) {
				if (userDefinePath.equals("")) {
					userDefinePath = null;
				}
				else {
					if (!(userDefinePath.endsWith("/") || userDefinePath.endsWith("\\"))) {
						// by default, if user define path is not end with
						// a front slash or backslash, adding backslash.
						userDefinePath += '\\';
					}

					// For example, "C:/libs" becomes "C:/libs\" before the check. A folder that
					// does not exist gives null, so the caller falls back to java.io.tmpdir.
					File f = new File(userDefinePath);
					if (!f.exists()) {
						MTImageSafeDebug.debugMsg("Error, User Define Path does not exist: user_define_path = " + userDefinePath);
						userDefinePath = null;
					}
				}
			}
		}
		catch (Exception e) {
			MTImageSafeDebug.debugMsg("Exception: " + e.getLocalizedMessage());
			userDefinePath = null;
		}

		MTImageSafeDebug.debugMsg("user_define_path = " + userDefinePath);
		return userDefinePath;
	}

	/**
	 * Returns lowercase hex. It returns an empty string when the file is missing or empty, when
	 * the read returns fewer bytes than the file length, or on any exception. Callers compare with
	 * equalsIgnoreCase, so an empty result never matches a real digest.
	 */
	private static String CalculateSHA1(String targetFile) {
		String resultSHA1 = "";

		StringBuffer sbBuf = new StringBuffer("Calculated SHA1 of the current DLL file : ").append(targetFile);
		try {
			File file = new File(targetFile);
			if (file.exists() == false) {
				return "";
			}

			byte[] inputData = new byte[(int) file.length()];
			long fileLen;
			try (InputStream is = new FileInputStream(file)) {
				fileLen = is.read(inputData, 0, inputData.length);
			}
			if (fileLen == inputData.length && fileLen > 0) {
				resultSHA1 = CalculateSHA1(inputData);
			}
		}
		catch (Exception e) {
			MTImageSafeDebug.debugMsg("CalculateSHA1:" + e.getLocalizedMessage());
		}
		MTImageSafeDebug.debugMsg(sbBuf.append(" = ").append(resultSHA1).toString());

		return resultSHA1;
	}

	/**
	 * Returns a string of hexadecimal digits from a byte array. Each byte is
	 * converted to 2 hex symbols; zero(es) included.
	 * 
	 * @param bArray
	 *        the array of byte to convert to hex string
	 * @param arrLen
	 *        the number of bytes to convert
	 * @return concatenated hexadecimal representation of the array bytes
	 */
	protected static StringBuffer getHexStringFromByteArray(final byte[] bArray, int arrLen) {
		StringBuffer sHexString = new StringBuffer();

		for (int i = 0; i < arrLen; i++) {
			// Adding 256 forces three hex digits and substring(1) drops the leading one. For
			// example, byte 0x0A gives 10 + 256 = 266, then "10a", then "0a".
			sHexString.append(Integer.toString((int) (bArray[i] & 255) + 256, 16).substring(1));
		}

		return sHexString;
	}

	private static String CalculateSHA1(final byte[] targetFile) throws NoSuchAlgorithmException {
		// The digest is 20 bytes, so the hex string is 40 characters.
		MessageDigest md = MessageDigest.getInstance("SHA");
		md.update(targetFile);
		byte[] digest = md.digest();

		return getHexStringFromByteArray(digest, digest.length).toString();
	}

	/**
	 * Maps each file name to its expected digest, using only entries whose case-sensitive prefix
	 * is "x64" on a 64-bit JRE or "x86" otherwise. For example, "x64/a.dll" gives key "a.dll". A
	 * repeated file name keeps the later digest. dllName is rewritten in place to the file name
	 * that ends with it.
	 */
	private Hashtable<String, String> findTestFile(StringBuffer dllName) {
		Hashtable<String, String> lFileExistChk = new Hashtable<String, String>();
		String[] dll;
		String tmp;
		for (int i = 0; i < mDLLInstall.length; i++) {
			dll = mDLLInstall[i].split("[/]");
			if ((is64bitJRE && mDLLInstall[i].startsWith("x64")) || (is64bitJRE == false && mDLLInstall[i].startsWith("x86"))) {
				if (dll.length > 1) {
					tmp = dll[1];
					MTImageSafeDebug.debugMsg("File: " + tmp + ", " + mDLL_SHA[i]);
					lFileExistChk.put(tmp, mDLL_SHA[i]);

					if (tmp.toUpperCase().endsWith(dllName.toString())) {
						dllName.setLength(0);
						dllName.append(tmp);
					}
				}
				else {
					MTImageSafeDebug.debugMsg("ERROR DLL file not found, installation is unavailable");
				}

			}
		}
		return lFileExistChk;
	}

	/**
	 * instDir is joined directly to each name, so it must end with a separator. An empty table
	 * returns true.
	 */
	private boolean checkFilesExist(String instDir, Hashtable<String, String> tbFileExistChk) {
		for (Enumeration<String> it = tbFileExistChk.keys(); it.hasMoreElements();) {
			File f = new File(instDir + it.nextElement());
			if (!f.exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null when nothing should be downloaded. That happens when useWinInstDLL is set, when
	 * no digest is known for nameSHADLL, or when a matching copy is found with every listed file
	 * present. Otherwise it returns userHome if autoUpdate is on, and null if not.
	 */
	private String searchInstallDir(boolean autoUpdate, boolean useWinInstDLL, String userDefine) {
		String instDir = getSetupPath();

		String userHome = (userDefine != null)? userDefine : System.getProperty("java.io.tmpdir");

		StringBuffer tmpDll = new StringBuffer(nameSHADLL);
		if (useWinInstDLL) {
			return null;
		}

		Hashtable<String, String> tbFileExistChk = findTestFile(tmpDll);
		// The matched full name is kept for later calls as well.
		nameSHADLL = tmpDll.toString();
		String dllSHA = tbFileExistChk.get(nameSHADLL);
		if (dllSHA == null) {
			MTImageSafeDebug.debugMsg("ERROR NO DLL DEFINE IN JAVA....");
			return null;
		}

		boolean latest = false;

		// The setup folder is checked first; the user folder is checked only when the setup copy
		// does not match.
		if (CalculateSHA1(instDir + nameSHADLL).equalsIgnoreCase(dllSHA)) {
			//check installation folder first
			MTImageSafeDebug.debugMsg("1. DLL is current = " + dllSHA);
			latest = true;
		}
		else //user home dir
		if (CalculateSHA1(userHome + nameSHADLL).equalsIgnoreCase(dllSHA)) {
			MTImageSafeDebug.debugMsg("2. DLL is current = " + dllSHA);
			latest = true;
			instDir = userHome;
			super.SetupJNI(userHome);
		}

		// A current key file with other files missing falls through to the auto-update branch.
		if (latest) {
			// if dll path is current, make sure all files exist.
			if (checkFilesExist(instDir, tbFileExistChk))
				return null;
		}

		if (autoUpdate) {
			MTImageSafeDebug.debugMsg("2b or 3b DLL is not current = " + dllSHA);
			instDir = userHome;

			super.SetupJNI(userHome);
		}
		else {
			instDir = null;
		}

		return instDir;
	}

	/**
	 * Probes by opening the file read-write and taking, then releasing, an exclusive lock; any
	 * failure counts as locked. Opening in "rw" mode creates a missing file as empty.
	 */
	private static boolean isFileLocked(File file) {
		boolean locked = false;

		try {
			try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel channel = raf.getChannel()) {

				FileLock lock = channel.lock();
				lock.release();
			}
		}
		catch (FileNotFoundException e) {
			MTImageSafeDebug.debugMsg("isFileLocked : " + e.getLocalizedMessage());
			locked = true;
		}
		catch (IOException e) {
			MTImageSafeDebug.debugMsg("isFileLocked : " + e.getLocalizedMessage());
			locked = true;
		}

		return locked;
	}

	/**
	 * Status codes written to dlDllStatus: 0 pending, 1 written, 2 locked or file not found, 3 bad
	 * URL, 4 other I/O error, 5 digest mismatch or no SHA algorithm. The early return for a
	 * current file adds no entry.
	 */
	private synchronized void downloadWebDLL(String strURL, String strFile, final String comparedSHA,
			final Hashtable<String, String> dlDllStatus) {
		File jniFile = new File(strFile);
		if ((comparedSHA != null) && (jniFile.exists() == true)) {
			if (CalculateSHA1(strFile).equalsIgnoreCase(comparedSHA)) {
				MTImageSafeDebug.debugMsg("DLL is current = " + comparedSHA);
				return;
			}
			else {
				MTImageSafeDebug.debugMsg("DLL is NOT current. Expected SHA1 = " + comparedSHA);
			}
		}

		if (isFileLocked(jniFile)) {
			// set the download status to 2 == FAIL
			dlDllStatus.put(strFile, "2");
			MTImageSafeDebug.debugMsg(strFile + " File is Locked:");
			return;
		}

		// set the download status to Unknown(0)
		dlDllStatus.put(strFile, "0");
		final String sourceURL = strURL;
		final String destFile = strFile;

		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			int dlStatus = 0; 

			public Object run() {
				try {
					URL url = new URL(sourceURL);

					MTImageSafeDebug.debugMsg("Opening connection to " + sourceURL + ", dest:" + destFile);
					InputStream inStream = url.openStream();
					ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[8096];
					// Each read asks for at most 8095 bytes.
					int bufferSize = buffer.length - 1;
					int len = 0;
					while ((len = inStream.read(buffer, 0, bufferSize)) > 0) {
						bOutStream.write(buffer, 0, len);
					}

					inStream.close();

					byte[] data = bOutStream.toByteArray();
					// The whole body is held in memory and checked before anything is written, so
					// a mismatch leaves the existing file untouched. With no expected digest, the
					// data is written unchecked.
					if (comparedSHA != null && !CalculateSHA1(data).equalsIgnoreCase(comparedSHA)) {
						MTImageSafeDebug.debugMsg("SHA1 of " + sourceURL + " does not match. Expected SHA1 = " + comparedSHA);
						dlStatus = 5;
					}
					else {
						FileOutputStream fOutStream = new FileOutputStream(new File(destFile));
						fOutStream.write(data);
						fOutStream.close();

						dlStatus = 1;
						MTImageSafeDebug.debugMsg("Write File Complete :" + destFile);
					}
				}
				catch (NoSuchAlgorithmException nsae) {
					MTImageSafeDebug.debugMsg("NoSuchAlgorithmException :" + nsae.getMessage());
					dlStatus = 5;
				}
				catch (FileNotFoundException ex) {
					MTImageSafeDebug.debugMsg("FileNotFoundException :" + ex.getMessage());
					dlStatus = 2;
				}
				catch (MalformedURLException mue) {
					MTImageSafeDebug.debugMsg("MalformedURLException :" + mue.getMessage());
					dlStatus = 3;
				}
				catch (IOException ex) {
					MTImageSafeDebug.debugMsg("IOException :" + ex.getLocalizedMessage());
					dlStatus = 4;
				}
				dlDllStatus.put(destFile, Integer.toString(dlStatus));
				return null;
			}
		});
	}

	private synchronized void installWebJNI(String strWinSysDir) {
		Hashtable<String, String> dlDllStatus = new Hashtable<String, String>();
		
		boolean autoUpdate = isDLLAutoUpdate();
		MTImageSafeDebug.debugMsg("dll_auto_update = " + autoUpdate);

		if (autoUpdate) {
			urlSource = getURLSource();
	
			MTImageSafeDebug.debugMsg("+installJNI");
	
			String usrDefinePath = this.getUserDefineDLLPath();
			String instDir = searchInstallDir(autoUpdate, false, usrDefinePath);
			
			if (instDir == null) {
				return;
			}
	
			String[] dllname;
	
			for (int i = 0; i < mDLLInstall.length; i++) {
				try {
					// The prefix is lowercased here, and a 32-bit JRE also accepts "win32"
					// entries.
					if ((is64bitJRE && mDLLInstall[i].toLowerCase().startsWith("x64")) || (!is64bitJRE && mDLLInstall[i].toLowerCase().startsWith("x86")) ||
							    (!is64bitJRE && mDLLInstall[i].toLowerCase().startsWith("win32"))) {
						
						dllname = mDLLInstall[i].split("[/]");
	
						// A missing digest passes null, which skips both the current-file check
						// and the post-download check.
						String expectedSHA = (mDLL_SHA != null && i < mDLL_SHA.length)? mDLL_SHA[i] : null;
						// An entry without "/" makes dllname[1] throw; the catch below logs it and
						// moves to the next entry.
						downloadWebDLL(urlSource + mDLLInstall[i], instDir + dllname[1], expectedSHA, dlDllStatus);
					}
				}
				catch (Exception e) {
					MTImageSafeDebug.debugMsg("installWebJNI Exception: " + e.getLocalizedMessage());
				}
			}
	
			// wait for pending downloads to finish
			waitForDLLDownloaded(dlDllStatus);
	
			MTImageSafeDebug.debugMsg("-installJNI");
		}

	}

	/**
	 * Entry point: the setup path passed here is not used by the overload.
	 */
	protected void installWebJNI() {
		installWebJNI(getSetupPath());
	}

	/**
	 * Polls up to 1000 rounds, 10 ms apart, which is about 10 s. Each round counts entries until
	 * the first pending "0", and stops once the count reaches the table size. An empty table ends
	 * in the first round, since 0 >= 0.
	 */
	private void waitForDLLDownloaded(Hashtable<String, String> status) {
		String value;
		try {
			for (int i = 0; i < 1000; i++) {
				int j = 0;

				for (Enumeration<String> e = status.keys(); e.hasMoreElements();) {
					value = status.get(e.nextElement());
					// Hashtable key order is unspecified, so counting stops at whichever pending
					// entry comes first.
					if (value.equals("0")) {
						break;
					}
					j++;

					if  (value.equals("1")) {
					// download complete
					}
					else {
						// download fail.
						MTImageSafeDebug.debugMsg("Download fail with error code:" + value);
					}
				}
				MTImageSafeDebug.debugMsg("Number of DLL try to downloaded :" + j + ", count=" + i);
				if (j >= status.size()) {
					break;
				}
				Thread.sleep(10);
			}
		}
		catch (InterruptedException ie) {
			MTImageSafeDebug.debugMsg("waitForDLLDownloaded for dll downloaded: " + ie.getLocalizedMessage());
		}
	}
	
}
