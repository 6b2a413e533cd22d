/*
 * Plain holder of protected byte, string, integer, buffer, image-id and status fields, with no
 * behaviour.
 */
package com.syvivia.windows.usb;

public class MTDataPack {
    protected byte[] BYTES;
    protected String STRING;
    protected int INT;
    protected int dwBufferLength = 0;
    protected String pcImageId = "";
    protected byte[] pcBuffer;
    protected int dwBytesReturned;
    protected int dwStatus;
}
