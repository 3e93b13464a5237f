/*
 * Shows a screen that collects a five-digit numeric entry and leaves the outcome to StateMachine.
 * The Submit button, Enter or D-pad center in the field, and any edit leaving exactly five
 * characters all call takeDecisionOnPollActivityButtonClicked with this activity, while Skip calls
 * the overload that also passes true. The screen shows over the lock screen, ignores back, call,
 * end-call and camera keys, switches to a keyguard dialog window a second after attaching, and
 * closes system dialogs when it loses focus. showSelf starts it from any context.
 */
package com.ralvinia.smartcircle.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.main.StateMachine;

public class PollActivity extends Activity {

    /**
     * Holds this activity for the anonymous listeners, which pass it to StateMachine; it stays
     * null until onCreate assigns it.
     */
    PollActivity mInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	try
    	{		
	        super.onCreate(savedInstanceState);
	        // Requests that the soft keyboard always be shown when this window takes focus.
	        this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        
	        
	        setContentView(R.layout.activity_poll);
	        mInstance = this;
	        
	        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
	        btnSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        StateMachine.takeDecisionOnPollActivityButtonClicked(mInstance);					
				}
			});

	        Button btnSkip = (Button) findViewById(R.id.btnSkip);
	        btnSkip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        StateMachine.takeDecisionOnPollActivityButtonClicked(mInstance, true);					
				}
			});
	        
	        EditText etZip = (EditText) findViewById(R.id.etZip);
	        
	        etZip.setOnKeyListener(new View.OnKeyListener() {
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
	                  // Only key-down events count, so a press triggers one decision rather than a
	                  // second one on release; returning true consumes Enter and D-pad center,
	                  // while other keys return false and keep normal handling.
	                  if ((event.getAction() == KeyEvent.ACTION_DOWN)) 
	                  {
	                        switch (keyCode)
	                        {
	                              case KeyEvent.KEYCODE_DPAD_CENTER:
	                              case KeyEvent.KEYCODE_ENTER:   
	                            	  
	            		              StateMachine.takeDecisionOnPollActivityButtonClicked(mInstance);					

	            		              return true;
	            		              
	                              default:
	                                    break;
	                        }
	                  }
	                  return false;
	            }
	      });
	        
	        etZip.addTextChangedListener(new TextWatcher() {

	             public void afterTextChanged(Editable s) {
	            	 
	            	 // Every edit that leaves exactly five characters calls StateMachine, so
	            	 // typing the fifth digit submits without a button, and replacing a digit in a
	            	 // full field submits again.
	            	 if(s.length() == 5) {
	            		 StateMachine.takeDecisionOnPollActivityButtonClicked(mInstance);					
	            	 }
	             }

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {	
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

	       });
	        

	        // setFilters replaces any filters set before, leaving only a five-character cap that
	        // also cuts longer pasted text to five; the number input type brings up a numeric
	        // keyboard.
	        InputFilter[] filterArrayZip = new InputFilter[1];
	        filterArrayZip[0] = new InputFilter.LengthFilter(5);
	        etZip.setFilters(filterArrayZip);
	        etZip.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
	        
	        etZip.requestFocus();
	        
	        // Lets the window appear above the lock screen and dismiss a non-secure keyguard.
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

		// Static flag that is true only while this screen is resumed.
		RalviNiaSmartCircleClientApplication.isPollActivityInFront = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		Tracker tracker = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();
		
		if(tracker != null)
		{
			// A screen view goes out on each resume when a tracker is available.
			tracker.setScreenName("PollActivity");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		
		RalviNiaSmartCircleClientApplication.isPollActivityInFront = true;
	}

	
	
	public void onAttachedToWindow() {
		// After one second the handler below switches the window type; the code 100 is ignored.
		handler.sendEmptyMessageDelayed(100, 1000);
		super.onAttachedToWindow();
	}

	/**
	 * Empty so the back key cannot leave this screen.
	 */
	public void onBackPressed() {
		 
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Consumes call, end-call and camera keys; with no default branch, other keys fall
            // through to the superclass.
            switch(keyCode) {
            case KeyEvent.KEYCODE_CALL:
                    return true;
            case KeyEvent.KEYCODE_ENDCALL:
                    return true;
            case KeyEvent.KEYCODE_CAMERA:
                    return true;
            }
            return super.onKeyDown(keyCode, event);
    }

	public static void showSelf(Context context) {
	    Intent intent = new Intent(context, PollActivity.class);
	    // NEW_TASK is required when the context is not an activity; CLEAR_TOP removes activities
	    // above an existing instance of this screen in the task.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
	    context.startActivity(intent);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { 
       super.onWindowFocusChanged(hasFocus);
       // On focus loss, asks the system to close its dialogs, such as the notification shade.
       if(!hasFocus) { 
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); sendBroadcast(closeDialog); 
       } 
    } 

    
    /**
     * Any message switches this window to the keyguard dialog type.
     */
    public Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
    };
	
}
