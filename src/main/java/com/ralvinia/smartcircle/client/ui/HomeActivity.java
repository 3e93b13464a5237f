/*
 * Home screen that shows device status pushed by a background info service and sends the user on
 * to arming, settings, enrolment, device-admin and log-upload actions. On resume it starts the
 * service and registers a receiver for its broadcast, and updateUI copies each broadcast intent's
 * extras into the status views. On pause it undoes both, saves countToStandAlone and drops the
 * popup menu; onStop finishes the activity, so showSelf reopens it later. The debug toggle lives
 * in a static setting and is kept in step across the options menu and the popup menu, which are
 * both held in static fields. Log upload runs on a worker thread whose result string comes back
 * through doLockHandler.
 */
package com.ralvinia.smartcircle.client.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.constants.SettingsConstants;
import com.ralvinia.smartcircle.client.idlearmed.receivers.AdminModeReceiver;
import com.ralvinia.smartcircle.client.idlearmed.services.InfoService;
import com.ralvinia.smartcircle.client.logging.LogsToFileThread;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.util.Common;

@SuppressLint("DefaultLocale")
public class HomeActivity extends Activity {
	/**
	 * Set in onCreateOptionsMenu, so a toggle made from the popup menu can also retitle the
	 * options menu item.
	 */
	private static Menu optionsMenu;
	/**
	 * Built on the first title-bar tap after each resume (API 11+) and set back to null in
	 * onPause, so it is rebuilt against the current window.
	 */
	private static PopupMenu popupMenu;

	/**
	 * Loaded from the "countToStandAlone" setting in onResume, raised to 0 if negative, and
	 * written back in onPause.
	 */
	public int countToStandAlone;
	/**
	 * Created in onCreate, used to start InfoService in onResume and to stop it in onPause.
	 */
	private Intent infoServiceIntent;
	private Context mContext = null;

	/**
	 * Registered in onResume for the InfoService broadcast action and unregistered in onPause, so
	 * the fields refresh only while the screen is in front.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};

	/**
	 * Worker that sends the logs and reports "OK", "NOTOK" or "EXCEPTION" to doLockHandler.
	 */
	private LogsToFileThread actionThread = null;
	public ProgressDialog actionDialog = null;

	// Dismisses the progress dialog and reports the result of sending debug information
	private Handler doLockHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stays true when there is no progress dialog or dismissing it throws, and then no
			// result dialog is shown.
			boolean userCancel = true;
			try {
				if (actionDialog != null) {
					actionDialog.dismiss();
					userCancel = false;
				}
			} catch (Exception ex) {
				RuntimeLog.append(ex, mContext);
			}
			if (!userCancel) {
				String stat = (String) msg.obj;
				// Any other status string shows nothing.
				if (stat.compareTo("EXCEPTION") == 0
						|| stat.compareTo("NOTOK") == 0) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							HomeActivity.this).create();
					alertDialog.setTitle("Debug Information");
					alertDialog
							.setMessage("Error! Please check your Internet connection or try again");
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog.dismiss();
								}
							});
					alertDialog.show();
				} else if (stat.compareTo("OK") == 0) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							HomeActivity.this).create();
					alertDialog.setTitle("Degug Information");
					alertDialog
							.setMessage("Congratulations! You sent debugging information successfully");
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog.dismiss();
								}
							});
					alertDialog.show();
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflating only into an empty menu keeps repeated calls from adding the items twice.
		if (menu.size() == 0) {
			getMenuInflater().inflate(R.menu.activity_home, menu);
		}
		// Keep a reference to the menu
		optionsMenu = menu;
		// Set the ui by debug mode is on menu
		if (SettingsConstants.DEBUG_MODE_ON) {
			// Item 0 is taken as the debug toggle, and the inflated title is used as is when debug
			// is off.
			optionsMenu.getItem(0).setTitle(R.string.ui_Set_debug_to_OFF);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Only the debug toggle is handled, but every id returns true, marking the selection
		// consumed.
		case R.id.id_set_debug:
			// if is on
			if (SettingsConstants.DEBUG_MODE_ON) {
				SettingsConstants.DEBUG_MODE_ON = false;
				item.setTitle(R.string.ui_Set_debug_to_ON);
			} else {
				SettingsConstants.DEBUG_MODE_ON = true;
				item.setTitle(R.string.ui_Set_debug_to_OFF);
			}
			// Runtime logging follows the debug flag.
			RuntimeLog.isEnabled = SettingsConstants.DEBUG_MODE_ON;
			// The popup and the options menu are separate Menu objects, so the one that was not
			// clicked is given the clicked item's new title. The identity check skips the clicked
			// item.
			if (Build.VERSION.SDK_INT >= 11
					&& HomeActivity.popupMenu != null) {
				MenuItem mi = HomeActivity.popupMenu.getMenu().getItem(0);
				if (mi != item) {
					mi.setTitle(item.getTitle());
				}
			}
			if (HomeActivity.optionsMenu != null) {
				MenuItem mi = HomeActivity.optionsMenu.getItem(0);
				if (mi != item) {
					mi.setTitle(item.getTitle());
				}
			}
			break;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure here is logged and swallowed, so the activity still opens.
		try {
			super.onCreate(savedInstanceState);
			mContext = this;
			infoServiceIntent = new Intent(this, InfoService.class);
			// Show over the lock screen and dismiss the keyguard
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			// When returning home while disarmed, remove device admin and
			// skip its installation
			if (getIntent().getExtras().getBoolean("ReturnHomeExtra")) {
				// Device admin is removed only when it is active and the device is not armed.
				// Setting skipAdminModeInstall first records that the removal was chosen.
				if (AdminModeReceiver.isActive(getApplicationContext())) {
					if(!SettingsFacade.getBooleanSetting(this, "armedMode")){
						SettingsFacade.updateBooleanSetting(this,
								"skipAdminModeInstall", true);
						AdminModeReceiver.remove(this);
					}
				}
			}
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Finishing whenever the activity stops means it never sits hidden in the back stack.
		finish();
	}

	
	/**
	 * Each view is looked up and skipped when absent, so a layout lacking some fields still
	 * updates the rest. Most text comes from the intent's extras, but the device-admin and
	 * display-app lines are checked live on every broadcast.
	 */
	private void updateUI(Intent intent) {
		TextView standManaged = (TextView) this.findViewById(R.id.tvMode);
		if (standManaged != null) {
			String modeValue = intent.getStringExtra("managed");
			if (SettingsConstants.DEBUG_MODE_ON)
				modeValue += " (debug)";
			standManaged.setText(modeValue);
		}

		TextView appMode = (TextView) this.findViewById(R.id.tvAppMode);
		if (appMode != null) {
			// The label is fixed text, and only the debug suffix varies.
			String modeValue = "Managed mode";
			if (SettingsConstants.DEBUG_MODE_ON)
				modeValue += " (debug)";
			appMode.setText(modeValue);
		}

		TextView wifi = (TextView) this.findViewById(R.id.tvSSID);
		if (wifi != null) {
			String wifiValue = intent.getStringExtra("wifi");
			int multicastMode = SettingsFacade.getIntSetting(
					getApplicationContext(),
					"multicastMode");
			// Example: wifi "Lab" with multicastMode 2 gives "SSID: Lab (M2)", while a null or
			// empty wifi with mode 0 gives "SSID: <Not found>".
			wifi.setText("SSID: "
					+ (((wifiValue != null) && (wifiValue.length() > 0)) ? wifiValue
							: "<Not found>")
					+ (multicastMode == 1 ? " (M1)"
							: (multicastMode == 2 ? " (M2)" : "")));
		}

		TextView ip = (TextView) this.findViewById(R.id.tvIP);
		if (ip != null) {
			String ipValue = intent.getStringExtra("ip");
			// An empty ip extra shows "IP: <Not found>".
			ip.setText("IP: "
					+ (ipValue.length() > 0 ? ipValue : "<Not found>"));
		}

		TextView mac = (TextView) this.findViewById(R.id.tvMAC);
		if (mac != null) {
			String macValue = intent.getStringExtra("mac");
			mac.setText("SCID: "
					+ (macValue.length() > 0 ? macValue : "<Not found>"));
		}

		TextView licenseKey = (TextView) this.findViewById(R.id.tvIsLicensed);
		if (licenseKey != null) {
			String licenseKeyValue = intent.getStringExtra("islicensed");
			licenseKey.setText(licenseKeyValue);
		}

		TextView location = (TextView) this.findViewById(R.id.tvLocation);
		if (location != null) {
			String locationValue = intent.getStringExtra("location");
			location.setText(locationValue);
		}

		TextView managers = (TextView) this.findViewById(R.id.tvManagers);
		if (managers != null) {
			// Both counters fall back to 0 when the extra is missing.
			int manAround = intent.getIntExtra("manaround", 0);
			managers.setText("Managers around: " + manAround);
		}

		TextView clients = (TextView) this.findViewById(R.id.tvClients);
		if (clients != null) {
			int cliAround = intent.getIntExtra("clientsaround", 0);
			clients.setText("Clients around: " + cliAround);
		}

		TextView fixPos = (TextView) this.findViewById(R.id.tvFixPos);
		if (fixPos != null) {
			String fixturePositionValue = intent
					.getStringExtra("fixtureposition");
			fixPos.setText(fixturePositionValue);
		}

		TextView manConf = (TextView) this.findViewById(R.id.tvManagConf);
		if (manConf != null) {
			String manConfValue = intent.getStringExtra("manconf");
			manConf.setText(manConfValue);
		}

		TextView cleintConf = (TextView) this
				.findViewById(R.id.tvManagNoManConf);
		if (cleintConf != null) {
			String clientConfValue = intent.getStringExtra("mannomanconf");
			cleintConf.setText(clientConfValue);
		}

		TextView currentConf = (TextView) this
				.findViewById(R.id.tvCurrentConf);
		if (currentConf != null) {
			String currentConfValue = intent.getStringExtra("currentconf");
			currentConf.setText(currentConfValue);
		}

	
		TextView verBuild = (TextView) this.findViewById(R.id.tvBuildVer);
		if (verBuild != null) {
			String verBuildValue = intent.getStringExtra("versionbuild");
			verBuild.setText(verBuildValue);
		}
		
		TextView adminMode = (TextView) this.findViewById(R.id.tvDeviceAdmin);
		if (adminMode != null) {
			// Read from AdminModeReceiver, not from the intent, so it shows the current state.
			// Tapping it calls activateAdminMode.
			adminMode.setText(
				AdminModeReceiver.isActive(getApplicationContext()) ? 
						"Currently enabled. Touch to disable" : "Currently disabled. Touch to enable");
		}
		
		TextView dsInstall = (TextView) this.findViewById(R.id.tvDisplayDS);
		if (dsInstall != null) {
			dsInstall.setText(Common.isPackageInstalled(this, "com.ralvinia.smartcircle.displayds") ?
					"App is installed" : "App is not installed");
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			Tracker tracker = RalviNiaSmartCircleClientApplication
					.getAppContext().getDefaultTracker();
			if (tracker != null) {
				tracker.setScreenName("HomeActivity");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
			// Shared flag telling the rest of the app that this screen is in front. onPause clears
			// it.
			RalviNiaSmartCircleClientApplication.isHomeActivityInFront = true;

			countToStandAlone = SettingsFacade.getIntSetting(this,
					"countToStandAlone");
			if (countToStandAlone < 0) {
				countToStandAlone = 0;
			}

			// Starting the service and registering the receiver each have their own try, so one
			// failing does not skip the other or the rest of onResume.
			try {
				startService(infoServiceIntent);
			} catch (Exception ex) {
				RuntimeLog.append(ex, this);
			}
			try {
				registerReceiver(broadcastReceiver, new IntentFilter(
						"com.ralvinia.smartcircle.client.idlearmed.services.InfoServiceBroadcast"));
			} catch (Exception ex) {
				RuntimeLog.append(ex, this);
			}

			// Runs after the receiver is registered, once the stand-alone counter has been loaded.
			StateMachine.takeDecisionOnHomeActivityOnResume(this);

			View v = findViewById(R.id.id_title_right);
			if (v != null && v instanceof LinearLayout) {
				LinearLayout titleRight = (LinearLayout) v;
				// Trigger the optionsmenu
				if (Build.VERSION.SDK_INT >= 11

				) {
					titleRight.setOnClickListener(new View.OnClickListener() {
						@TargetApi(11)
						@Override
						public void onClick(View v) {
							// Built once per resume. Its clicks go to onOptionsItemSelected, so
							// both menus share the same toggle logic.
							if (popupMenu == null) {
								popupMenu = new PopupMenu(HomeActivity.this,
										titleRight);
								MenuInflater inflater = popupMenu
										.getMenuInflater();
								inflater.inflate(R.menu.activity_home,
										popupMenu.getMenu());
								// Set the UI by global debug mode
								if (SettingsConstants.DEBUG_MODE_ON) {
									popupMenu.getMenu().getItem(0).setTitle(
											R.string.ui_Set_debug_to_OFF);
								}
								popupMenu
										.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
											@Override
											public boolean onMenuItemClick(
													MenuItem item) {
												return onOptionsItemSelected(item);
											}
										});
							}
							popupMenu.show();
						}
					});
				} else {
					titleRight.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openOptionsMenu();
						}
					});
				}
			}
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reset popup if available
		popupMenu = null;
		RalviNiaSmartCircleClientApplication.isHomeActivityInFront = false;
		SettingsFacade.updateIntSetting(this,
				"countToStandAlone", countToStandAlone);
		try {
			// If registration failed in onResume, unregistering throws, and that is caught and
			// logged here.
			unregisterReceiver(broadcastReceiver);
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
		try {
			stopService(infoServiceIntent);
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On focus loss it broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which asks system dialogs such
		// as the notification shade to close.
		if (!hasFocus) {
			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(closeDialog);
		}
	}

	/**
	 * There are three cases. When admin is inactive, the activation screen opens. When it is
	 * active and the device is armed, the user is sent to ArmingDisarmingActivity. When it is
	 * active and disarmed, admin is removed at once.
	 */
	public void activateAdminMode(View view) {
		if (!AdminModeReceiver.isActive(getApplicationContext())) {
			Intent intent = AdminModeReceiver.add(this);
			this.startActivity(intent);
		} else {
			if(SettingsFacade.getBooleanSetting(this, "armedMode")){
				// Carries the same ReturnHomeExtra flag that onCreate checks before removing
				// device admin.
				Intent intent = new Intent(mContext, ArmingDisarmingActivity.class);
				intent.putExtra("ArmDisarmExtra", true);
				intent.putExtra("ReturnHomeExtra", true);
				mContext.startActivity(intent);
			}
			else{
				// The skip flag is stored before removal, as in onCreate.
				SettingsFacade.updateBooleanSetting(this,
						"skipAdminModeInstall", true);
				AdminModeReceiver.remove(this);
			}
		}
	}

	public void armDisarmClicked(View view) {
		// ArmingDisarmingActivity serves both arming and settings, and the extra passed chooses
		// which.
		Intent intent = new Intent(mContext, ArmingDisarmingActivity.class);
		intent.putExtra("ArmDisarmExtra", true);
		mContext.startActivity(intent);
	}

	public void settingsClicked(View view) {
		Intent intent = new Intent(mContext, ArmingDisarmingActivity.class);
		intent.putExtra("SettingExtra", true);
		mContext.startActivity(intent);
	}

	public void enrollClicked(View view) {
		Intent intent = new Intent(mContext, EnrolmentActivity.class);
		mContext.startActivity(intent);
	}

	public void diagnosticClicked(View view) {
		// The dialog is assigned before the thread starts, so the handler finds it when the result
		// arrives and dismisses it.
		actionDialog = ProgressDialog.show(this, "Debug Information", "Sending logs to server...");
		actionThread = new LogsToFileThread(doLockHandler, getApplicationContext());
		actionThread.start();
	}

	public void updVersionAvailableClick(View view) {
		TextView updVer = (TextView) this.findViewById(R.id.tvUpdateVerAvailable);
		// isShown is true only when the view and all its ancestors are visible, so taps on a
		// hidden update notice do nothing.
		if (updVer.isShown()) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Update");
			alertDialog.setMessage("Uninstall the current version and contact RTF Global representive to get the update");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		}
	}
	
	/**
	 * Callable from any Context. NEW_TASK allows non-activity contexts, CLEAR_TOP removes
	 * activities above an existing instance, and EXCLUDE_FROM_RECENTS keeps the screen out of the
	 * recent-apps list.
	 */
	public static void showSelf(Context context) {
		Intent homeScreen = new Intent(context, HomeActivity.class);			
		homeScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeScreen.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(homeScreen);
	}
}
