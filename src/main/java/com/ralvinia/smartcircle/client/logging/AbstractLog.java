/*
 * Provides the shared file handling behind the metric logs, with each subclass supplying only its
 * mCode. generateFilePattern builds the daily file name, generateText formats the values for one
 * line, and append writes that line to a file in a directory such as getAppDir. exist finds an
 * existing file by name fragment, and cleanup deletes this device's log files that have gone a
 * month without changes.
 */
package com.ralvinia.smartcircle.client.logging;

import android.content.Context;

import com.ralvinia.smartcircle.client.utils.Device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Abstract log implementation
 */
public abstract class AbstractLog implements ILog {

	/**
	 * Code, which is use as a log identifier
	 * in file name and text
	 */
	protected String mCode = "NA";

	@Override
	public String getCode() {
		return mCode;
	}
	
	public void setCode(String value) {
		mCode = value;
	}

	@Override
	public void append(String text, File location, String file) {
		File logFile = new File(location, file);
		try {
			// true to append to file
			FileOutputStream foStream = new FileOutputStream(logFile, true);
			String data = text + System.getProperty("line.separator");
			try {
				foStream.write(data.getBytes());
			} finally {
				foStream.close();
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Simple date format
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		
	@Override
	public String generateFilePattern(Context context) {
		// The date is taken in UTC, so the name changes at UTC midnight, giving names like
		// yyyyMMdd-metrics-Da-<MACPlainUpper value>.log.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = dateFormat.format(new Date());
		return date + "-metrics-" + getCode() + "-" + Device.MACPlainUpper(context) + ".log";
	}

	@Override
	public String generateText(Object ... datas) {
		// For example, generateText("a", 5) gives "'a', 5".
		StringBuilder sb = new StringBuilder();
		for (Object data : datas) {
			if (data instanceof String) {
				sb.append("\'" + data + "\'");
			} else {
				sb.append(data);
			}
			sb.append(", ");
		}
		String text = sb.toString();
		
		// Final result remove last ", "
		if (text.endsWith(", ")) {
			text = text.substring(0, text.length() - 2);
		}
				
		return text;
	}
	
	@Override
	public File getAppDir(Context context) {
		return context.getFilesDir();
	}

	@Override
	public File exist(File location, final String logFile) {
		File[] found = location.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// This is a substring match, so the first match in listFiles order is returned.
				return name.contains(logFile);
			}
		});
		
		// listFiles gives null when location is not a readable directory.
		return (found != null && found.length > 0) ? found[0] : null;
	}

	@Override
	public void cleanup(File location, final Context context) {
		File[] found = location.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// This matches every log code for this device.
				return name.endsWith(Device.MACPlainUpper(context) + ".log");
			}
		});
		if (found == null) {
			return;
		}
		
		// Remove old files
		final long monthBeforeCurrent = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
		for (File file : found) {
			// Check last modified data
			long dt = file.lastModified();
			if (dt <= monthBeforeCurrent) {
				try {
					file.delete();
				} catch (Exception ex) {
					RuntimeLog.append(ex, context);
				}
			}
		}
	}
}
