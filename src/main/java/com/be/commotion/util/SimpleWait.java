package com.be.commotion.util;

import java.util.Date;

public class SimpleWait{
	/**
	 * Volatile, so a set() from another thread is seen by the waiting thread.
	 */
	private volatile boolean isWaiting = true;

	public void set(){
		isWaiting = false;
	}

	public void waitForSet(){
		waitForSet(10000);
	}

	/**
	 * Polls every 100 ms, so it may return up to about 100 ms after the limit; interrupts are
	 * ignored.
	 */
	public void waitForSet(final int maxWaitTime){
		final long startTime = (new Date()).getTime();
		while(isWaiting) {  
			try {			
				Thread.sleep(100); 
				final long elapsedTime = (new Date()).getTime() - startTime;
				if(elapsedTime > maxWaitTime) break;
			}catch(InterruptedException e){}
		}		
	}
}
