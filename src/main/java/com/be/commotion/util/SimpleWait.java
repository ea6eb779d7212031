package com.be.commotion.util;

import java.util.Date;

public class SimpleWait{
	/**
	 * Not volatile, so a set() from another thread may not be seen and the wait can run to the
	 * timeout.
	 */
	private boolean isWaiting = true;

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
