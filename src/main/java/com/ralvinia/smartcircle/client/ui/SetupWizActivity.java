/*
 * Runs the first-time setup screen and gates it before anything is shown. On API 23 and above, or
 * when any of four listed sibling packages is installed, it hands off to ExitAppActivity;
 * otherwise, if the "smartCircleTerms" setting is false, it sends the user to TermsActivity. Once
 * past those gates, each resume and each returning sub-activity result lets
 * StateMachine.takeDecisionOnSetup pick the next step from stored boolean settings. Button
 * handlers for admin mode, the Display DS install and the operation mode write those settings
 * before handing control back to StateMachine.
 */
package com.ralvinia.smartcircle.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.idlearmed.receivers.AdminModeReceiver;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.util.Common;

public class SetupWizActivity extends Activity {
    /**
     * Request codes 1, 3 and 5 are distinct, so onActivityResult can tell which launched activity
     * returned.
     */
    public static final int REQUEST_CODE_ENABLE_ADMIN = 1;
    public static final int REQUEST_SET_PIN = 3;

    public static final int REQUEST_INSTALL_DS = 5;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_setupwiz);

            // Calling finish() inside onCreate makes Android skip onStart, onResume and onPause,
            // so the redirect branches never reach StateMachine.takeDecisionOnSetup.
            if( Build.VERSION.SDK_INT >= 23 )
            {
                Intent i = new Intent(this, ExitAppActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }else
            {
                // These checks run only below API 23, since every newer device has already been
                // sent to ExitAppActivity.
                if(Common.isPackageInstalled(this,"com.ralvinia.smartcircle")||
                        Common.isPackageInstalled(this,"com.ralvinia.smartcircle.xp")||
                        Common.isPackageInstalled(this,"com.ralvinia.smartcircle.remoteds")||
                        Common.isPackageInstalled(this,"com.ralvinia.smartcircle.controller")) {
                    Intent i = new Intent(this, ExitAppActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
                else
                {
                    // TermsActivity stores "smartCircleTerms" as true when the user agrees, so
                    // after agreement this branch is skipped on the next launch.
                    if(!SettingsFacade.getBooleanSetting(this, "smartCircleTerms")){
                        Intent i = new Intent(this, TermsActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                    else
                    {
                        // Reaching this branch marks "displayDSInstall" true.
                        SettingsFacade.updateBooleanSetting(this, "displayDSInstall", true);

                        TextView standManaged = ((TextView)findViewById(R.id.tvMode));
                        if(standManaged != null) {
                            standManaged.setText("");
                        }
                        // Lets the wizard appear over the lock screen and dismiss a non-secure
                        // keyguard.
                        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                }
            }
        }
        catch(Exception ex) {
            // Any exception during creation is only logged, leaving the activity open with
            // whatever layout state was reached.
            RuntimeLog.append(ex, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The operation-mode row is hidden every time the activity becomes visible.
        LinearLayout operModeRow = ((LinearLayout) findViewById(R.id.btnOperMode));
        operModeRow.setVisibility(View.GONE);
    }
    @Override
    public void onStop() {
    	super.onStop();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and set again in onResume, so the static flag is true only while this
        // screen is in the foreground.
        RalviNiaSmartCircleClientApplication.isSettingActivityInFront = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Get tracker.
        Tracker t = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();

        if(t != null) {
            // Set screen name.
            t.setScreenName("SetupWizActivity");

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Android delivers onActivityResult just before onResume, so settings written there are
        // already stored when this call reads them.
        RalviNiaSmartCircleClientApplication.isSettingActivityInFront = true;
        StateMachine.takeDecisionOnSetup(this);
    }

    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {

            super.onActivityResult(requestCode, resultCode, data);
            // Any result other than RESULT_OK, including the user backing out, stores false and
            // shows a toast.
            if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ENABLE_ADMIN) {
                SettingsFacade.updateBooleanSetting(this, "adminModeInstall", true);
                StateMachine.takeDecisionOnSetup(this);
            } else if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
                SettingsFacade.updateBooleanSetting(this, "adminModeInstall", false);
                UIFacade.toastMessage("The Admin Mode was not enabled on this device", this);
            }
            if (resultCode == RESULT_OK && requestCode == REQUEST_SET_PIN) {
                // A successful PIN setup also sets "AppSetupMode", the same flag the "Yes" choice
                // in setOperModeClicked writes.
                SettingsFacade.updateBooleanSetting(this, "AppSetupPin", true);
                SettingsFacade.updateBooleanSetting(this, "AppSetupMode", true);
                StateMachine.takeDecisionOnSetup(this);
            } else if (requestCode == REQUEST_SET_PIN) {
                SettingsFacade.updateBooleanSetting(this, "AppSetupPin", false);
                UIFacade.toastMessage("The set PIN process was not finalized", this);
            }
        // The Display DS request is not checked against resultCode, so any return from the store
        // page counts as handled.
        if (requestCode == REQUEST_INSTALL_DS) {
        	SettingsFacade.updateBooleanSetting(this,"displayDSInstall", true);
        	StateMachine.takeDecisionOnSetup(this);
        }

        }
        catch(Exception ex)
        {
            RuntimeLog.append(ex, this);
        }
	}
    
    public void skipAdminClicked(View view) {
    	// Records the skip in settings so the next takeDecisionOnSetup call can move past the
    	// admin step.
    	SettingsFacade.updateBooleanSetting(this,"skipAdminModeInstall", true);
    	StateMachine.takeDecisionOnSetup(this);
    }

    public void installAdminClicked(View view) {
    	// Launch the activity to have the user enable our admin.
    	Intent intent = AdminModeReceiver.add(this);
    	
    	// The outcome arrives in onActivityResult under REQUEST_CODE_ENABLE_ADMIN.
    	startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
    }
    
    public void installDSClicked(View view) {
    	
    	// Both dialog buttons dismiss the dialog and set "displayDSInstall" before moving on; they
    	// differ only in whether the store page is opened first.
    	final Dialog dialog = new Dialog(this);
    	dialog.setContentView(R.layout.dsdialog_setupwiz);
    	dialog.setTitle("Install Display DS");

    	Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonPlay);
    	// if button is clicked, close the custom dialog
    	dialogButton.setOnClickListener(new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    	dialog.dismiss();
        SettingsFacade.updateBooleanSetting(SetupWizActivity.this,"displayDSInstall", true);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A market: URI opens the store listing for that package, and the return is handled under
        // REQUEST_INSTALL_DS.
        intent.setData(Uri.parse("market://details?id=com.ralvinia.smartcircle.displayds"));
        startActivityForResult(intent, REQUEST_INSTALL_DS);
    	}
    	});
    	
    	Button dialogSkipButton = (Button) dialog.findViewById(R.id.dialogButtonSkip);
    	// if button is clicked, close the custom dialog
    	dialogSkipButton.setOnClickListener(new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    	dialog.dismiss();
        SettingsFacade.updateBooleanSetting(SetupWizActivity.this,"displayDSInstall", true);
        // Skipping goes straight to the next setup decision, without the round trip through
        // onActivityResult.
        StateMachine.takeDecisionOnSetup(SetupWizActivity.this);
    	}
    	});

    	dialog.show();
    }

    public void setOperModeClicked(View view) {
        final Activity activity = this;
        // Ask whether to enable Managed Mode, otherwise skip to Standalone Mode
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        
        alertDialog.setMessage("Do you want to enable Managed Mode?");
        
        // "Yes" stores AppSetupMode before handing over; "No" has it stored by StateMachine.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
            	SettingsFacade.updateBooleanSetting(activity,"AppSetupMode", true);
            	alertDialog.dismiss();
                StateMachine.takeDecisionOnChooseSmartCircleMode(activity);

            }
        }); 
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No, skip to Standalone Mode", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int button) {
        	   alertDialog.dismiss();
        	   StateMachine.takeDecisionOnChooseStandaloneMode(activity);
            }
        });  
        
        alertDialog.show();
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        // Each time this window loses focus, it broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so the
        // system dismisses dialogs such as the notification shade.
        if(!hasFocus) 
        {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    } 

    public void diagnosticClicked(View view) {
        // Only shows a hint; no logs are sent from here.
        UIFacade.toastMessage("Press logo from application home screen to send logs to server", this);
    }
}
