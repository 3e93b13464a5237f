/*
 * Shows a license-key entry screen that reports the remaining trial time and lets the user either
 * register a two-part key or keep running in trial mode. onCreate reads three boolean extras that
 * pick the screen shown afterwards, fills the expiry text from LicenseFacade and routes both
 * buttons through onClick. Registering opens a progress dialog and hands the trimmed key parts
 * plus doLockHandler to JSONQueries.sendRegister. That handler later dismisses the dialog and
 * turns the returned status string into a result dialog, saving the key only on success. The
 * window shows over the lock screen and ignores back, call, end-call and camera keys.
 */
package com.ralvinia.smartcircle.client.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.external.JSONQueries;
import com.ralvinia.smartcircle.client.license.LicenseFacade;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("DefaultLocale")
public class LicenseKeyActivity extends Activity implements View.OnClickListener {
	private Button btnClose;
	private Button btnRegister;
	private EditText txtKey1;
	private EditText txtKey2;
	private TextView txtExpireTime;
	
	/**
	 * Application context captured in onCreate and used by the handler and dialog callbacks, so it
	 * stays null until onCreate has run.
	 */
	private Context appContext = null;
	
	/**
	 * Filled from intent extras in onCreate; after success or a trial choice they are tested in
	 * the order setup PIN, settings, arm/disarm, so only the first true one starts
	 * ArmingDisarmingActivity, and none starts anything when all are false.
	 */
	private boolean appSetupPinExtra = false;
	private boolean settingsExtra = false;
	private boolean armDisarmExtra = false;
	

	// dialog box to show busy action indication
	ProgressDialog actionDialog = null;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so this
	 * reply processing runs on that thread and may build dialogs and read the key fields.
	 */
	private Handler doLockHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A failure while dismissing the progress dialog is only logged, so the result dialog
			// below is still shown.
			try
			{
				if(actionDialog != null) {
					actionDialog.dismiss();
				}
			}
			catch(Exception ex)
			{
				RuntimeLog.append(ex, appContext);
			}			
			
			// The reply is a status string compared exactly and case-sensitively against
			// EXCEPTION, OK, NOMORE, INVALID and ERROR; any other text reaches the last branch.
			final String stat = (String)msg.obj;
			
			if(stat.compareTo("EXCEPTION") == 0) {
				final AlertDialog alertDialog = new AlertDialog.Builder(LicenseKeyActivity.this).create();
				alertDialog.setTitle("Activation Error");
				alertDialog.setMessage("Please check your internet connection. It appears that you are not currently connected to the licensing server!");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
			else if(stat.compareTo("OK") == 0) {
				
				// Only this branch stores the key, as the two field texts joined by a hyphen, e.g.
				// "ABCD" and "1234" become "ABCD-1234".
				SettingsFacade.updateStringSetting(appContext, "license", txtKey1.getText() + "-" + txtKey2.getText());
				
				final AlertDialog alertDialog = new AlertDialog.Builder(LicenseKeyActivity.this).create();
				alertDialog.setTitle("Activation Completed");
				alertDialog.setMessage("Congratulations! Your device was successfully licensed.");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						
						// This activity is not finished here, unlike the trial path in onBtnClose,
						// so it stays in the back stack under the screen started next.
						if(appSetupPinExtra)
						{
							Intent intent = new Intent(appContext, ArmingDisarmingActivity.class);
							intent.putExtra("AppSetupPinExtra", true);
							startActivity(intent);
						}
						else if(settingsExtra)
						{
							Intent intent = new Intent(appContext, ArmingDisarmingActivity.class);
							intent.putExtra("SettingExtra", true);
							startActivity(intent);
						}
						else if(armDisarmExtra)
						{
							Intent intent = new Intent(appContext, ArmingDisarmingActivity.class);
							intent.putExtra("ArmDisarmExtra", true);
							startActivity(intent);
						}
					}
				});
				
				alertDialog.show();								
			}
			else if(stat.compareTo("NOMORE") == 0) {
				final AlertDialog alertDialog = new AlertDialog.Builder(LicenseKeyActivity.this).create();
				alertDialog.setTitle("Activation Error");
				// The message echoes the key exactly as the two fields hold it when the reply
				// arrives.
				alertDialog.setMessage("There are no more licenses available for key " + txtKey1.getText() + "-" + txtKey2.getText() + 
						". Contact your Example Corp. sales representative at +1 (555) 010-0100.");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
			else if(stat.compareTo("INVALID") == 0) {
				final AlertDialog alertDialog = new AlertDialog.Builder(LicenseKeyActivity.this).create();
				alertDialog.setTitle("Activation Error");
				alertDialog.setMessage("The provided license key is invalid. Please try again.");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
			else if(stat.compareTo("ERROR") == 0) {
				final AlertDialog alertDialog = new AlertDialog.Builder(LicenseKeyActivity.this).create();
				alertDialog.setTitle("Activation Error");
				alertDialog.setMessage("Please try again, an unexpected error has occured.");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
			else {
				// Catches every status not matched above, so a new server code still produces a
				// dialog and dismisses the progress indicator.
				final AlertDialog alertDialog = new AlertDialog.Builder(LicenseKeyActivity.this).create();
				alertDialog.setTitle("Activation Error");
				alertDialog.setMessage("Please try again, unknown response code received.");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
		}
		
	};
	
	// Events

    @SuppressLint("SimpleDateFormat")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Any exception during setup is logged and the remaining steps are skipped, so fields
    	// assigned later in this method may stay null.
    	try
    	{		
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.activity_activate);
	        
	        appContext = getApplicationContext();
			
			TextView standManaged = (TextView)findViewById(R.id.tvMode);
			
			if(standManaged != null)
			{
				// The label reflects the "smartCircleMode" boolean setting: true shows managed
				// mode, false standalone.
				boolean managedMode = SettingsFacade.getBooleanSetting(this, "smartCircleMode");
				standManaged.setText(managedMode == true ? "Managed Mode" : "Standalone Mode");
			}
	        
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			
			// Without extras all three flags keep false; with extras, a missing key also reads as
			// false.
			if(bundle != null)
			{
				appSetupPinExtra = bundle.getBoolean("AppSetupPinExtra");
				settingsExtra = bundle.getBoolean("SettingExtra");
				armDisarmExtra = bundle.getBoolean("ArmDisarmExtra");
			}
			
	        btnClose = (Button)findViewById(R.id.buttonClose);
	        btnClose.setOnClickListener(this);
	        
	        btnRegister = (Button)findViewById(R.id.buttonRegister);
	        btnRegister.setOnClickListener(this);
	        
	        txtKey1 = (EditText)findViewById(R.id.keyPart1);
	        txtKey2 = (EditText)findViewById(R.id.keyPart2);
	        txtExpireTime = (TextView)findViewById(R.id.textExpireTime);
	        
	        txtKey1.clearFocus();
	        txtKey2.clearFocus();
	        
	        // Focus moves to the Close button rather than either key field.
	        btnClose.requestFocus();
	        
	        long days = LicenseFacade.getDaysLeft(appContext);
	        Date exp = LicenseFacade.getExpDate(appContext);
	        
	        // Zero still counts as trial time left; any negative count means expired, and Close is
	        // hidden so the trial option is no longer offered. For example, 3 days gives "... (3
	        // day(s) left)."
	        if(days >= 0L) {
	        	// Pattern yields an abbreviated month name, two-digit day and four-digit year.
	        	SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
	        	txtExpireTime.setText("This application is in trial period and will expire on " + formatter.format(exp) + " (" + days + " day(s) left).");
	        }
	        else {
	        	txtExpireTime.setText("This application has expired.");
	        	btnClose.setVisibility(View.GONE);
	        }
	        
	        TextView link = (TextView)findViewById(R.id.tvLicenseLink);
	        // device details, computed but not used in the link
	        String model = Build.MODEL;
	        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wInfo = wifiManager.getConnectionInfo();
	        String macAddress = wInfo.getMacAddress();
	        String osVer = "Android" + Build.VERSION.RELEASE;
	        String appVer = String.format("%d%2$02d%02d", 1900+exp.getYear(),exp.getMonth(),exp.getDay());
	        
	        String strLink = "https://vendor.example/smartcircle/reportproblem/";
			// Html.fromHtml turns the anchor into a clickable span; the LinkMovementMethod set
			// below is what lets taps on that span open the link.
			Spanned mylink = Html.fromHtml("If you don't have a license key please visit <a href=\"" + strLink + "\">www.vendor.example</a>  to obtain one.");
			link.setText(mylink);
			link.setMovementMethod(LinkMovementMethod.getInstance()); 
	        
	        // These flags let the window appear above the lock screen and dismiss a non-secure
	        // keyguard.
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	}
    	catch(Exception ex)
    	{
    		RuntimeLog.append(ex, this);
    	}
    }
	
    @Override
	protected void onPause()
	{
		super.onPause();

		// Static flag that is true only between onResume and onPause, so other code can tell
		// whether this screen is in front.
		RalviNiaSmartCircleClientApplication.isLicenseKeyActivityInFront = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// A screen view is sent on every resume, but only when the application supplies a tracker.
		Tracker tracker = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();
		
		if(tracker != null)
		{
			tracker.setScreenName("AlarmActivity");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		
		RalviNiaSmartCircleClientApplication.isLicenseKeyActivityInFront = true;
	}
    
    public void onClick(View v) {
		// Only the register and close buttons are handled; clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.buttonRegister:
			onBtnRegister();
			break;
		case R.id.buttonClose:
			onBtnClose();
			break;
		}
	}
    
    private void onBtnClose()
    {
    	// Yes records "EvalModeChecked", starts the screen chosen by the extras and finishes; No
    	// only closes this prompt.
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("");
		alertDialog.setMessage("Run in trial period?");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				
				// user chose to run in trial mode; remember that in settings
				SettingsFacade.updateBooleanSetting(appContext, "EvalModeChecked", true);
				
				if(appSetupPinExtra)
				{
					Intent intent = new Intent(appContext, ArmingDisarmingActivity.class);
					intent.putExtra("AppSetupPinExtra", true);
					startActivity(intent);
				}
				else if(settingsExtra)
				{
					Intent intent = new Intent(appContext, ArmingDisarmingActivity.class);
					intent.putExtra("SettingExtra", true);
					startActivity(intent);
				}
				else if(armDisarmExtra)
				{
					Intent intent = new Intent(appContext, ArmingDisarmingActivity.class);
					intent.putExtra("ArmDisarmExtra", true);
					startActivity(intent);
				}
				
				// Runs even when no extra flag was set, so the activity closes without starting
				// anything.
				LicenseKeyActivity.this.finish();
			}
		});
		
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		
		alertDialog.show();		
    }
    
    @SuppressWarnings("static-access")
    private void onBtnRegister() {
		// This progress dialog stays up until doLockHandler receives the reply; the key parts are
		// trimmed before sending.
		actionDialog = ProgressDialog.show(this, "Activation", "Contacting server...");
    	JSONQueries.sendRegister(appContext, txtKey1.getText().toString().trim(), txtKey2.getText().toString().trim(), doLockHandler);
    }

	public void onAttachedToWindow() {
		// One second after attaching, the handler switches the window type; the message code 100
		// is never inspected.
		handler.sendEmptyMessageDelayed(100, 1000);
		super.onAttachedToWindow();
	}

	/**
	 * Left empty so the back key cannot close this screen.
	 */
	public void onBackPressed() {
		 
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes call, end-call and camera keys; every other key gets default
		// handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			return true;
		case KeyEvent.KEYCODE_ENDCALL:
			return true;
		case KeyEvent.KEYCODE_CAMERA:
			return true;
	    default:
	        break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Any message switches this window to the keyguard dialog type.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
	};
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On focus loss a CLOSE_SYSTEM_DIALOGS broadcast asks the system to close its dialogs,
		// such as the notification shade.
		if (!hasFocus) {
			Intent intent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
			this.sendBroadcast(intent);
		}
	}

	/**
	 * Accepts a View so it can serve as a click handler; it only shows a toast pointing to the
	 * logo on the home screen.
	 */
	public void diagnosticClicked(View v)
	{
		UIFacade.toastMessage("Press logo from application home screen to send logs to server", this);
	}
}
