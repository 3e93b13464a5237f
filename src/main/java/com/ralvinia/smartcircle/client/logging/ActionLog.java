package com.ralvinia.smartcircle.client.logging;

/**
 * ActionLog
 */
public class ActionLog extends AbstractLog {
	
	/**
	 * Instance
	 */
	private static ILog mInstance = null;
	
	/**
	 * Instance constructor
	 */
	private ActionLog() {
		mCode = "Da"; // Device actions
	}
	
	/**
	 * Factory method for ActionLog
	 * @return instance of the log
	 */
	public static ILog getInstance() {
		// Lazily creates one shared instance, so every caller uses code "Da".
		if (mInstance == null) {
			mInstance = new ActionLog();
		}
		return mInstance;
	}
}
