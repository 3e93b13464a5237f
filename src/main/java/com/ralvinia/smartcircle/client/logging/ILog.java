package com.ralvinia.smartcircle.client.logging;

import android.content.Context;

import java.io.File;

/**
 * Base interface for application logs.
 */
public interface ILog {

	/**
	 * Get code of the log (appears in the log file name)
	 */
	String getCode();
	
	/**
	 * Appen text to the file
	 * @param text text to append
	 * @param location file location
	 * @param file file name. Does not contain full path.
	 */
	void append(String text, File location, String file);
	
	/**
	 * File name pattern for
	 * the log
	 * @return file name
	 */
	String generateFilePattern(Context context);
	
	/**
	 * Generate text based on
	 * input data
	 * @param datas input data
	 * @return text
	 */
	String generateText(Object ... datas);

	/**
	 * Get the application directory
	 * @param context context
	 * @return application directory
	 */
	public File getAppDir(Context context);
	
	/**
	 * Check for log existence
	 * @param location location to search
	 * @param file file name pattern
	 * @return log file if exist
	 */
	public File exist(File location, String file);
	
	/**
	 * Remove all log files which are
	 * older than one month
	 * @param location location to cleanup
	 */
	public void cleanup(File location, Context context);
}
