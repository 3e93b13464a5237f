package com.ralvinia.smartcircle.client.logging;

import android.content.Context;

import com.ralvinia.smartcircle.client.constants.RuntimeLogConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Runtime Log
 */
public class RuntimeLog {

	/**
	 * Indicates whenever
	 * logging is enabled
	 */
	public static boolean isEnabled = false;

	/**
	 * Indicates whenever we
	 * append data to the
	 * existing log
	 */
	private static boolean appendToLog = true;

	/**
	 * Append the text to the log. If
	 * log is not reset then the text
	 * will be appended to the log.
	 */
	public static void append(String text, Context context) {

		// Nothing is written while isEnabled is false, including the line written by reset. Write
		// failures are dropped silently.
		if (isEnabled) {
			File logFile = new File(RuntimeLogConstants.LOG_DIR_INTERNAL_STORAGE(context), RuntimeLogConstants.LOG_FILE_NAME);
			try {
				// appendToLog is false only during reset, and then the file is truncated.
				FileOutputStream foStream = new FileOutputStream(logFile, appendToLog);
				String data = new Date().toGMTString() + " " + text
						+ System.getProperty("line.separator");
				try {
					foStream.write(data.getBytes());
				} finally {
					foStream.close();
				}
			} catch (FileNotFoundException ex) {
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Append the exception to the log. If
	 * log is not reset then the exception
	 * will be appended to the log. In
	 * case if an exception is null
	 * then it will be ignored.
	 */
	public static void append(Exception ex, Context context) {
		if (ex != null) {
			append("", ex, context);
		}
	}
	
	/**
	 * Append the exception to the log. If
	 * log is not reset then the exception
	 * will be appended to the log. In
	 * case if an exception is null
	 * then it will be ignored.
	 */
	public static void append(String leadText, Exception ex, Context context) {
		if (ex != null) {
			String message = ex.getMessage();
			// A null message skips the lead line, but the stack frames are still written, one line
			// each.
			if (message != null) {
				append(leadText + " " + message, context);
			}				
			// Append all info
			for (StackTraceElement ste : ex.getStackTrace()) {
				String steData = ste.toString();
				if (steData != null) {
					append(steData, context);
				}
			}
		}
	}

	/**
	 * Reset the content of the log
	 */
	public static void reset(Context context) {
		// Truncation applies to this one append only. The flag is restored so that later writes
		// append again.
		appendToLog = false;
		append("Log is created.", context);
		appendToLog = true;
	}

	/**
	 * Delete it.
	 */
	public static void delete(Context context) {
		File logFile = new File(RuntimeLogConstants.LOG_DIR_INTERNAL_STORAGE(context), RuntimeLogConstants.LOG_FILE_NAME);
		try {
			logFile.delete();
		} catch (Exception ex) {
		}
	}

	/**
	 * Dump log file with timestamp
	 */
	public static void dump(Context context, String stampString) throws IOException {
		try {
			File src = new File(RuntimeLogConstants.LOG_DIR_INTERNAL_STORAGE(context), RuntimeLogConstants.LOG_FILE_NAME);
			File dst = new File(RuntimeLogConstants.LOG_DIR_INTERNAL_STORAGE(context), RuntimeLogConstants.LOG_FILE_NAME_NOFILEEXT + stampString + RuntimeLogConstants.FILEEXT);
			// Creating an empty source lets the copy run, producing an empty dump when no log
			// exists.
			if (!src.exists()) {
				try { 
					src.createNewFile(); 
				} catch (IOException ex) { 
				}
			}
			if (!dst.exists()) {
				try { 
					dst.createNewFile(); 
				} catch (IOException ex) { 
				}
			}
			
			// Stream transfer
			InputStream in = new FileInputStream(src);
			// Opening the stream overwrites dst, so a repeated stamp replaces the earlier dump.
			OutputStream out = new FileOutputStream(dst);

			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
				    out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException ex) {
			// save deletes the runtime log after the dump, so a failed copy must reach it
			throw ex;
		}
	}
}
