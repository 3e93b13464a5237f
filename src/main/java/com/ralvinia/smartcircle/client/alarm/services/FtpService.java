package com.ralvinia.smartcircle.client.alarm.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.alarm.FtpHelper;
import com.ralvinia.smartcircle.client.alarm.PhotoHelper;
import com.ralvinia.smartcircle.client.constants.FtpConstants;
import com.ralvinia.smartcircle.client.constants.PhotoConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.services.ServiceFacade;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;

/**
 * While the alarm lasts, every FtpConstants.FTP_INTERVAL uploads one alarm photo not yet sent to
 * FtpConstants.host under FtpHelper.buildFtpPath, then renames it from PicAlarm_ to PicUp_.
 */
public class FtpService extends Service implements Runnable {

	private static boolean isRunning = false;
	private Thread mFtpThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		mFtpThread = new Thread(this);
		mFtpThread.start();
		RuntimeLog.append("FtpService: onCreate called.", this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		mFtpThread = null;
		RuntimeLog.append("FtpService: onDestroy called", this);
	}

	public void run() {
		while (isRunning) {
			try {
				Thread.sleep(FtpConstants.FTP_INTERVAL);
				File photoDir = PhotoHelper.getExtPhotoDir(this);
				if (isRunning && photoDir != null) {
					File photo = FtpHelper.retrieveOneFileForSending(photoDir, PhotoConstants.PREFIX);
					if (photo != null) {
						uploadPhoto(photo);
					}
				}
			} catch (Exception ex) {
				RuntimeLog.append(ex, this);
			}
		}
		stopSelf();
	}

	private void uploadPhoto(File photo) throws Exception {
		FTPClient ftpClient = new FTPClient();
		FileInputStream photoStream = null;
		try {
			if (FtpHelper.loginFtp(ftpClient, FtpConstants.host, FtpConstants.user, FtpConstants.pass)) {
				String ftpPath = FtpHelper.buildFtpPath(this);
				photoStream = new FileInputStream(photo);
				if (FtpHelper.createDirectoryTreeOnFtp(ftpClient, ftpPath)
						&& FtpHelper.uploadFileToFtp(ftpClient, photoStream, ftpPath, photo.getName())) {
					FtpHelper.markLastFileAsSent(photo, PhotoConstants.PREFIX, PhotoConstants.PREFIX_UPLOADED);
					RuntimeLog.append("FtpService: " + photo.getName() + " uploaded.", this);
				}
			}
		} finally {
			FtpHelper.logoutFtp(ftpClient);
			// uploadFileToFtp closes the stream, but it is not called when the directory tree fails.
			if (photoStream != null) {
				photoStream.close();
			}
		}
	}

	/**
	 * The non-empty emailAddress1..5, as the alarm notice sends them under "Emails".
	 */
	public static JSONArray generateEmailBook(Context context) {
		JSONArray emails = new JSONArray();
		for (int i = 1; i <= 5; i++) {
			String email = SettingsFacade.getStringSetting(context, "emailAddress" + i);
			if (email != null && email.trim().length() > 0) {
				emails.put(email.trim());
			}
		}
		return emails;
	}

	public static void start(Context context) {
		ServiceFacade.start(FtpService.class, context);
	}

	/**
	 * Only clears the flag; the service stops itself once its loop notices.
	 */
	public static void stop(Context context) {
		isRunning = false;
	}

	public static boolean isRunning(Context context) {
		return ServiceFacade.isRunning(FtpService.class, context);
	}
}
