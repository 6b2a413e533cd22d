package com.syvivia.windows.ppscra;

public class MTNativeDLL {
    /**
    * getDLL, returns an empty DLL name.
    */
    public static StringBuffer getDLL(){
			return new StringBuffer();
	}
}
