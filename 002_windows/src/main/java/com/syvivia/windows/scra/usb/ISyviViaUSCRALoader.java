package com.syvivia.windows.scra.usb;

/**
 * Interface for class which loads the external library.
 */
interface ISyviViaUSCRALoader {
    boolean isLibraryLoaded();
    String getParameters();
}
