/*
 * Uses a one-permit semaphore as a data-ready flag: setReady(false, t) drains permits and sets a
 * wait of t*1.3+5 seconds, setReady(true) releases a permit and resets the wait to 0, and
 * isDataReady takes the permit. A new instance starts holding its permit, so isDataReady returns
 * true before any setReady(false).
 */
package com.syvivia.windows.ppscra;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MTPPSCRAWaitData {
	private Semaphore signal = new Semaphore(1);
	protected int mTimeOut = 0;
	
	protected boolean isDataReady(int timeOut)
	{
        boolean ret = false;
		try {
			SyviViaPPUSCRADebug.debugMsg("wait for data coming...\n");
			// With timeOut 0 and no permit it returns false at once; with timeOut 0 and a permit,
			// the one-second tryAcquire succeeds immediately.
			if( (timeOut > 0) || (signal.availablePermits() > 0) ) {
				ret = signal.tryAcquire((timeOut == 0) ? 1 : timeOut, TimeUnit.SECONDS); //wait for event notification
				SyviViaPPUSCRADebug.debugMsg("data is ready : " + ret + "\n");
			}
		} catch (InterruptedException e) {
			SyviViaPPUSCRADebug.debugMsg("isDataReady Exception: \n");
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
        return ret;
	}
	
	protected boolean isDataReady()
	{
		return isDataReady(mTimeOut);
	}
	
	protected void setReady(boolean ready, int timeOut){

		if(ready){
			SyviViaPPUSCRADebug.debugMsg("set data\n");
			signal.release();
			mTimeOut = 0;
		} else {
			SyviViaPPUSCRADebug.debugMsg("clean data signal\n");
			signal.drainPermits();
			// For timeOut 10: (int)(13.0f) + 5 = 18 seconds; 0 gives 5.
			mTimeOut = (int) (timeOut * 1.3f) + 5;
		}
	}
}
