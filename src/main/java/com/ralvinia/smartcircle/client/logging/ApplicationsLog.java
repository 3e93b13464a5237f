package com.ralvinia.smartcircle.client.logging;

/**
 * ApplicationsLog
 */
public class ApplicationsLog extends AbstractLog {
	
	/**
	 * Instance
	 */
	private static ILog mInstance = null;
	
	/**
	 * Instance constructor
	 */
	private ApplicationsLog() {
		mCode = "Ap"; // Application 
	}
	
	/**
	 * Factory method for ApplicationsLog
	 * @return instance of the log
	 */
	public static ILog getInstance() {
		// Lazily creates one shared instance, so every caller writes files with code "Ap".
		if (mInstance == null) {
			mInstance = new ApplicationsLog();
		}
		return mInstance;
	}
}
