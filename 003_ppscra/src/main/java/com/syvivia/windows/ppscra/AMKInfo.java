/*
 * Public mutable holder for a status code plus KCV and KeyLabel strings.
 */
package com.syvivia.windows.ppscra;

public class AMKInfo {

	public int StatusCode = 0;
	public String KCV = "";
	public String KeyLabel = "";	
}
