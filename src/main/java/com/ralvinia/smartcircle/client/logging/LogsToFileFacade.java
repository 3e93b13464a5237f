package com.ralvinia.smartcircle.client.logging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;

import com.ralvinia.smartcircle.client.alarm.FtpHelper;
import com.ralvinia.smartcircle.client.constants.LogCatConstants;
import com.ralvinia.smartcircle.client.constants.RuntimeLogConstants;
import com.ralvinia.smartcircle.client.main.VersionAndBuildFacade;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Facade to Log Cat 2 File upload procedure.
 * The runtime log is saved to a file and the
 * log files are uploaded to the FTP server.
 */
@SuppressLint("SimpleDateFormat")
public class LogsToFileFacade {

	/**
	 * Save the logs to a file in the local filesystem
	 * @param context application context (parent)
	 * @throws IOException 
	 */
	public static void save(Context context) throws IOException {
		// Uses the default time zone, unlike the UTC day stamp in the metric file names.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String stampPart = sdf.format(new Date());
		String version = VersionAndBuildFacade.getVersion(context);
		String buid = VersionAndBuildFacade.getBuild(context);
		String versionBuildValue = version + "-" + buid;
		
		// Memory Status
		Runtime rt = Runtime.getRuntime();
		// Used VM heap is total minus free. maxMemory is the ceiling the heap may grow to.
		long vmAlloc = rt.totalMemory() - rt.freeMemory();
		long nativeAlloc = Debug.getNativeHeapAllocatedSize();
		long nativeHeapSize = Debug.getNativeHeapSize();
		long maxMemory = Runtime.getRuntime().maxMemory();
		
		// Append Memory info to log
		RuntimeLog.append("VM Heap Size: " + formatMemoeryText(rt.totalMemory()), context);
		RuntimeLog.append("VM Allocatted: " + formatMemoeryText(vmAlloc), context);
		RuntimeLog.append("VM Max: " + formatMemoeryText(maxMemory), context);
		RuntimeLog.append("Native Heap Size: " + formatMemoeryText(nativeHeapSize), context);
		RuntimeLog.append("Native Allocated: " + formatMemoeryText(nativeAlloc), context);
		RuntimeLog.append("Total Allocated: " + formatMemoeryText(nativeAlloc + vmAlloc), context);
		
		// Dump and delete logs
		RuntimeLog.dump(context, stampPart + "-" + versionBuildValue);
		RuntimeLog.delete(context);
	}
	
	/**
	 * Perform processing of local logs to SC server
	 * @param context application context
	 */
	public static boolean upload(Context context) {
		// Create FTP job
		FTPClient client = new FTPClient();
		String pathName = FtpHelper.buildFtpPath(context);
		
		// Login
		boolean resultLogin = FtpHelper.loginFtp(client, "ftp.example",
						"client@mail.example", "PLACEHOLDER_PASSWORD");

		// Check login result
		if (!resultLogin) {
			RuntimeLog.append("LogCat2FileLogin FTP NOT successful.", context);
			return false;
		}
		
		// Create the tree of directory on the server
		boolean resultTree = FtpHelper.createDirectoryTreeOnFtp(client, pathName);
		
		if (!resultTree) {
			RuntimeLog.append("LogCat2FileDirectory NOT tree created.", context);
			FtpHelper.logoutFtp(client);
			return false;
		}
		
		// Create file list
		List<File> filesLogcat = new ArrayList<File>();
		List<File> filesRuntimeLog = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
	
		// File list retrieving
		// Logcat (log cat dump)
		try {
			// A failure while listing either directory is swallowed and leaves that list empty, so
			// the other set is still uploaded.
			filesLogcat = FtpHelper.retrieveAllFilesForSending(LogCatConstants.LOG_DIR_INTERNAL_STORAGE(context), "LogCatDump_");
		} catch (Exception ex) {
		} 
		for (File file : filesLogcat) { files.add(file); }
		// Runtime log
		try {
			filesRuntimeLog = FtpHelper.retrieveAllFilesForSending(RuntimeLogConstants.LOG_DIR_INTERNAL_STORAGE(context), RuntimeLogConstants.LOG_FILE_NAME_NOFILEEXT);
		} catch (Exception ex) {
		}
		for (File file : filesRuntimeLog) { files.add(file); }
		
		// Upload all files one-by-one
		for (File f : files) {
			try {
				// Wrap the file input stream into the buffered input stream to
				// enhance performance
				BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(f));
				
				// Upload file to FTP
				resultTree = FtpHelper.uploadFileToFtp(client, buffIn, pathName, f.getName());
				// A file is deleted only after a successful upload. Failed files stay on disk for
				// a later call.
				if (!resultTree) {
					RuntimeLog.append("LogCat2File: Uploading file failed.", context);
				} else {
					// Delete file
					f.delete();
				}
			} catch (Exception ex) {
				RuntimeLog.append("LogCat2File: Error in processing file.", context);
				RuntimeLog.append(ex, context);
			}
		}
		
		// Perform logout
		boolean resultLogout = FtpHelper.logoutFtp(client);	
		if (!resultLogout) {
			RuntimeLog.append("LogCat2FileFTP Logout failed.", context);
		}
		
		// Returns true once login and directory creation succeed, even if single uploads or the
		// logout fail.
		return true;
	}

	/**
	 * Perform processing
	 * @param doLockHandler Handler to notify user about the result of processing
	 * @param context Application context
	 */
	public static void saveAndUpload(Handler doLockHandler, Context context) {
		// The handler always receives exactly one message: OK, NOTOK, or EXCEPTION when save
		// throws.
		Message msg = new Message();
		
		// Create log cat dump and upload them to SC portal
		try {
			// Save
			save(context);
			
			// Upload
			if (upload(context)) {
				msg.obj = "OK";
				doLockHandler.sendMessage(msg); 
			} else {
				msg.obj = "NOTOK";
				doLockHandler.sendMessage(msg);
			}
		} catch (IOException ex) {
			msg.obj = "EXCEPTION";
			doLockHandler.sendMessage(msg);
			RuntimeLog.append(ex, context);
		}		
	}
	
	/** Format memory to the string */
	private static String formatMemoeryText(long memory) {
		// For example, 1572864 bytes gives "1.5 MB". The decimal separator follows the default
		// locale.
		float memoryInMB = (float)memory / 1024 / 1024;
		return String.format("%.1f MB", memoryInMB);
	}
}
