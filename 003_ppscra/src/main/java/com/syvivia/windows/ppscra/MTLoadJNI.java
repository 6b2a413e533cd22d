/*
 * Loads a list of native libraries with System.load, looking for each one first in a given folder
 * and then in the working directory. A static flag records success, so later calls return at once.
 * The public LoadJNILib resolves the paths and calls the private overload, which makes up to three
 * attempts per file. After each link error it copies the original file under a new name built from
 * mRandom and the attempt number, and the next attempt loads that copy.
 */
package com.syvivia.windows.ppscra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class MTLoadJNI {
	/**
	 * Static, so it is shared by all instances. It is set only when every found file loads.
	 */
	private static boolean mJNILoad = false;
	private String[] mNativeDLL = null;
	private String mRandom = "1alskd";
	public MTLoadJNI(String random){
		mRandom = random;
	}
	
	private String copyBusyDLL(String dllName, int count){
		try{
			File fOldName = new File(dllName);
			String fNewName = mRandom+count+"_"+fOldName.getName();
			// split treats the file name as a regular expression. Example: an absolute path
			// C:\lib\a.dll with name a.dll gives the folder C:\lib\, to which the new name is
			// appended.
			String newPath = fOldName.getAbsolutePath().split(fOldName.getName())[0]+fNewName;
			File fNewFile = new File(newPath);
			// A copy left by an earlier attempt or run is reused without copying again.
			if(!fNewFile.exists()){
				try(FileInputStream fis = new FileInputStream(fOldName)){
					SyviViaPPUSCRADebug.debugMsg("Copy file from:"+fOldName+" to "+fNewFile);
					try(FileOutputStream out = new FileOutputStream(fNewFile)){
						int size=(int)fOldName.length();
						byte[] buffer  = new byte[size+1];
						int length = 0;
						while ((length = fis.read(buffer)) > 0) {
							out.write(buffer, 0, length);
						}
					}
				}
			}
			return newPath;
		}catch(Exception e){
			SyviViaPPUSCRADebug.debugMsg("Copy file IOException:"+dllName+e.getLocalizedMessage());
			// On failure the original path is returned, so the next attempt loads the original
			// file again.
			return dllName;
		}
	}
	
	private boolean LoadJNILib(final String filePath,final boolean isRemove,final int count){
		return (Boolean) AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				String fullFilePath = filePath;
				int tries =  count;
				// A count below 1 is raised to a single attempt.
				if(tries < 1){
					tries = 1;
				}
				for(int i=0; i < tries; i++){
					try{
						SyviViaPPUSCRADebug.debugMsg("Loading file:"+filePath);
						System.load(fullFilePath);
						if(isRemove){
							new File(fullFilePath).deleteOnExit();
						}
						return true;
					}catch(java.lang.UnsatisfiedLinkError ule){
						SyviViaPPUSCRADebug.debugMsg("*** UnsatisfiedLinkError :"+filePath+", "+ule.getLocalizedMessage());
						fullFilePath = copyBusyDLL(filePath, i);
						continue;
					}catch (Exception e) {
						SyviViaPPUSCRADebug.debugMsg("LoadJNILib(File fullFilePath), "+e.getLocalizedMessage());
					}
				}
				return false;
			}
		});
	}
	
	public static boolean isLibraryLoaded(){
		return mJNILoad;
	}
	
	// Loads the native DLLs from filePath or the JAVA current path.
	public synchronized void LoadJNILib(String filePath, String[] nativedll){
		// Once loaded, later calls return at once and ignore their arguments.
		if(mJNILoad){
			return;
		}
		mNativeDLL = nativedll;
		String[] fullFilePath = new String[mNativeDLL.length];
		boolean isFound = false;

		SyviViaPPUSCRADebug.debugMsg("LoadJNILib: START!");
		if(mNativeDLL.length > 0){
			if(!filePath.endsWith("\\")){
				filePath = filePath+"\\";
			}
			// - Search File path and JAVA current path
			for(int i=0; i < fullFilePath.length; i++){
				if(mNativeDLL[i] == null || mNativeDLL[i].equals("")){
					fullFilePath[i] = null;
					continue;
				}
				fullFilePath[i] = filePath+mNativeDLL[i];
				// Pass 0 checks filePath and pass 1 checks user.dir. A file found in neither place
				// is set to null and skipped.
				for(int j=0;; j++){
					if(new File(fullFilePath[i]).exists()){
						isFound = true;
						break;
					}else if (j == 0) {
						String userPath = System.getProperty("user.dir");
						fullFilePath[i] = userPath+"/"+mNativeDLL[i];
					}else{
						fullFilePath[i] = null;
						break;
					}
				}
			}

			// isFound is true if any one file exists; missing files do not stop the others from
			// loading.
			if(isFound){
				try {
					boolean loaded = true;
					for(int j=0; j < fullFilePath.length; j++){
						if(fullFilePath[j] != null){
							// The call comes before "&& loaded" so that every file is still
							// attempted after an earlier failure.
							loaded = LoadJNILib(fullFilePath[j], false, 3) && loaded;
						}
					}
					mJNILoad = loaded;
				} catch (Exception e) {
					SyviViaPPUSCRADebug.debugMsg("LoadJNILib Exception.");
				}
			}else{
				SyviViaPPUSCRADebug.debugMsg("File Not Found:"+filePath);
			}
		}
		SyviViaPPUSCRADebug.debugMsg("LoadJNILib: END!");
	}
}
