package com.ralvinia.smartcircle.client.alarm.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.alarm.PhotoHelper;
import com.ralvinia.smartcircle.client.constants.PhotoConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.services.ServiceFacade;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

/**
 * While the alarm lasts, every PhotoConstants.PHOTO_INTERVAL takes a JPEG (front camera when there
 * is one) and saves it through PhotoHelper, while capturePhoto is on and numberLocalPhotosTaken is
 * under PhotoConstants.MAXIMUM_NUMBER_LOCAL_PHOTOS_TAKEN.
 */
@SuppressWarnings("deprecation")
public class PhotoService extends Service implements Runnable {

	private static boolean isRunning = false;
	private Thread mPhotoThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		mPhotoThread = new Thread(this);
		mPhotoThread.start();
		RuntimeLog.append("PhotoService: onCreate called.", this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		mPhotoThread = null;
		RuntimeLog.append("PhotoService: onDestroy called", this);
	}

	public void run() {
		while (isRunning) {
			try {
				Thread.sleep(PhotoConstants.PHOTO_INTERVAL);
				if (isRunning && SettingsFacade.getBooleanSetting(this, "capturePhoto")
						&& SettingsFacade.getIntSettingDefaultZero(this, "numberLocalPhotosTaken")
						< PhotoConstants.MAXIMUM_NUMBER_LOCAL_PHOTOS_TAKEN) {
					takePhoto();
				}
			} catch (Exception ex) {
				RuntimeLog.append(ex, this);
			}
		}
		stopSelf();
	}

	private void takePhoto() {
		final Camera camera = openCamera();
		try {
			// The camera takes no picture without a running preview; a texture that nothing shows
			// stands for the screen.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					try {
						PhotoHelper.savePicture(data, PhotoService.this);
						int taken = SettingsFacade.getIntSettingDefaultZero(PhotoService.this, "numberLocalPhotosTaken");
						SettingsFacade.updateIntSetting(PhotoService.this, "numberLocalPhotosTaken", taken + 1);
					} catch (Exception ex) {
						RuntimeLog.append(ex, PhotoService.this);
					} finally {
						camera.release();
					}
				}
			});
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
			camera.release();
		}
	}

	private static Camera openCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return Camera.open(i);
			}
		}
		return Camera.open();
	}

	public static void start(Context context) {
		ServiceFacade.start(PhotoService.class, context);
	}

	/**
	 * Only clears the flag; the service stops itself once its loop notices.
	 */
	public static void stop(Context context) {
		isRunning = false;
	}

	public static boolean isRunning(Context context) {
		return ServiceFacade.isRunning(PhotoService.class, context);
	}
}
