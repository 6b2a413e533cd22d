/*
 * Applet that prepares and loads the native libraries. SetupLoadJNILib first resolves the folder,
 * optionally from a custom path parameter, then may install, then loads the list of libraries from
 * the chosen paths.
 */
package com.syvivia.windows.usb;

public class MTImageSafeLoader extends MTImageSafeApplet {
    private static final long serialVersionUID = -8571878655235752461L;
    protected MTInstallJNI mMTInstallJNI;
    private MTLoadJNI mMTLoadJNI;
    /**
     * Static and replaced by SetupLoadJNILib, so instances built after the replacement get the
     * shorter list in their constructor.
     */
    private static String[] mNativeDLL = new String[]{"msxml4.dll", "mtxmlmcr.dll", "ImageSafeJ.dll"};

    public MTImageSafeLoader() {
        this.mMTInstallJNI = new MTInstallJNI(mNativeDLL, MTNativeDLLInfo.DLLInstall, MTNativeDLLInfo.DLL_SHA);
        // The loader is given only the first entry of the SHA table.
        this.mMTLoadJNI = new MTLoadJNI(MTNativeDLLInfo.DLL_SHA[0]);
    }

    public boolean isLibraryLoaded() {
        return MTLoadJNI.isLibraryLoaded();
    }

    public void setParameters(String lpParameters) {
        this.mMTInstallJNI.setParameters(lpParameters);
    }

    public String getParameters() {
        return this.mMTInstallJNI.mStringParameters;
    }

    private String getParameterValue(String lpParameter) {
        return this.mMTInstallJNI.getParameterValue(lpParameter);
    }

    /**
     * The order matters: the path must be resolved before installing or loading. Outside the Win8
     * check, the list drops to two names before loading.
     */
    public void SetupLoadJNILib(boolean installJNI) {
        this.SetupJNI();
        if (installJNI) {
            this.mMTInstallJNI.installWebJNI();
        }

        if (!this.mMTInstallJNI.isWin8Above()) {
            mNativeDLL = new String[]{"mtxmlmcr.dll", "ImageSafeJ.dll"};
        }

        this.mMTLoadJNI.LoadJNILib(this.mMTInstallJNI.getSetupPath(), this.mMTInstallJNI.getSysPath(), mNativeDLL);
    }

    /**
     * Skipped entirely once the library reports loaded, so later parameter changes do not move the
     * path.
     */
    private void SetupJNI() {
        if (!this.isLibraryLoaded()) {
            MTImageSafeDebug.debugMsg("+SetupJNI");
            String strCustomPath = this.getParameterValue("syvivia.ppmsr.CustomJNIPath");
            // The parameter lookup returns "" when unset, so an empty value falls back to the
            // derived folder.
            if (strCustomPath.length() > 0) {
                this.mMTInstallJNI.SetupJNI(strCustomPath);
            } else {
                this.mMTInstallJNI.SetupJNI(null);
            }

            MTImageSafeDebug.debugMsg("- SetupJNI DLLPATH=" + this.mMTInstallJNI.getSetupPath());
        }
    }
}
