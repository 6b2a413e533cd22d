/*
 * Static debug logger. The flag is set once, either directly or from an environment variable read
 * inside a privileged block. While it is on, each message is echoed to standard output and
 * appended to a log file.
 */
package com.syvivia.windows.usb;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class MTImageSafeDebug {
    private static boolean DEBUG = false;
    private static boolean Initialized = false;

    public MTImageSafeDebug() {
    }

    /**
     * Only the first init of either kind takes effect, and later calls are ignored.
     */
    public static void init(boolean option) {
        if (!Initialized) {
            DEBUG = option;
            Initialized = true;
        }

    }

    public static void init() {
        if (!Initialized) {
            try {
                AccessController.doPrivileged(new PrivilegedAction<Object>() {
                    @Override
                    public Object run() {
                        try {
                            // Only a case-insensitive "true" enables logging, and a missing
                            // variable forces false. Any other value leaves the flag as it was.
                            String debugValue = System.getenv().get("SYVIVIA.IMAGESAFE.DEBUG");
                            // Runs before the flag is decided, so this message is written only if
                            // debugging was already on.
                            MTImageSafeDebug.debugMsg("set debug flag to " + debugValue);
                            if (debugValue == null) {
                                MTImageSafeDebug.DEBUG = false;
                            } else if (debugValue.equalsIgnoreCase("true")) {
                                MTImageSafeDebug.DEBUG = true;
                            }
                        } catch (Exception e) {
                            MTImageSafeDebug.debugMsg("Expection:" + e.getLocalizedMessage());
                        }

                        return null;
                    }
                });
            } catch (Exception e) {
                debugMsg("Unknown:" + e.getLocalizedMessage());
            }

            // Set even after an exception, so a failed read is not retried.
            Initialized = true;
        }
    }

    /**
     * The file name is relative, so the log lands in the process's working directory. The file is
     * opened and closed for each message, and write errors are swallowed.
     */
    public static void debugMsg(String lpstrData) {
        try {
            String strFileName = "SyviViaUSCRADebug.log";
            if (DEBUG) {
                System.out.println(lpstrData);
                FileWriter outFile = new FileWriter(strFileName, true);
                PrintWriter out = new PrintWriter(outFile);
                out.println(lpstrData);
                out.close();
            }
        } catch (Exception e) {
        }

    }

    public static void debugMsg() {
        if (!DEBUG)
            return;
        try {
            System.out.println();
            FileWriter outFile = new FileWriter("SyviViaUSCRADebug.log", true);
            PrintWriter out = new PrintWriter(outFile);
            out.println();
            out.close();
        } catch (Exception e) {
        }

    }
}
