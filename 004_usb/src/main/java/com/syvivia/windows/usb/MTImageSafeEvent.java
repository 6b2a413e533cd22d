/*
 * Declares one callback, onLibLoaded, that receives an int value.
 */
package com.syvivia.windows.usb;

public interface MTImageSafeEvent {
    void onLibLoaded(int value);
}
