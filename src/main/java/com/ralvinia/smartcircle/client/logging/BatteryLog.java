package com.ralvinia.smartcircle.client.logging;

/**
 * BatteryLog
 */
public class BatteryLog extends AbstractLog {
	
	/**
	 * Instance
	 */
	private static ILog mInstance = null;
	
	/**
	 * Instance constructor
	 */
	private BatteryLog() {
		mCode = "Db"; // Device battery
	}
	
	/**
	 * Factory method for BatteryLog
	 * @return instance of the log
	 */
	public static ILog getInstance() {
		// Lazily creates one shared instance, so every caller uses code "Db".
		if (mInstance == null) {
			mInstance = new BatteryLog();
		}
		return mInstance;
	}
}
