/*
 * Checks that the native DLLs for the running JRE's bitness are present and current, and if they
 * are not, downloads them from the applet's code base into a user-defined or temp folder and then
 * waits for the results. installWebJNI() drives the flow: it returns early unless auto-update is
 * enabled, resolves the source URL, and asks searchInstallDir for a destination by comparing SHA-1
 * digests of the key DLL in the setup and temp paths. Each matching entry is then passed to
 * downloadWebDLL, which writes a status code per file into a table that waitForDLLDownloaded
 * polls. mDLLInstall and mDLL_SHA are read as parallel arrays by index.
 */
package com.syvivia.windows.ppscra;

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
 * getParameterValue, getSetupPath, SetupJNI and is64bitJRE are not declared here and come from the
 * superclass chain.
 */
class MTInstallJNI extends MTEnviroment {
	public static final String CODE_BASE_URL = "code_base_url";
	public static final String DLL_AUTO_UPDATE = "dll_auto_update";
	public static final String USER_DEFINE_PATH = "user_define_path";
	
	/**
	 * Every getURLSource call replaces this value, and it can leave it null or empty if neither
	 * the parameter nor the resource lookup gives a value.
	 */
	private String urlSource = "http://localhost/applet/";
	/**
	 * Each entry is read as "folder/file": the folder prefix (x64, x86 or win32) selects the
	 * architecture, and the second segment is the file name.
	 */
	private String[] mDLLInstall = null;
	/**
	 * Expected digests, one per mDLLInstall entry at the same index. They are compared
	 * case-insensitively with the lowercase hex from CalculateSHA1.
	 */
	private String[] mDLL_SHA = null;
	private String nameSHADLL = null;
	
	public MTInstallJNI(String[] mDLL, String[] dllInstall, String[] dllSha){
		super();
		mDLLInstall = dllInstall;
		mDLL_SHA = dllSha;
		// mDLL must have at least one element. Only its last entry is used, and searchInstallDir
		// later replaces it with the full matching file name.
		nameSHADLL = mDLL[mDLL.length-1];
	}
	
	// Reads the applet parameter:
	// <PARAM NAME = "dll_auto_update" VALUE = "yes">
	private boolean isDLLAutoUpdate(){
		String resp = getParameterValue(DLL_AUTO_UPDATE);		
		if(resp != null && resp.compareToIgnoreCase("") != 0){
			// Only "yes" or "true", in any letter case, enable updating; null, empty or any other
			// value returns false.
			if(resp.compareToIgnoreCase("Yes") == 0 || resp.compareToIgnoreCase("True") == 0){
				return true;
			}
		}
		return false;
	}
	
	// Obtains the "URL source" of the applet. I.e., 
	// 	http://localhost/applet/
	// If the "code_base_url" defined in applet tag, like
	// 	<PARAM NAME = "code_base_url" VALUE = "http://203.0.113.10">
	// then urlSource will "http://203.0.113.10"
	private String getURLSource(){
		urlSource = getParameterValue(CODE_BASE_URL);
		if(urlSource == null || urlSource.equals("")){
			// Without the parameter, the class loader's root resource URL is tried 20 times, 5 ms
			// apart. this.getClass() here is the anonymous action class, which is loaded by the
			// same loader.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					try{
						for(int i=0; i < 20; i++){
							URL url = this.getClass().getResource("/");
							if(url != null){
								urlSource = url.toString();
								return null;
							}
							Thread.sleep(5);
						}
					}catch(Exception e){				
						SyviViaPPUSCRADebug.debugMsg("installWebJNI retrieve empty urlSource Exception");
					}
					return null;
				}
			});
		}
		SyviViaPPUSCRADebug.debugMsg("DLL URLSource ="+urlSource);
		return urlSource;
	}
	
	// Obtains USER_DEFINE path for install DLL. I.e.,
	// If the "user_define_path" defined in applet tag, like
	// <PARAM NAME = "user_define_path" VALUE = "C:\Temp\DLL">
	private String getUserDefineDLLPath(){
		String path = getParameterValue(USER_DEFINE_PATH);
		try{
			if(path != null && path.equals("") == false){
				// A separator is added so callers can append a file name directly. A path ending
				// in either slash is kept as is.
				if(path.endsWith("/") == false && path.endsWith("\\") == false){
					path = path + "\\";
				}
				// A folder that does not exist yields null, so searchInstallDir falls back to
				// java.io.tmpdir.
				if(new File(path).exists() == false){
					SyviViaPPUSCRADebug.debugMsg("Error, User Define Path does not exist: user_define_path = "+path);
					path = null;
				}
			}
			else{
				path = null;
			}
		}catch(Exception e){
			SyviViaPPUSCRADebug.debugMsg("Exception: "+e.getLocalizedMessage());
			path = null;
		}
		SyviViaPPUSCRADebug.debugMsg(USER_DEFINE_PATH+" = "+path);
		return path;
	}
	
	// Obtains SHA-1 digest for a file
	private static String CalculateSHA1(String filePath) {
		byte[] databyte = null;
		String digest = "";
		String debugMsg = "Calculated SHA1 of the current DLL file : "+filePath;
		try{
			File file = new File(filePath);
			if(file.exists() == false){
				return digest;
			}
			databyte = new byte[(int) file.length()];
			long length;
			try(InputStream is = new FileInputStream(file)){
				length = is.read(databyte, 0, databyte.length);
			}
			// A single read may return fewer bytes than requested; that case is treated as failure
			// instead of hashing a partial buffer.
			if((length == databyte.length) && (0 < length)){
				digest = CalculateSHA1(databyte);
			}
		}catch(Exception e){
			SyviViaPPUSCRADebug.debugMsg("CalculateSHA1:"+e.getLocalizedMessage());
		}
		SyviViaPPUSCRADebug.debugMsg(debugMsg+" = "+digest);
		return digest;
	}
	
	// Sub function of CalculateSHA1
	protected static StringBuffer getHexStringFromByteArray(byte[] byteArray, int length) {
    	StringBuffer hexString = new StringBuffer();
		for (int i=0;i<length;i++) {
 			// Masking gives 0..255 and adding 0x100 forces three hex digits, of which the leading
 			// "1" is dropped. Example: 0x0A becomes 0x10A, then "10a", then "0a", so every byte
 			// yields exactly two lowercase digits.
 			hexString.append(Integer.toString((byteArray[i] & 0xff) + 0x100, 16).substring(1));
		}
    	return hexString;
	}
	
	// Sub function of CalculateSHA1
	private static String CalculateSHA1(byte[] byteArray) throws NoSuchAlgorithmException{
		// In the standard JDK providers the name "SHA" selects SHA-1, so the 20-byte digest
		// becomes 40 hex characters.
		MessageDigest md = MessageDigest.getInstance("SHA"); //SHA-1
		md.update(byteArray);
		byte[] sha1hash = md.digest();
		return getHexStringFromByteArray(sha1hash, sha1hash.length).toString();
	}
	
	// Collects the DLLs for the running JRE architecture and
	// returns a list of DLL name and SHA-1 digest pairs.
	// testFile is replaced by the full name of the matching DLL.
	private Hashtable<String, String> findTestFile(StringBuffer testFile){
		Hashtable<String, String> dlls = new Hashtable<String, String>();
		for(int i=0; i < mDLLInstall.length; i++){
			String[] dllName = mDLLInstall[i].split("[/]");
			// A 64-bit JRE takes entries starting with x64; a 32-bit JRE takes x86 or win32.
			if((is64bitJRE == true && mDLLInstall[i].toLowerCase().startsWith("x64")) ||
			   (is64bitJRE == false && mDLLInstall[i].toLowerCase().startsWith("x86")) ||
			   (is64bitJRE == false && mDLLInstall[i].toLowerCase().startsWith("win32"))){
				if(dllName.length > 1){
					SyviViaPPUSCRADebug.debugMsg("File: "+dllName[1]+", "+mDLL_SHA[i]);
					// The key is the file name. If two entries share a name, the later digest
					// replaces the earlier one.
					dlls.put(dllName[1], mDLL_SHA[i]);
					// The name is upper-cased before matching, so the buffer must be upper case to
					// match. On a match the buffer takes the name as written, and later entries
					// are compared against that new value.
					if(dllName[1].toUpperCase().endsWith(testFile.toString())){
						testFile.setLength(0);
						testFile.append(dllName[1]);
					}
				}else{
					SyviViaPPUSCRADebug.debugMsg("ERROR DLL file not found, installation is unavailable");
				}
			}
		}
		return dlls;
	}
	
	// Returns true if, and only if, all DLL files is exist on the system.
	private boolean checkFilesExist(String path, Hashtable<String, String> dlls){
		// Only existence is checked, not digests. An empty table returns true.
		for(Enumeration<String> files = dlls.keys(); files.hasMoreElements();){
			String file = files.nextElement();
			if(new File(path+file).exists() == false){
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the folder to download into, or null when nothing needs downloading or nothing can
	 * be downloaded.
	 */
	private String searchInstallDir(boolean isWebInstall, boolean isJREDetected, String user_path){
		String dllPath = getSetupPath();
		String tmpPath = (user_path != null) ? user_path : System.getProperty("java.io.tmpdir");
		StringBuffer dllName = new StringBuffer(nameSHADLL);
		// installWebJNI always passes false here, so the early return is not taken on that path.
		if(isJREDetected){
			return null;
		}
		Hashtable<String, String> dlls = findTestFile(dllName);
		nameSHADLL = dllName.toString();
		String sha = dlls.get(nameSHADLL);
		// No digest means the key DLL name matched no entry for this architecture.
		if(sha == null){
			SyviViaPPUSCRADebug.debugMsg("ERROR NO DLL DEFINE IN JAVA....");
			return null;
		}
		
		boolean isCurrent = false;
		// The setup path is checked first. If the temp copy matches instead, SetupJNI is pointed
		// at the temp folder.
		if(CalculateSHA1(dllPath+nameSHADLL).equalsIgnoreCase(sha)){
			SyviViaPPUSCRADebug.debugMsg("1. DLL is current = "+sha);
			isCurrent = true;
		}else if(CalculateSHA1(tmpPath+nameSHADLL).equalsIgnoreCase(sha)){
			SyviViaPPUSCRADebug.debugMsg("2. DLL is current = "+sha);
			isCurrent = true;
			dllPath = tmpPath;
			super.SetupJNI(dllPath);
		}
		// The download is skipped only if the key DLL's digest matches and every other selected
		// file exists.
		if(isCurrent && checkFilesExist(dllPath, dlls)){
			// Skip extract when the files exist and they are from 
			// same build.
			return null;
		}
		if(isWebInstall){
			SyviViaPPUSCRADebug.debugMsg("2b or 3b DLL is not current = "+sha);
			// For a web install with a stale or missing DLL, the temp or user folder becomes both
			// the SetupJNI path and the download target.
			super.SetupJNI(tmpPath);
			return tmpPath;
		}
		return null;
	}
	
	// Returns true if the file cannot be opened and locked.
	private static boolean isFileLocked(File dllName) {
		Throwable unexpectedException = null;
		try {
			// Mode "rw" creates the file if it is absent, so a missing DLL leaves an empty file
			// that the download then overwrites.
			try(RandomAccessFile aFile = new RandomAccessFile(dllName, "rw"); FileChannel channel = aFile.getChannel()){
				FileLock lock = channel.lock();
				lock.release();
			}
		}catch (FileNotFoundException e) {
			unexpectedException = e;
			SyviViaPPUSCRADebug.debugMsg("isFileLocked : "+e.getLocalizedMessage());
		}catch (IOException e) {
			unexpectedException = e;
			SyviViaPPUSCRADebug.debugMsg("isFileLocked : "+e.getLocalizedMessage());
		}
		// Any IOException counts as locked, including a folder that does not exist.
		return (unexpectedException != null);
	}
	 
	// ------------------------------------------------------------------------------------ //
	//  Install Web
	// ------------------------------------------------------------------------------------ //
	// Download DLL File to destFile
	private synchronized void downloadWebDLL(final String sourceURL, final String destFile, final String sha1, final Hashtable<String, String> dlDllStatus){
		// Check is exist,
		File file = new File(destFile);
		// A current file returns without adding a status entry, so waitForDLLDownloaded does not
		// count it.
		if(sha1 != null && file.exists()){
			if(CalculateSHA1(destFile).equalsIgnoreCase(sha1)){
				SyviViaPPUSCRADebug.debugMsg("DLL is current = "+sha1);
				return;
			}else{
				SyviViaPPUSCRADebug.debugMsg("DLL is NOT current. Expected SHA1 = "+sha1);
			}
		}
		// Lock file.
		if(isFileLocked(file) == true){
			// Status codes: 0 pending, 1 written and verified, 2 locked or not found, 3 bad URL, 4
			// other I/O error, 5 digest mismatch (file deleted).
			dlDllStatus.put(destFile, "2");
			SyviViaPPUSCRADebug.debugMsg(destFile+" File is Locked:");
			return;
		}
		dlDllStatus.put(destFile, "0");
		// Start Downloading.	
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			int dlStatus = 0;
			public Object run() {
				try {
					URL url = new URL(sourceURL);
					SyviViaPPUSCRADebug.debugMsg("Opening connection to "+sourceURL+", dest:"+destFile);
					InputStream in = url.openStream();
					FileOutputStream out = new FileOutputStream(new File(destFile));
					byte[] buffer = new byte[8096];
					// Each read takes at most 8095 bytes, one less than the buffer size.
					int bufferLimit = buffer.length-1;
					int length = 0;
					while ((length = in.read(buffer, 0, bufferLimit)) > 0) {
						out.write(buffer, 0, length);
			        } in.close(); out.close();
			        // A null digest skips verification and the file counts as complete.
			        if(sha1 != null && CalculateSHA1(destFile).equalsIgnoreCase(sha1) == false){
			        	new File(destFile).delete();
			        	dlStatus = 5;
			        	SyviViaPPUSCRADebug.debugMsg("Downloaded file does not match expected SHA1 = "+sha1+", removed: "+destFile);
			        }else{
			        	dlStatus = 1;
			        	SyviViaPPUSCRADebug.debugMsg("Write File Complete :"+destFile);
			        }
				} catch (FileNotFoundException fe) {
					SyviViaPPUSCRADebug.debugMsg("FileNotFoundException :"+fe.getMessage());
					dlStatus = 2;
			    } catch (MalformedURLException mue) {
			    	SyviViaPPUSCRADebug.debugMsg("MalformedURLException :"+mue.getMessage());
			    	dlStatus = 3;
			    } catch (IOException ioe) {
			    	SyviViaPPUSCRADebug.debugMsg("IOException :"+ioe.getLocalizedMessage());
			    	dlStatus = 4;
				}
				dlDllStatus.put(destFile, Integer.toString(dlStatus));
				return null;
			}
		});
	}
	
	private synchronized void installWebJNI(String path){
		SyviViaPPUSCRADebug.debugMsg("+installWebJNI");
		String destFile = null;
		// The status table is local, so each install call waits only for its own downloads.
		Hashtable<String, String> dlDllStatus = new Hashtable<String, String>();
		boolean isDLLAutoUpdate = isDLLAutoUpdate();
		SyviViaPPUSCRADebug.debugMsg(DLL_AUTO_UPDATE+" = "+isDLLAutoUpdate);
		if(isDLLAutoUpdate == false){
			SyviViaPPUSCRADebug.debugMsg("-installWebJNI");
			return;
		}
		
		urlSource = getURLSource();
		SyviViaPPUSCRADebug.debugMsg("+installJNI");
		// The folder comes from the user-defined path or java.io.tmpdir. A null result ends the
		// install without downloading.
		destFile = searchInstallDir(true, false, getUserDefineDLLPath());
		if(destFile == null){
			return;
		}
		
		for(int i=0; i < mDLLInstall.length; i++){
			try{			
				// This uses the same architecture filter as findTestFile, so the files checked
				// there are the ones downloaded.
				if((is64bitJRE == true && mDLLInstall[i].toLowerCase().startsWith("x64")) ||
				   (is64bitJRE == false && mDLLInstall[i].toLowerCase().startsWith("x86")) ||
				   (is64bitJRE == false && mDLLInstall[i].toLowerCase().startsWith("win32"))){
					String[] dllName = mDLLInstall[i].split("[/]");
					// The source is urlSource joined directly to the entry path, so urlSource must
					// end with "/". An entry without "/" throws here and is skipped, while the
					// other entries continue.
					downloadWebDLL(urlSource+mDLLInstall[i], destFile+dllName[1], mDLL_SHA[i], dlDllStatus);
				}
			}catch(Exception e){
				SyviViaPPUSCRADebug.debugMsg("installWebJNI Exception: "+e.getLocalizedMessage());
			}
		}
		waitForDLLDownloaded(dlDllStatus);
		SyviViaPPUSCRADebug.debugMsg("-installJNI");
		SyviViaPPUSCRADebug.debugMsg("-installWebJNI");
	}

	protected void installWebJNI(){
		installWebJNI(getSetupPath());
	}
	
	private void waitForDLLDownloaded(Hashtable<String, String> dlDllStatus){
		try {
			// Up to 1000 rounds 10 ms apart. Each round counts entries until it meets a pending
			// "0"; that break keeps the count below the size, so the loop sleeps and polls again.
			for(int count=0; count < 1000; count++){
				int addUpCount = 0;
				for(Enumeration<String> files = dlDllStatus.keys(); files.hasMoreElements();){
					String status = files.nextElement();
					status = dlDllStatus.get(status);
					if(status.equals("0")){// "0"->Pending
						break;
					}
					// Failed codes are counted as finished but logged. Example: statuses 1 and 4
					// give a count of 2, which equals the size of 2, so the wait ends after one
					// round.
					addUpCount++;
					if(status.equals("1")){// "1"->DL Complete
						continue;
					}else{
						SyviViaPPUSCRADebug.debugMsg("Download fail with error code:"+status);
					}
				}
				SyviViaPPUSCRADebug.debugMsg("Number of DLL try to downloaded :"+addUpCount+", count="+count);
				// An empty table ends the wait on the first round.
				if(addUpCount >= dlDllStatus.size()){
					break;
				}
				Thread.sleep(10);
			}
		} catch (InterruptedException ie) {
			SyviViaPPUSCRADebug.debugMsg("waitForDLLDownloaded for dll downloaded: "+ie.getLocalizedMessage());
		}
	}
}
