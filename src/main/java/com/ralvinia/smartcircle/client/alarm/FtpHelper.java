package com.ralvinia.smartcircle.client.alarm;

import android.content.Context;

import com.ralvinia.smartcircle.client.utils.Device;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpHelper {
	/**
	 * Builds "/" + licensing + "/" + MAC, e.g. licensing "abc" and MAC "XYZ" give "/abc/XYZ".
	 */
	public static String buildFtpPath(Context context) {
		final String licensing = Device.Licensing(context);
		final String mac = Device.MACPlainUpper(context);
		return "/" + licensing + "/" + mac;
	}

	/**
	 * Creates tree of directories on FTP.
	 * 
	 * @param ftpClient
	 * @param dirTree path of directories separated by "/"
	 * @return false if an error occurred
	 */
	public static boolean createDirectoryTreeOnFtp(FTPClient ftpClient, String dirTree) {
		// Stays true while every level so far exists; after the first missing level, each later
		// level is created without first trying to enter it.
		boolean dirExists = true;

		try {
			//tokenize the string and attempt to change into each directory level.
			String[] directories = dirTree.split("/");
			for (String dir : directories) {
				if (!dir.isEmpty()) {
					if (dirExists) {
						dirExists = ftpClient.changeWorkingDirectory(dir);
					} 
					if (!dirExists) {
						ftpClient.makeDirectory(dir);
						ftpClient.changeWorkingDirectory(dir);
					}
				}
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;       
	}

	/**
	 * Returns false when connect or login throws or the server refuses the login.
	 */
	public static boolean loginFtp(FTPClient ftpClient, String ftpHost, String ftpUsername, String ftpPassword) {
		boolean result = true;
		try {
			ftpClient.connect(InetAddress.getByName(ftpHost));
			result = ftpClient.login(ftpUsername , ftpPassword);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}

	public static boolean logoutFtp(FTPClient ftpClient) {
		boolean result = true;
		try {
			try {
				ftpClient.logout();
				ftpClient.disconnect();
			} catch (Exception ex) {
				result = false;
				ex.printStackTrace();
			}
		} finally {
			if (ftpClient.isConnected()) {
				try { ftpClient.disconnect(); } 
				catch (Exception ioe) { 
					result = false;
					ioe.printStackTrace(); 
				}
			}
		}
		return result;
	}
	
	
	
	/**
	 *  Returns the first file whose name begins with the given prefix, or null if none found
	 * @param currentDirectory
	 * @param filePrefix
	 */
	public static File retrieveOneFileForSending(File currentDirectory, String filePrefix) {
		// "First" follows File.listFiles order, which the platform does not guarantee.
		List<File> inFiles = retrieveAllFilesForSending(currentDirectory, filePrefix);
		if (inFiles.size() == 0) {
			return null;
		}
		return inFiles.get(0);
	}

	/**
	 * 
	 * @param currentDirectory
	 * @param filePrefix
	 * @return list of matching files; empty list if none found
	 */
	public static List<File> retrieveAllFilesForSending(File currentDirectory, String filePrefix) {
		List<File> inFiles = new ArrayList<File>();
		// listFiles returns null for a non-directory or on an I/O error; that case gives an empty
		// list, not an exception.
		File[] files = currentDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Recurses into subdirectories, so matches at any depth are returned.
					inFiles.addAll(retrieveAllFilesForSending(file, filePrefix));
				} else {
					if (file.getName().startsWith(filePrefix)) {
						inFiles.add(file);
					}
				}
			}
			return inFiles;
		}
		else {				
			return inFiles;
		}
	} 

	/**
	 *  Upload the file to the specified path at FTP server
	 * @param ftpClient
	 * @param is
	 * @param remoteDirectory
	 * @param remoteFileName
	 * @return false if an error occurred
	 */
	public static boolean uploadFileToFtp(FTPClient ftpClient, InputStream is, String remoteDirectory, String remoteFileName) {
		boolean result = true;
	 	
	 	try {
	 		if (!ftpClient.changeWorkingDirectory(remoteDirectory)) {
	 			return false;
	 		}
			// Binary type sends the bytes unchanged, with no ASCII line-ending conversion.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			// Passive mode makes the client open the data connection to the server.
			ftpClient.enterLocalPassiveMode();
			result = ftpClient.storeFile(remoteFileName, is);
	 	} catch (Exception ex) {
	 		ex.printStackTrace();
	 		result = false;
	 	} finally {
	 		try { is.close(); } catch (Exception ex) {}
	 	}
		return result;
	}

	/**
	 *  Renames file's prefix
	 * @param file
	 * @param pfefixOld
	 * @param prefixNew
	 * @return true if the file was renamed
	 */
	public static boolean markLastFileAsSent(File file, String pfefixOld, String prefixNew) {
		boolean result;
		try {
			String name = file.getName();
			String newFileName = name.replace(pfefixOld, prefixNew);
			File newFile = new File(file.getParentFile(), newFileName);
			result = file.renameTo(newFile);
		} catch (Exception ex) {
			result = false;
			ex.printStackTrace();
		}
		return result;
	}
}
