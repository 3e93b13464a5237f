/*
 * Collects a four-digit numeric PIN and hands every decision to StateMachine: once on each resume,
 * and whenever a four-digit entry is made. The button, the GO or Enter key, and the text reaching
 * four characters all lead to takeDecisionOnArmDisarmActivityPinEntered, and a length filter keeps
 * the field at no more than four characters. Like the guard screen, it shows over the lock screen,
 * swallows back, call, end-call and camera keys, changes its window type after attaching, and
 * closes system dialogs when focus is lost.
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
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.main.StateMachine;

public class ArmingDisarmingActivity extends Activity {

	/**
	 * Holds this activity so the anonymous listeners, where "this" is the listener, can pass it to
	 * StateMachine and to toasts.
	 */
	private ArmingDisarmingActivity armingDisarmingActivityContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			// Always show the soft keyboard when this screen opens
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			setContentView(R.layout.activity_arming_disarming);

			armingDisarmingActivityContext = this;

			// Button button listener
			Button btnPin = (Button) findViewById(R.id.btnPin);
			btnPin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String enteredText = ((EditText) findViewById(R.id.etPin)).getText().toString();
					// The length filter caps the field at 4, so a length of 4 means the field is
					// full; anything shorter only gets a toast.
					if (enteredText.length() == 4) {
						StateMachine.takeDecisionOnArmDisarmActivityPinEntered(armingDisarmingActivityContext);
					} else {
						UIFacade.toastMessage("PIN has to be 4 digits!", armingDisarmingActivityContext);
					}
				}
			});

			final EditText editTextPin = (EditText) findViewById(R.id.etPin);

			// Monitors GO button press
			editTextPin.setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Reacts only to the key-down of D-pad centre or Enter; on a short PIN it
					// returns false, so the key still gets its default handling.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
						String enteredText = ((EditText) findViewById(R.id.etPin)).getText().toString();
						if (enteredText.length() == 4) {
							StateMachine.takeDecisionOnArmDisarmActivityPinEntered(armingDisarmingActivityContext);
							return true;
						} else {
							UIFacade.toastMessage("PIN has to be 4 digits!", armingDisarmingActivityContext);
							return false;
						}
					}

					return false;
				}
			});

			// monitors changes of contents in PIN field
			editTextPin.addTextChangedListener(new TextWatcher() {

				@Override// this executes after the text has changed
				public void afterTextChanged(Editable s) {
					// Fires as soon as the fourth digit is typed, so a complete PIN reaches
					// StateMachine with no key press; pressing the button or Enter afterwards
					// sends the same four digits again.
					if (s.length() == 4) {
						StateMachine.takeDecisionOnArmDisarmActivityPinEntered(armingDisarmingActivityContext);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			// only allow 4 digits to be entered into the editText box for PIN
			InputFilter[] filterArrayPin = new InputFilter[1];
			filterArrayPin[0] = new InputFilter.LengthFilter(4);
			editTextPin.setFilters(filterArrayPin);

			// make the editText box numbers only
			editTextPin.setInputType(InputType.TYPE_CLASS_NUMBER);

			// Hides the PIN so it does not show as the user enters it
			editTextPin.setTransformationMethod(PasswordTransformationMethod.getInstance());

			// Sets focus to PIN entry edit text view.
			editTextPin.requestFocus();

			// Lets this screen appear over the lock screen and dismiss a keyguard that is not
			// secure.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		} catch (Exception ex) {
			// Setup failures are only printed, and the screen stays open in whatever state it
			// reached.
			ex.printStackTrace();
		}
	}

	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			ArmingDisarmingActivity.this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);

		}
	};

	@Override
	public void onAttachedToWindow() {
		// After one second, handler switches the window type to TYPE_KEYGUARD_DIALOG; the 100 is
		// not read.
		handler.sendEmptyMessageDelayed(100, 1000);
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
		// Back is blocked on this screen
	}

	// Swallow call, end-call and camera keys
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean interacted = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			interacted = true;
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			interacted = true;
			break;
		case KeyEvent.KEYCODE_CAMERA:
			interacted = true;
			break;
		default:
			break;
		}
		if (interacted) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Get tracker.
		Tracker tracker = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();
		  
		if (tracker != null) {
		  
		    // Set screen name.
		    tracker.setScreenName("AlarmActivity");
			
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		
		RalviNiaSmartCircleClientApplication.isArmingDisarmingActivityInFront = true;
		// Runs on every resume, including returns from other screens, after the in-front flag is
		// set.
		StateMachine.takeDecisionOnArmDisarmActivityEntering(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		RalviNiaSmartCircleClientApplication.isArmingDisarmingActivityInFront = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (!hasFocus) {
			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			// Closes system dialogs, such as the notification shade, whenever this window loses
			// focus.
			sendBroadcast(closeDialog);
		}
	}

	public static void showSelf(Context context) {
		// NEW_TASK allows starting from a non-Activity Context; CLEAR_TOP reuses the task and
		// removes any screens above an existing instance.
		Intent intent = new Intent(context, ArmingDisarmingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(intent);
	}
}
