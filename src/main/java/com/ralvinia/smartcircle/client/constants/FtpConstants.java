/*
 * Interval, log tag and connection settings for the FTP service.
 */
package com.ralvinia.smartcircle.client.constants;

public class FtpConstants 
{
	public static final int FTP_INTERVAL = 500;
	
	public static final String FTP_SERVICE_TAG = "FtpService";
	
	/**
	 * Host and login values used when connecting to the FTP server.
	 */
	public static final String host =  "ftp-host.example";
	public static final String user = "client@ftp-host.example";
	public static final String pass = "PASSWORD_PLACEHOLDER";	
}
