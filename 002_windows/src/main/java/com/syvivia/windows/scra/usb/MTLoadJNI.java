/*
 * Loads a list of native libraries once per process. Each name is resolved against a given
 * directory, then the working directory, or left bare for the system library path. The public
 * LoadJNILib builds the path array, and the private overload loads each entry inside a privileged
 * block with up to three attempts. After an UnsatisfiedLinkError, copyBusyDLL makes a copy in the
 * same directory, named from mRandom, the attempt index and the file name, and the next attempt
 * loads that copy. The static mJNILoad flag records the result and is shared by every instance.
 */
package com.syvivia.windows.scra.usb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class MTLoadJNI {

    /**
     * Static, so a successful pass is seen by all instances and by isLibraryLoaded; it is written
     * only at the end of a load pass and is true only when every non-null path loaded.
     */
    private static boolean mJNILoad = false;
    /**
     * Prefix for copied library names; the constructor always replaces this default.
     */
    private String mRandom = "1alskd";
    private String mNativeDLL[] = null;


    public MTLoadJNI(String random)
    {
        mRandom = random;
    }

	/**
	 * Returns the path of a copy of fullFilePath in the same directory, named prefix + index + "_"
	 * + name, e.g. prefix p, index 1 and C:\lib\A.DLL give C:\lib\p1_A.DLL. An existing copy is
	 * reused without being rewritten, and on any exception the original path is returned, so the
	 * caller retries the same file.
	 */
	private String copyBusyDLL(String fullFilePath, int index)
	{
		String newDLL = fullFilePath;
		try 
		{	
			File aFile = new File(fullFilePath);				
			newDLL = mRandom + index + "_" + aFile.getName();
			// The directory is taken by splitting the absolute path on the file name; split treats
			// the name as a regular expression and keeps the text before its first match.
			String path = aFile.getAbsolutePath().split(aFile.getName())[0];
			newDLL = path + newDLL;						
			
			aFile = new File(newDLL);
			if (aFile.exists() == false)
			{
				File oldFile = new File(fullFilePath);
				try (FileInputStream fis = new FileInputStream(oldFile)) {

		            MTSCRADebug.debugMsg("Copy file from:" + fullFilePath + " to " +newDLL);
					try (FileOutputStream fos = new FileOutputStream(aFile)) {

						// The buffer is the file size plus one byte, so the loop normally ends
						// after a single read, and an empty file still gets a one-byte buffer.
						byte[] data = new byte[(int) oldFile.length() + 1];
						int cnt = 0;
						while ((cnt = fis.read(data)) > 0) {
							fos.write(data, 0, cnt);
						}
					}
				}
			}
		} catch (Exception e) {
			MTSCRADebug.debugMsg("Copy file IOException:" + fullFilePath + e.getLocalizedMessage());
			newDLL = fullFilePath;
		} 
			
		return newDLL;
	}
	
    /**
     * Tries to load one library up to retry times, at least once, and returns true on the first
     * success. The choice between System.loadLibrary for a name without a backslash and
     * System.load for a file path is made from fullFilePath, so it stays the same on every
     * attempt. After an UnsatisfiedLinkError the next attempt uses the copy for that attempt
     * index; other exceptions retry the same path.
     */
    private boolean LoadJNILib(final String fullFilePath, final boolean deleteOnExit, final int retry)
    {
        return (Boolean) AccessController.doPrivileged(new PrivilegedAction<Object>() {

			// These are fields of the anonymous class so that run can change them between
			// attempts.
			String jniDLL = fullFilePath;            
            int tries = retry;
            
			@Override
            public Object run() {            	
            	
            	if (tries < 1)
            		tries = 1;
            	for (int i=0; i< tries; i++){
	                try {	                	
	                    MTSCRADebug.debugMsg("Loading file:" + fullFilePath); 
	                    if (fullFilePath.indexOf("\\") == -1)
	                    	System.loadLibrary(jniDLL);
	                    else
	                    	System.load(jniDLL);
	                    
	                    // The file marked is the one actually loaded, which may be a copy.
	                    if (deleteOnExit == true) 
	                    {
	                        File aFile = new File(jniDLL);
	                    	aFile.deleteOnExit();
	                    }
	                    return true;
	                } catch (UnsatisfiedLinkError e) {
	                    MTSCRADebug.debugMsg("*** UnsatisfiedLinkError :" + fullFilePath + ", " + e.getLocalizedMessage());
	                    // The library may be locked by another process; retry with a private copy
	                    jniDLL = copyBusyDLL(fullFilePath, i);
	                } catch (Exception e) {
	                	MTSCRADebug.debugMsg("LoadJNILib(File fullFilePath), " + e.getLocalizedMessage());
	                }
            	}
                return false;
            }
        });
    }
	
    public static boolean isLibraryLoaded() 
    {
        return mJNILoad;
    }

      
    
	/**
	 * Synchronized and guarded by mJNILoad, so once a pass has loaded everything, later calls
	 * return at once. Each non-empty name becomes path\name if that file exists, otherwise
	 * user.dir/name if that exists, otherwise null. Loading runs only if at least one entry
	 * resolved.
	 */
	public synchronized void LoadJNILib(String path, String[] nativeFile) 
	{
        
        if (mJNILoad)
        	return;
        mNativeDLL = nativeFile;
		String[] nativeDllPath = new String[mNativeDLL.length];
		boolean found = false;
        MTSCRADebug.debugMsg("LoadJNILib: START!");

        int nDLLCount = mNativeDLL.length;        

        if (nDLLCount > 0) {
			// Default DLL path
        	if (path.length() > 0 && path.endsWith("\\")==false)
        		path += "\\";
			
			for (int dllIndex = 0; dllIndex < nativeDllPath.length; dllIndex++) 
			{
				if (mNativeDLL[dllIndex] == null || mNativeDLL[dllIndex].equals(""))
					nativeDllPath[dllIndex] = null;
				else {
					nativeDllPath[dllIndex] = path + mNativeDLL[dllIndex];

					// Look in the given path first, then in the working directory
					for (int tries=0;tries<2;tries++)
					{
						File aFile = new File(nativeDllPath[dllIndex]);
						if (aFile.exists()) {
							found = true;
							break;
						} else {
							if (tries==0)
							{
								String userDir = System.getProperty("user.dir");
								nativeDllPath[dllIndex] = userDir +"/"+ mNativeDLL[dllIndex];
							}
							else
								nativeDllPath[dllIndex] = null;
						}
					}
					
					// No path given: let the system library path resolve the name
					if (path.length()==0)
					{
						// An empty path overrides the file checks above, so the bare name has no
						// backslash and goes to System.loadLibrary.
						found = true;
						nativeDllPath[dllIndex] = mNativeDLL[dllIndex];
					}
					
				}
			}
			if (found) {
                try {
					boolean loaded = true;
					for (int dllIndex = 0; dllIndex < nativeDllPath.length; dllIndex++) 
					{
						// The call comes before && loaded, so the remaining libraries are still
						// loaded after one fails.
						if (nativeDllPath[dllIndex] != null)
							loaded = LoadJNILib(nativeDllPath[dllIndex], false, 3) && loaded;
					}
					// False if any entry failed, so a later call resolves and loads the whole list
					// again.
					mJNILoad = loaded;
				} catch (Exception e) {
                        MTSCRADebug.debugMsg("LoadJNILib Exception.");
				}
			} else {
                MTSCRADebug.debugMsg("File Not Found:" + path);
			}
		}
        MTSCRADebug.debugMsg("LoadJNILib: END!");
	}

}
