package com.ralvinia.smartcircle.client.logging;

/**
 * InteractionsLog
 */
public class InteractionsLog extends AbstractLog {
	
	/**
	 * Instance
	 */
	private static ILog mInstance = null;
	
	/**
	 * Instance constructor
	 */
	private InteractionsLog() {
		mCode = "Di"; // Device interactions
	}
	
	/**
	 * Factory method for InteractionsLog
	 * @return instance of the log
	 */
	public static ILog getInstance() {
		// Lazily creates one shared instance, so every caller writes files with code "Di".
		if (mInstance == null) {
			mInstance = new InteractionsLog();
		}
		return mInstance;
	}
}
