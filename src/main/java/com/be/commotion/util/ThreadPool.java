/*
 * Process-wide fixed-size executor: the single instance built at class load creates a
 * ThreadPoolExecutor whose core and maximum sizes both equal the processor count, fed by an
 * unbounded LinkedBlockingQueue. startProcess queues a Runnable on it; because that queue never
 * fills, extra tasks wait instead of adding threads, so on four cores a fifth running task waits
 * for a free thread.
 */
package com.be.commotion.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	
	private static int NUMBER_OF_CORES;
	/**
	 * Applies only to threads above the core size, and with equal core and maximum sizes there are
	 * none, so idle threads are never retired.
	 */
	private static final int KEEP_ALIVE_TIME = 1;
	private static TimeUnit KEEP_ALIVE_TIME_UNIT;
	
	static ThreadPool sInstance = new ThreadPool();
	
	private ThreadPoolExecutor mDecodeThreadPool;
	private final BlockingQueue<Runnable> mDecodeWorkQueue;
	
	public static void startProcess(Runnable runnable) {
		sInstance.mDecodeThreadPool.execute(runnable);
	}
	
	private ThreadPool() {
		
		// Static fields set from the constructor; they are valid once sInstance has been created
		// at class initialization.
		NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
		KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
		
		mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		
		// Creates a thread pool manager
        mDecodeThreadPool = new ThreadPoolExecutor(
        										  NUMBER_OF_CORES,       // Initial pool size; choose number of cores for executing to prevent thread switching.
        										  NUMBER_OF_CORES,       // Max pool size
                                                  KEEP_ALIVE_TIME,
                                                  KEEP_ALIVE_TIME_UNIT,
                                                  mDecodeWorkQueue);
		
	}

}
