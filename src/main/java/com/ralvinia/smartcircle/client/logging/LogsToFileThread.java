package com.ralvinia.smartcircle.client.logging;

import android.content.Context;
import android.os.Handler;

/**
 * Thread saving the logs to the local
 * filesystem and uploading them.
 */
public class LogsToFileThread extends Thread {

	/**
	 * Handler notified about the result
	 */
	private final Handler _doLockHandler;
	
	/**
	 * Application context
	 */
	private final Context _context;

	/**
	 * Constructor
	 * @param doLockHandler handler notified about the result
	 * @param context application context
	 */
	public LogsToFileThread(Handler doLockHandler, Context context) {
		_doLockHandler = doLockHandler;
		_context = context;
	}

	/**
	 * Perform processing
	 */
	@Override
	public void run() {
		// Save and upload, including the FTP traffic, run off the caller's thread. The result is
		// reported only through the handler message.
		LogsToFileFacade.saveAndUpload(_doLockHandler, _context);
	}
	
}
