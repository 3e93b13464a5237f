/*
 * Shows the terms screen over the lock screen. Agreeing stores "smartCircleTerms", runs
 * StateMachine's application-creation decision, and restarts SetupWizActivity in a cleared task;
 * disagreeing only closes this screen.
 */
package com.ralvinia.smartcircle.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

public class TermsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_terms);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        catch(Exception ex) {
            RuntimeLog.append(ex, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Get tracker.
        Tracker t = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();

        if(t != null) {
            // Set screen name.
            t.setScreenName("TermsActivity");

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void termsAgree(View view) {
        // The flag must be stored before SetupWizActivity starts, because its onCreate reads it
        // and would otherwise redirect back here.
        SettingsFacade.updateBooleanSetting(this,"smartCircleTerms", true);
        StateMachine.takeDecisionOnApplicationCreation(this, RalviNiaSmartCircleClientApplication.getReceiverHSP());
        Intent i = new Intent(this, SetupWizActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    public void termsDisagree(View view) {
        // Nothing is stored, so SetupWizActivity will route back here on its next launch.
        finish();
    }
}
