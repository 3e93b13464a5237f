/*
 * Displays diagnostic text in one TextView: a settings dump for flag 1, or the stored
 * "configCurrentJSON" setting as sorted by SettingsFacade for flag 2. showSelf packs the flag into
 * the launch intent, and onCreate reads it back. onResume and onPause keep
 * isCurrentConfigActivityInFront in step with whether the screen is visible.
 */
package com.ralvinia.smartcircle.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

public class CurrentConfigJSONActivity extends Activity {


	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_current_config);
		// Lets the text be shown over the lock screen and dismisses a keyguard that is not secure.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		// Expects the intent to carry extras, which showSelf always adds; a missing "flag" reads
		// as 0, and any value other than 1 or 2 leaves row1 as the layout defines it.
		int flag = getIntent().getExtras().getInt("flag");
		
		if ( flag == 1 )
		{
			String settingsDump = SettingsFacade.dumpSettings(this);
			
			TextView textView = (TextView)this.findViewById(R.id.row1);
			textView.setText(settingsDump);		
		}
		else if ( flag == 2 )
		{
			String configCurrentJSON = SettingsFacade.sortCurrentJSON( SettingsFacade.getStringSetting(this, "configCurrentJSON") );

			TextView textView = (TextView)this.findViewById(R.id.row1);
			textView.setText(configCurrentJSON);
		}

	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Get tracker.
		Tracker tracker = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();
			
		if (tracker != null) {
			      
			// Set screen name.
			tracker.setScreenName("AlarmActivity");
			    	
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		RalviNiaSmartCircleClientApplication.isCurrentConfigActivityInFront = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		RalviNiaSmartCircleClientApplication.isCurrentConfigActivityInFront = false;
	}

	public static void showSelf(Context context, int flag)
	{
		Intent diagnosticScreen = new Intent(context, CurrentConfigJSONActivity.class);
		diagnosticScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		diagnosticScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Keeps this diagnostic screen out of the recent-apps list.
		diagnosticScreen.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		// The flag travels in a Bundle under "flag", the key onCreate reads.
		Bundle b = new Bundle();
	    b.putInt("flag", flag);
	    
	    diagnosticScreen.putExtras(b);
	    
		context.startActivity(diagnosticScreen);
	}


}
