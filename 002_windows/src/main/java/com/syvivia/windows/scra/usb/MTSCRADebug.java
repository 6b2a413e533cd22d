/*
 * Prints diagnostic messages to standard output and appends them to SyviViaUSCRADebug.log in the
 * working directory. Logging is on by default, and init switches it from the SYVIVIA.MSR.DEBUG
 * environment variable inside a privileged block. Exceptions from writing are swallowed, so
 * callers never see them.
 */
package com.syvivia.windows.scra.usb;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class MTSCRADebug {

    /**
     * Static and shared by all callers; it stays true until init runs.
     */
    private static boolean DEBUG = true;

    public static void init(){
        try {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    try {
                        // An unset variable, or any value other than true in any letter case,
                        // turns logging off.
                        String pValue = System.getenv().get("SYVIVIA.MSR.DEBUG");
                        if (pValue == null)
                            DEBUG = false;
                        else
                            DEBUG = pValue.equalsIgnoreCase("true");
                    }
                    catch (Exception err) {
                        debugMsg("Expection:" + err.getLocalizedMessage());
                    }
                    return null;
                }
            });
        }
        catch (Exception e) {
        	debugMsg("Unknown:" + e.getLocalizedMessage());
        }
    }

    public static void debugMsg(String message)
    {
    	try {
            String debugFile = "SyviViaUSCRADebug.log";

            if (DEBUG){
                System.out.println(message);
                // The file is opened in append mode and closed for each message, so every line is
                // written out at once, but each call costs a file open.
                FileWriter fstream = new FileWriter(debugFile, true);
                PrintWriter writer = new PrintWriter(fstream);
                writer.println(message);
                writer.close();
            }
		} catch (Exception e) {
		}
    }
    
    public static void debugMsg()
    {
    	if (!DEBUG)
    		return;
    	try {
            System.out.println();
            FileWriter fstream = new FileWriter("SyviViaUSCRADebug.log", true);
            PrintWriter writer = new PrintWriter(fstream);
            writer.println();
            writer.close();
		} 
    	catch (Exception e) {
		}
    }

}
