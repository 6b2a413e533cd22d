/*
 * Parses a pipe-separated "name=value" parameter string and uses it, together with the OS name,
 * architecture and environment, to pick a native library folder. The parameters must be set before
 * SetupJNI runs, because its 64/32-bit overrides are read through getParameterValue. The chosen
 * folder is kept so getSetupPath and getSysPath can hand it to the loading code. OS checks match
 * substrings of the os.name property.
 */
package com.syvivia.windows.usb;

class MTEnviroment {
    /**
     * Stays null until a non-empty string is set; getParameterValue returns "" while it is null.
     */
    protected String[] mAryParameters;
    protected boolean is64bitJRE = false;
    protected String mStringParameters;
    private String mStringJNIFullPath = "";
    private String mStringSysPath = "";
    /**
     * Static, so the last isWindows8 result is shared by every instance.
     */
    private static boolean mWin8nAbove = false;

    private boolean isVista() {
        String strOS = System.getProperty("os.name");
        return strOS.indexOf("Vista") >= 0;
    }

    private boolean isWindows7() {
        String strOS = System.getProperty("os.name");
        return strOS.indexOf("Windows 7") >= 0;
    }

    private boolean isWindows8() {
        String strOS = System.getProperty("os.name");
        // Updates the shared static on every call, e.g. "Windows 8.1" stores true.
        mWin8nAbove = strOS.indexOf("Windows 8") >= 0;
        return mWin8nAbove;
    }

    private boolean isNT() {
        String strOS = System.getProperty("os.name");
        return strOS.indexOf("NT") >= 0 || strOS.indexOf("2000") >= 0 || strOS.indexOf("2003") >= 0 || strOS.indexOf("XP") >= 0;
    }

    /**
     * null clears both fields and an empty string leaves the previous values untouched. Otherwise
     * the string is split on the literal pipe, which is escaped because split takes a regex:
     * "a=1|b=2" gives ["a=1","b=2"].
     */
    public void setParameters(String lpParameters) {
        MTImageSafeDebug.debugMsg("+ setParameters:" + lpParameters);
        if (lpParameters == null) {
            this.mAryParameters = null;
            this.mStringParameters = "";
        } else if (lpParameters.length() > 0) {
            this.mStringParameters = lpParameters;
            this.mAryParameters = this.mStringParameters.split("\\|");
            for (String p : this.mAryParameters) {
                MTImageSafeDebug.debugMsg("+ setParameters --- : " + p);
            }

        }
    }

    public String getParameters() {
        return this.mStringParameters;
    }

    /**
     * Always returns a non-null string, "" when nothing matches, so callers can call
     * equalsIgnoreCase or length directly.
     */
    public String getParameterValue(String lpParameter) {
        MTImageSafeDebug.debugMsg("+ getParameterValue:" + lpParameter);
        String strResult = "";
        String strParam = "";
        String[] taryResult = null;
        if (this.mAryParameters == null) {
            return strResult;
        } else if (lpParameter == null) {
            return strResult;
        } else {
            try {
                if (lpParameter.length() > 0) {
                    for (int i = 0; i < this.mAryParameters.length; ++i) {
                        strParam = this.mAryParameters[i];
                        // Matching is a case-insensitive substring test over the whole entry,
                        // value included, and the first hit wins. An entry without "=" still stops
                        // the search and yields "".
                        if (strParam.toLowerCase().indexOf(lpParameter.toLowerCase()) != -1) {
                            if (strParam.indexOf("=") != -1) {
                                // The split limit of 2 keeps later '=' signs in the value: "k=a=b"
                                // gives "a=b".
                                taryResult = strParam.split("=", 2);
                                if (taryResult != null && taryResult.length > 1) {
                                    strResult = taryResult[1];
                                }
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }

            MTImageSafeDebug.debugMsg("- getParameterValue:" + strResult);
            return strResult;
        }
    }

    /**
     * A non-empty path is taken as-is and mStringSysPath is left unchanged. Otherwise the folder
     * is derived, and Run64BitJNI is checked before Run32BitJNI, so if both are "true" system32
     * wins.
     */
    public String SetupJNI(String path) {
        if (path != null && !path.equals("")) {
            this.mStringJNIFullPath = path;
            return this.mStringJNIFullPath;
        } else {
            String strWinDir = System.getenv("WinDir");
            String strWinSysDir = "";
            String strOS = System.getProperty("os.name");
            String strArch = System.getProperty("os.arch");
            boolean is64bit = false;
            if (strOS.indexOf("Windows") != -1) {
                // On Windows, 64-bit OS detection relies on the ProgramFiles(x86) variable
                // existing rather than on the JRE's os.arch.
                is64bit = System.getenv("ProgramFiles(x86)") != null;
            } else {
                is64bit = strArch.indexOf("64") != -1;
            }

            if (is64bit) {
                if (this.getParameterValue("syvivia.ppmsr.Run64BitJNI").equalsIgnoreCase("true")) {
                    strWinSysDir = strWinDir + "\\system32\\";
                } else if (this.getParameterValue("syvivia.ppmsr.Run32BitJNI").equalsIgnoreCase("true")) {
                    strWinSysDir = strWinDir + "\\sysWOW64\\";
                } else {
                    // No explicit choice: follow the bitness of the running JRE
                    this.is64bitJRE = strArch.indexOf("64") != -1;
                    if (this.is64bitJRE) {
                        strWinSysDir = strWinDir + "\\system32\\";
                    } else {
                        strWinSysDir = strWinDir + "\\sysWOW64\\";
                    }
                }
            } else {
                strWinSysDir = strWinDir + "\\system32\\";
            }

            MTImageSafeDebug.debugMsg("OS=" + strOS);
            // Both the setup path and the system path get the derived folder, which is what
            // getSysPath later returns.
            this.mStringJNIFullPath = strWinSysDir;
            this.mStringSysPath = strWinSysDir;
            MTImageSafeDebug.debugMsg("DLLPATH=" + this.mStringJNIFullPath);
            return this.mStringJNIFullPath;
        }
    }

    protected String getSetupPath() {
        return this.mStringJNIFullPath;
    }

    protected String getSysPath() {
        return this.mStringSysPath;
    }

    /**
     * Also refreshes the shared static flag as a side effect.
     */
    public boolean isWin8Above() {
        return isWindows8();
    }
}
