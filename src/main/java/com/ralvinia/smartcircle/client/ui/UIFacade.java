package com.ralvinia.smartcircle.client.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;

/**
 * Toasts and the jump to the device's home screen, callable with any context.
 */
public class UIFacade {

	/**
	 * Shown only when the application's TOAST_MESSAGES_ON switch is on.
	 */
	public static void toastMessage(String message, Context context) {
		if (RalviNiaSmartCircleClientApplication.TOAST_MESSAGES_ON) {
			toastMessageIndependent(message, context);
		}
	}

	/**
	 * Always shown, whatever TOAST_MESSAGES_ON says.
	 */
	public static void toastMessageIndependent(String message, Context context) {
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	public static void showDeviceHomeScreen(Context context) {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(startMain);
	}
}
