package com.ralvinia.smartcircle.client.logging;

/**
 * MainLog
 */
public class MainLog extends AbstractLog {
	
	/**
	 * Instance
	 */
	private static ILog mInstance = null;
	
	/**
	 * Instance constructor
	 */
	private MainLog() {
		
	}
	
	/**
	 * Factory method for MainLog
	 * @return instance of the log
	 */
	public static ILog getInstance() {
		if (mInstance == null) {
			// The constructor leaves the default code "NA", so its file names contain
			// -metrics-NA-.
			mInstance = new MainLog();
		}
		return mInstance;
	}
}
