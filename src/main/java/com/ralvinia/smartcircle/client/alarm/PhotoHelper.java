/*
 * Saves alarm photos as timestamped JPEG files in a SmartCircleDisplay folder under the public
 * Pictures directory, and trims that folder to a maximum count. savePicture and
 * checkPicturesNumber both find the folder through getExtPhotoDir, which gives null unless
 * external storage is mounted. Both log problems to RuntimeLog instead of throwing.
 */
package com.ralvinia.smartcircle.client.alarm;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.ralvinia.smartcircle.client.constants.PhotoConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class PhotoHelper {

	/**
	 * Returns null when storage is not mounted or a lookup throws. The folder is not created here;
	 * savePicture creates it on demand.
	 */
	public static File getExtPhotoDir(Context context) {
		File path = null;
		try {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				path = new File(path, "SmartCircleDisplay");
			}
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
		return path;
	}

	public static void savePicture(byte[] data, Context context) {
		File pictureFileDir = getExtPhotoDir(context);

		if (pictureFileDir == null) {
			try {
				RuntimeLog.append("PhotoHelper: Pictures directory is not found."
						, context);
			} catch (Exception ex) {
				RuntimeLog.append(ex, context);
			}
			return;
		} else {
			try {
				if (!pictureFileDir.exists()) {
					if (!pictureFileDir.mkdirs()) {
						RuntimeLog.append("PhotoHelper: Can't create directory to save images."
								, context);
						return;
					}
				}
			} catch (Exception ex) {
				RuntimeLog.append(ex, context);
				return;
			}

			// The fixed-width yyyyMMddHHmmss stamp makes the names sort lexically in time order,
			// which checkPicturesNumber relies on to find the oldest pictures.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String date = dateFormat.format(new Date());
			String photoFile = "PicAlarm_" + date + ".jpg";

			String filename = pictureFileDir.getPath() + File.separator + photoFile;
			File pictureFile = new File(filename);

			try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
				fos.write(data);
				fos.close();

				RuntimeLog.append("PhotoHelper: New image saved.", context);

			} catch (Exception error) {
				RuntimeLog.append(error, context);
				RuntimeLog.append("PhotoHelper: File '" + filename
						+ "' was not saved.", context);
			}
		}
	}

	public static void checkPicturesNumber(Context context) {
		File pictureFileDir = getExtPhotoDir(context);
		if ((pictureFileDir != null) && pictureFileDir.exists()) {
			try {
				File[] files = pictureFileDir.listFiles();
				// File sorts by path, so the PicAlarm_ names come out oldest first. With 12 files
				// and a limit of 10, excess is 2, and files[0] and files[1] are deleted.
				Arrays.sort(files);
				int photosNum = files.length;
				int excess = photosNum - PhotoConstants.MAXIMUM_NUMBER_LOCAL_PHOTOS_TAKEN;
				if (excess > 0) {
					for (int i = 0; i < excess; i++) {
						files[i].delete();
					}
				}
			} catch (Exception ex) {
				RuntimeLog.append(ex, context);
			} finally { // force Gallery to refresh picture list
				try {
					// Runs whether trimming succeeded or threw, and asks the media scanner to
					// rescan the storage root.
					MediaScannerConnection.scanFile(
							context,
							new String[] { Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() }, null, null);
				} catch (Exception ex) {
					RuntimeLog.append(ex, context);
				}
			}
		}
	}
}
