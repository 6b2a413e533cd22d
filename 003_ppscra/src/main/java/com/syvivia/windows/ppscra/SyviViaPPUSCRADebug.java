/*
 * Optional logging: messages are printed to standard output and appended to a log file, but only
 * while a static flag is on. The flag is set either directly through init(boolean) or, through
 * init(), from the environment variable syvivia.ppscra.debug. debugMsg checks the flag on each
 * call, so if neither init is called, logging stays off.
 */
package com.syvivia.windows.ppscra;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class SyviViaPPUSCRADebug 
{
	private static boolean DEBUG = false;
	
	public static void init()
	{
		try 
		{
          AccessController.doPrivileged(
              new PrivilegedAction<Object>() 
              {
                 public Object run() 
                 {
                	try
                	{
                		String envVar= System.getenv().get("syvivia.ppscra.debug");
                		// If the variable is unset, get returns null and equalsIgnoreCase throws;
                		// the catch below absorbs this, DEBUG stays false, and its debugMsg call
                		// then prints nothing.
                		if(envVar.equalsIgnoreCase("true"))
                		{
                			DEBUG = true;
                		}
                	}
                    catch(Exception e)
                    {
                        debugMsg("Expection:" + e.getLocalizedMessage());
                	}
                	 
                    return null; // nothing to return
                }
          });
        }
        catch (Exception e) 
        {
        	debugMsg("Unknown:" + e.getLocalizedMessage());
        }	
	}
	
	public static void init(boolean isEnabled)
	{
		DEBUG = isEnabled;
	}
	
	public static void debugMsg(String sMSG) {
		if (!DEBUG) {
			return;
		}
		try {

			String desFile = "SyviViaPPUSCRADebug.log";
			String msg = sMSG;

			System.out.println(msg);

			// The file name is relative, so the file lands in the process's working directory; it
			// is opened in append mode and reopened for each message.
			FileWriter myFileWriter = new FileWriter(desFile, true);
			PrintWriter myPrintWriter = new PrintWriter(myFileWriter);
			myPrintWriter.println(msg);

			myPrintWriter.close();
		} catch (Exception e) {
		}
	}
}
