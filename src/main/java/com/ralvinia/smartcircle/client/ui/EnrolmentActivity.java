/*
 * Runs a two-step enrollment screen that places this device at one display position of a location.
 * Validate posts the entered code on a worker thread and parses the returned location tree into a
 * PreferencesLocation: fixtures, displays, display DS, remote DS, controllers, sensor pads and
 * SKUs. It then fills the fixture, position and SKU spinners on the UI thread. Picking a fixture
 * rebuilds the position list from that stored tree. Assign turns the spinner labels back into ids,
 * may ask to confirm an empty SKU or an occupied position, moves this device's MAC onto the chosen
 * display and clears it everywhere else, then posts the whole edited tree and hands the outcome to
 * StateMachine. Assign relies on enrolLocation having been stored by a successful Validate first.
 */
package com.ralvinia.smartcircle.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.external.HTTPPostQuery;
import com.ralvinia.smartcircle.client.external.PreferencesController;
import com.ralvinia.smartcircle.client.external.PreferencesDisplay;
import com.ralvinia.smartcircle.client.external.PreferencesDisplayDS;
import com.ralvinia.smartcircle.client.external.PreferencesFixture;
import com.ralvinia.smartcircle.client.external.PreferencesLocation;
import com.ralvinia.smartcircle.client.external.PreferencesRemoteDS;
import com.ralvinia.smartcircle.client.external.PreferencesSKU;
import com.ralvinia.smartcircle.client.external.PreferencesSensorPad;
import com.ralvinia.smartcircle.client.idlearmed.services.ConfigService;
import com.ralvinia.smartcircle.client.idlearmed.services.PowerService;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.utils.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for the buttons and the fixture spinner. The fields
 * enrolLocation, finalSelFixture and finalSelPosition are written by the Validate worker thread
 * and then read by onItemSelected and by the Assign branch.
 */
public class EnrolmentActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{	protected LinearLayout llAssign, llCancel, llValidate, llForgotten, ll1, ll2, ll3, ll4;
	protected EditText etName, etCode;
	/**
	 * The first label of the SKU spinner. Assign compares the selected text against it to tell
	 * that no SKU was chosen.
	 */
	private static String NO_SKU_SELECTED = "No SKU selected";
	protected Spinner spnFixture, spnPosition, spnSKU;
	/**
	 * Set from the code field each time Validate is pressed and resent unchanged in the update
	 * request. Assign therefore sends the last validated code, not whatever the field holds now.
	 */
	private String enrolCode = null;
	/**
	 * Static, so its value outlives a single activity instance until onDestroy clears it.
	 */
	private static PopupMenu popupMenu = null;
    /**
     * Null until a Validate response has been fully parsed. It is set back to null whenever either
     * request throws. The Assign branch and onItemSelected read it without asking the server
     * again.
     */
    private PreferencesLocation enrolLocation = null;
    private static Menu optionsMenu = null;
    /**
     * Set true only by a "Yes" handler just before it re-enters onClick. It is reset once the SKU
     * step has been passed, so each confirmation covers exactly one re-entry.
     */
    private boolean allowEmtySKU = false;
    /**
     * Spinner index of the stored fixture in the server's FIXTURE order, or -1 when the stored
     * location and fixture were not found in the response.
     */
    private int finalSelFixture = -1;
    /**
     * Index of the stored display within its fixture's DISPLAY array as the server sent it, or -1
     * when it was not found.
     */
    private int finalSelPosition = -1;

    /**
     * Binds the views and registers this activity on the four buttons and on the fixture spinner
     * only. The position and SKU spinners are just read when Assign runs. Any exception during
     * setup is swallowed, leaving the fields that were not reached as null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {	super.onCreate(savedInstanceState);
		try
		{	requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_enrolment);

			etName = (EditText)findViewById(R.id.name);
			etName.clearFocus();

			etCode = (EditText)findViewById(R.id.code);
			etCode.clearFocus();
			
			llAssign = (LinearLayout)findViewById(R.id.buttonAssign);
			llAssign.setOnClickListener(this);

			llCancel = (LinearLayout)findViewById(R.id.buttonCancel);
			llCancel.setOnClickListener(this);

			llValidate = (LinearLayout)findViewById(R.id.buttonValidate);
			llValidate.setOnClickListener(this);

			llForgotten = (LinearLayout)findViewById(R.id.buttonForgotten);
			llForgotten.setOnClickListener(this);

			ll1 = (LinearLayout)findViewById(R.id.linearLayout1);
			ll2 = (LinearLayout)findViewById(R.id.linearLayout2);
			ll3 = (LinearLayout)findViewById(R.id.linearLayout3);
			ll4 = (LinearLayout)findViewById(R.id.linearLayout4);

			spnFixture = (Spinner)findViewById(R.id.spinnerFixture);
			spnFixture.setOnItemSelectedListener(this);
			spnPosition = (Spinner)findViewById(R.id.spinnerPosition);
            spnSKU = (Spinner)findViewById(R.id.spinnerSKU);
		}
		catch(Exception ex){}
    }

    /**
     * Leaving the screen always ends it and clears PowerService.preventArm, which a successful
     * Validate had set. An enrollment left half done is therefore dropped rather than resumed.
     */
    @Override
    protected void onPause()
    {	super.onPause();

    	PowerService.preventArm = false;
    	finish();
    }

    @Override
    protected void onResume()
    {	super.onResume();
		// A screen view is reported on every resume, but only when the application supplies a
		// tracker.
		Tracker tracker = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();

		if(tracker != null)
		{	tracker.setScreenName("EnrolmentActivity");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
    }

    @Override
    protected void onStart()
    {	super.onStart();
    }

    @Override
    protected void onStop()
    {	super.onStop();
    }

    /**
     * Clears the static popup reference so it does not carry over to a later instance of this
     * screen.
     */
    @Override
    protected void onDestroy()
    {	if(popupMenu != null)
    	{	popupMenu = null;
	    }
    	super.onDestroy();
    }

    /**
     * Only selections on the fixture spinner, and only after a location has been loaded, do
     * anything here. The position spinner gets a new adapter listing the matched fixture's
     * displays. When no fixture label matches, that adapter is left empty.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {	try
    	{	if(parent == spnFixture && enrolLocation != null)
    		{	List<String> positionLabels = new ArrayList<String>();
    			ArrayList<Integer> displayIds = new ArrayList<Integer>();

    			// Holds the selected fixture label, in the "name (code)" form, despite the
    			// variable name.
    			String brand = spnFixture.getSelectedItem().toString();
    			Enumeration<PreferencesFixture> enumFix = enrolLocation.fixtures.elements();
    			while(enumFix.hasMoreElements())
    			{	PreferencesFixture fix = enumFix.nextElement();
    				// Fixtures are matched by their "name (code)" label, which must be built
    				// exactly as fixtureLabels is filled. If two fixtures share a label, whichever the map
    				// enumerates first wins.
    				if((fix.name+" ("+fix.code+")").compareTo(brand) == 0)
    				{	displayIds = new ArrayList<Integer>(fix.displays.keySet());
    					// ConcurrentHashMap key order is not defined, so the ids are sorted to
    					// give a fixed order. For example, displays keyed 7, 3 and 5 are listed as
    					// 3, 5, 7.
    					Collections.sort(displayIds);

    					for(int j=0; j<displayIds.size(); j++)
    					{	positionLabels.add(fix.displays.get(displayIds.get(j)).name+" ("+fix.displays.get(displayIds.get(j)).code+")");
    					}
    					break;
    				}
    			}

    			ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, positionLabels);
    			dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			// Looked up again so the field refers to the spinner in the current layout before
    			// the new adapter is attached.
    			spnPosition = (Spinner)findViewById(R.id.spinnerPosition);
    			spnPosition.setAdapter(dataAdapter2);

    			// The stored position is restored only while the fixture that matches the stored
    			// settings is selected. finalSelPosition is its index in the server's order, so
    			// the stored id is looked up in the id-sorted list built here.
    			if(finalSelFixture >= 0 && finalSelPosition >= 0 && finalSelFixture == this.spnFixture.getSelectedItemPosition())
    			{	this.spnPosition.setSelection(displayIds.indexOf(SettingsFacade.getIntSetting(this, "positionId")));
    			}
    		}
    	}
    	catch(Exception ex){ ex.printStackTrace(); }
   }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * Dispatches on the identity of the clicked view. Any exception thrown on the UI thread inside
	 * this method is printed and otherwise ignored.
	 */
	@Override
	public void onClick(View v)
	{		try
		{	if(v == llValidate)        // Validate button
		    {	enrolCode = this.etCode.getText().toString();
		    
				// An empty code is rejected locally with an alert, and no request is sent.
				if(enrolCode.length() < 1)
				{	AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
					mAlertDialog.setTitle("Enrollment Error");
					mAlertDialog.setMessage("You must enter enrollment code.");
					mAlertDialog.setButton("OK", new DialogInterface.OnClickListener()
					{	public void onClick(DialogInterface dialog, int which){ return; }});
		
					mAlertDialog.show(); 
				}
				else
				{	final ProgressDialog progress = ProgressDialog.show(this, "Enrollment", "Contacting server...");
                    progress.setCancelable(false);

					(new Thread(new Runnable()
		 			{	public void run()
		 				{	try
		 					{	JSONObject jobj = new JSONObject();
		 						// The request body holds only the enrollment code.
		 						jobj.put("ENROLMENTCODE",enrolCode);
								String jsonRequest = jobj.toString();

								boolean success = false;
								// A blocking call, which is why it runs on this worker thread. Any
								// network or parse failure lands in the catch block below and
								// shows the generic error.
								String jsonResponse = HTTPPostQuery.post("https://vendor.example/api/?_op=enrolment_info", jsonRequest.getBytes());
								
								JSONObject jobjResponse = new JSONObject(jsonResponse);

								// When SUCCESS is false the tree is not parsed, success stays
								// false and the rejection alert is shown. A missing SUCCESS key
								// throws instead and shows the generic error.
								if(jobjResponse.getBoolean("SUCCESS"))
								{	int currLocationID=0, currFixtureID=0, currPositionID=0;
									

									// Starts true so that the first fixture's displays fill
									// positionLabels even when the stored fixture is not present.
									boolean firstFix = true;
                                    int selFixture = -1, selPosition = -1;

									final List<String> fixtureLabels;
									final List<String> positionLabels; 
									final List<String> skuLabels;



									fixtureLabels= new ArrayList<String>();
										
			 		 				positionLabels= new ArrayList<String>();
			 		 				
									skuLabels= new ArrayList<String>();

									// The stored location, fixture and position ids are read only
									// to choose which entries to preselect.
									currLocationID = SettingsFacade.getIntSetting(EnrolmentActivity.this, "locationId");
									currFixtureID = SettingsFacade.getIntSetting(EnrolmentActivity.this, "fixtureId");
									currPositionID = SettingsFacade.getIntSetting(EnrolmentActivity.this, "positionId");

									JSONArray locations = jobjResponse.getJSONArray("LOCATION");

									// Only the first location of the array is used. An empty array
									// throws and ends in the generic error.
									JSONObject location = locations.getJSONObject(0);
									
									PreferencesLocation objLocation = new PreferencesLocation();
			 		 				// Numeric fields arrive as JSON strings, which are cast and
			 		 				// then parsed. A value of another JSON type throws
			 		 				// ClassCastException, and a non-numeric string throws
			 		 				// NumberFormatException.
			 		 				objLocation.id = Integer.parseInt((String) location.get("ID"));
									objLocation.key = (String)location.get("KEY");
									objLocation.code = (String)location.get("CODE");
									objLocation.name = (String)location.get("NAME");
									objLocation.address = (String)location.get("ADDRESS");
									objLocation.version = Integer.parseInt((String) location.get("VER"));
									// version_curr starts equal to version and is bumped at most
									// once before the assign request, where the display is placed.
									objLocation.version_curr = objLocation.version;
									// Every collection below is a map keyed by the parsed id, so a
									// later entry with a duplicate id replaces the earlier one.
									objLocation.fixtures = new ConcurrentHashMap<Integer,PreferencesFixture>();
									
									JSONArray fixtures = location.getJSONArray("FIXTURE");
									for(int j=0;j  < fixtures.length();j++)
									{	JSONObject fixture = fixtures.getJSONObject(j);
										
										PreferencesFixture objFixture = new PreferencesFixture();
										objFixture.id = Integer.parseInt((String) fixture.get("ID"));
										objFixture.code = (String)fixture.get("CODE");
										objFixture.name = (String)fixture.get("NAME");
										// Matching the stored fixture clears positionLabels and
										// lets this fixture fill it instead. For example, if the
										// stored fixture is at j=2, the labels taken from j=0 are
										// dropped and rebuilt from the displays at j=2.
										if(objLocation.id == currLocationID && objFixture.id == currFixtureID)
										{	firstFix = true;
											positionLabels.clear();
                                            // j indexes both the FIXTURE array and the list fixtureLabels, so
                                            // it is also the spinner index of the stored fixture.
                                            selFixture = j;
										}

			 		 		 			// The label format here must match the strings rebuilt in
			 		 		 			// onItemSelected and in Assign, because those compare
			 		 		 			// labels to find ids.
			 		 		 			fixtureLabels.add(objFixture.name+" ("+objFixture.code+")");

										objFixture.displays = new ConcurrentHashMap<Integer,PreferencesDisplay>();
										JSONArray displays = fixture.getJSONArray("DISPLAY");
										for(int k = 0; k < displays.length(); k++)
										{	JSONObject display = displays.getJSONObject(k);
											PreferencesDisplay objDisplay = new PreferencesDisplay();
											objDisplay.id = Integer.parseInt((String) display.get("ID"));
											objDisplay.type = Byte.parseByte((String) display.get("TYPE"));
											objDisplay.tag = (String)display.get("TAG");
											objDisplay.manufacturer = (String)display.get("MANUFACTURER");
											objDisplay.model = (String)display.get("MODEL");
											objDisplay.mac = (String)display.get("MAC");
											objDisplay.code = (String)display.get("CODE");
											objDisplay.name = (String)display.get("NAME");
                                            // A JSON null SKU becomes an empty string, which is
                                            // also what the update request sends back for a
                                            // display without a SKU.
                                            objDisplay.sku = display.isNull("SKU") ? "" : (String)display.get("SKU");

											if(firstFix)
											{	if(objLocation.id == currLocationID && objFixture.id == currFixtureID && objDisplay.id == currPositionID)
												{	selPosition = k;
												}
												positionLabels.add(objDisplay.name+" ("+objDisplay.code+")");
															
											}
											// The map holds every display of every fixture,
											// whether or not the display was labelled above.
											objFixture.displays.put(objDisplay.id,objDisplay);
										}	
										
										objFixture.displayds = new ConcurrentHashMap<Integer,PreferencesDisplayDS>();
										JSONArray displayds = fixture.getJSONArray("DISPLAYDS");
										for(int k = 0; k < displayds.length(); k++)
										{	JSONObject ds = displayds.getJSONObject(k);
											PreferencesDisplayDS objDisplayDS = new PreferencesDisplayDS();
											objDisplayDS.id = Integer.parseInt((String) ds.get("ID"));
											
											// Display DS entries may leave out or null these
											// fields. Each then gets a default, and only ID and
											// DISPLAYID are required.
											objDisplayDS.tag =  ds.has("TAG") && !ds.isNull("TAG") ? (String)ds.get("TAG") : "";
											
											objDisplayDS.manufacturer =  ds.has("MANUFACTURER") && !ds.isNull("MANUFACTURER") ? (String)ds.get("MANUFACTURER") : "";
											
											objDisplayDS.model =  ds.has("MODEL") && !ds.isNull("MODEL") ? (String)ds.get("MODEL") : "";
											
											// A missing MAC gets the same zero-filled value that
											// the MAC checks in Assign skip, just as they skip an
											// empty MAC.
											objDisplayDS.mac =  ds.has("MAC") && !ds.isNull("MAC") ? (String)ds.get("MAC") : "000000000000";
											
											objDisplayDS.code =  ds.has("CODE") && !ds.isNull("CODE") ? (String)ds.get("CODE") : "";
											
											objDisplayDS.name =  ds.has("NAME") && !ds.isNull("NAME") ? (String)ds.get("NAME") : "";
											
											objDisplayDS.displayid = Integer.parseInt((String)ds.get("DISPLAYID"));
											
											objFixture.displayds.put(objDisplayDS.id,objDisplayDS);
										}

										// Only the first fixture, or the stored current one,
										// contributes to positionLabels. Resetting here stops later fixtures
										// from adding to it.
										firstFix = false;
										objLocation.fixtures.put(objFixture.id,objFixture);
									}
									
									// Remote DS entries keep only the ids of their displays. Only
									// those ids are sent back in the update request.
									objLocation.remoteds = new ConcurrentHashMap<Integer,PreferencesRemoteDS>();
									JSONArray remoteds = location.getJSONArray("REMOTEDS");
									for(int k=0;k<remoteds.length();k++)
									{	JSONObject ds = remoteds.getJSONObject(k);
										
										PreferencesRemoteDS objRemoteDS = new PreferencesRemoteDS();
										objRemoteDS.id = Integer.parseInt((String) ds.get("ID"));
										objRemoteDS.tag = (String)ds.get("TAG");
										objRemoteDS.manufacturer = (String)ds.get("MANUFACTURER");
										objRemoteDS.model = (String)ds.get("MODEL");
										objRemoteDS.mac = (String)ds.get("MAC");
										objRemoteDS.code = (String)ds.get("CODE");
										objRemoteDS.name = (String)ds.get("NAME");
										
										objRemoteDS.displays = new ConcurrentHashMap<Integer,PreferencesDisplay>();
										JSONArray displays = ds.getJSONArray("DISPLAY");
										for(int m=0;m < displays.length();m++)
										{	JSONObject display = displays.getJSONObject(m);
											PreferencesDisplay objDisplay = new PreferencesDisplay();
											objDisplay.id = Integer.parseInt((String) display.get("ID"));
											objRemoteDS.displays.put(objDisplay.id,objDisplay);
										}										
										objLocation.remoteds.put(objRemoteDS.id,objRemoteDS);
									}

									objLocation.controllers = new ConcurrentHashMap<Integer,PreferencesController>();
									JSONArray controllers = location.getJSONArray("CONTROLLER");
									for(int k=0;k<controllers.length();k++)
									{	JSONObject controller = controllers.getJSONObject(k);
										
										PreferencesController objController = new PreferencesController();
										objController.id = Integer.parseInt((String) controller.get("ID"));
										objController.tag = (String)controller.get("TAG");
										objController.manufacturer = (String)controller.get("MANUFACTURER");
										objController.model = (String)controller.get("MODEL");
										objController.mac = (String)controller.get("MAC");
										objController.code = (String)controller.get("CODE");
										objController.name = (String)controller.get("NAME");

										objLocation.controllers.put(objController.id,objController);
									}

									objLocation.sensorpads = new ConcurrentHashMap<Integer,PreferencesSensorPad>();
									// Sensor pads are parsed and later sent back unchanged. The
									// Assign branch never edits them.
									JSONArray sensorpads = location.getJSONArray("SENSORPAD");
									for(int k=0;k<sensorpads.length();k++)
									{	JSONObject sensorPad = sensorpads.getJSONObject(k);
										
										PreferencesSensorPad objSensorPad = new PreferencesSensorPad();
										objSensorPad.id = Integer.parseInt((String) sensorPad.get("ID"));
										objSensorPad.fixtureID = Integer.parseInt((String) sensorPad.get("FIXTUREID"));
										objSensorPad.displayID = Integer.parseInt((String) sensorPad.get("DISPLAYID"));
										objSensorPad.SCID = (String)sensorPad.get("SCID");
										objSensorPad.ctlSCID = (String)sensorPad.get("CTLSCID");
										
										objLocation.sensorpads.put(objSensorPad.id,objSensorPad);
									}
									
									// Adding No SKU option
									skuLabels.add(NO_SKU_SELECTED);
									
									objLocation.skus = new ConcurrentHashMap<Integer,PreferencesSKU>();
									// When SKU is missing, null or not an array, skus stays empty.
									// The SKU row is then hidden and Assign skips its SKU step.
									if(location.has("SKU") && !location.isNull("SKU"))
									{	Object skuValue = location.get("SKU");
										if(skuValue instanceof JSONArray)
										{	JSONArray skus = (JSONArray)skuValue;
											for(int k=0;k<skus.length();k++)
											{	JSONObject sku = skus.getJSONObject(k);

												PreferencesSKU objSKU = new PreferencesSKU();
												objSKU.sku = (String)sku.get("SKU");
												objSKU.name = (String)sku.get("NAME");
												objSKU.brand = (String)sku.get("BRAND");

		 										skuLabels.add(objSKU.sku+" - "+objSKU.brand+" "+objSKU.name);
		 										// The key is the array index k, not an id. That
		 										// index is what Assign stores in idSKU and later
		 										// uses to look the SKU up again.
		 										objLocation.skus.put(k,objSKU);
											}
										}
									}
									
									// These fields are written before the UI runnable is posted,
									// and that runnable reads them back.
									EnrolmentActivity.this.enrolLocation = objLocation;
                                    EnrolmentActivity.this.finalSelFixture = selFixture;
                                    EnrolmentActivity.this.finalSelPosition = selPosition;
									
									runOnUiThread(new Runnable()
			 		 			    {	public void run()
			 		 			    	{	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EnrolmentActivity.this, android.R.layout.simple_spinner_item, fixtureLabels);
						         		    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            // Attaching an adapter makes the spinner report a
                                            // selection to onItemSelected. That call rebuilds the
                                            // position list in id order and can restore the stored
                                            // position there.
                                            EnrolmentActivity.this.spnFixture.setAdapter(dataAdapter);

			 		 		 				ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(EnrolmentActivity.this, android.R.layout.simple_spinner_item, positionLabels);
					 		 				dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            EnrolmentActivity.this.spnPosition.setAdapter(dataAdapter2);

			 		 		 				ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(EnrolmentActivity.this, android.R.layout.simple_spinner_item, skuLabels);
					 		 				dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            EnrolmentActivity.this.spnSKU.setAdapter(dataAdapter3);

					 		 				TextView tv = (TextView)findViewById(R.id.btnSelectedLocationText);
			                                // Shows the location code and key on the first line,
			                                // then name and address.
			                                tv.setText(enrolLocation.code+" ("+enrolLocation.key+")\n"+enrolLocation.name+", "+enrolLocation.address);
                                            
                                            // Index 0 is already where a fresh adapter starts, and
                                            // -1 means not found, so only larger indices are
                                            // applied.
                                            if(EnrolmentActivity.this.finalSelFixture > 0)
                                            {   EnrolmentActivity.this.spnFixture.setSelection(EnrolmentActivity.this.finalSelFixture);
                                            }
                                            if(EnrolmentActivity.this.finalSelPosition > 0)
                                            {   EnrolmentActivity.this.spnPosition.setSelection(EnrolmentActivity.this.finalSelPosition);
                                            }
                                        
			 		 		 				EnrolmentActivity.this.ll1.setVisibility(View.GONE);
			 		 		 				EnrolmentActivity.this.ll2.setVisibility(View.GONE);
			 		 		 				EnrolmentActivity.this.ll3.setVisibility(View.VISIBLE);
			 		 		 				EnrolmentActivity.this.ll4.setVisibility(View.VISIBLE);

                                            // The SKU spinner, its label and its border are shown
                                            // only when the location supplied at least one SKU.
                                            if(objLocation.skus.size() > 0)
                                            {   findViewById(R.id.spinnerSKU).setVisibility(View.VISIBLE);
                                                findViewById(R.id.labelSKU).setVisibility(View.VISIBLE);
                                                findViewById(R.id.borderSKU).setVisibility(View.VISIBLE);
                                            }
                                            else
                                            {   findViewById(R.id.spinnerSKU).setVisibility(View.GONE);
                                                findViewById(R.id.labelSKU).setVisibility(View.GONE);
                                                findViewById(R.id.borderSKU).setVisibility(View.GONE);
                                            }

			 		 		 				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			 		 		 				// Asks for the soft keyboard so the name field can be
			 		 		 				// filled in.
			 		 		 				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			 		 		 				
			 		 		 				// Set while the placement controls are shown and
			 		 		 				// cleared again in onPause. The StateMachine call
			 		 		 				// below is made with command 1 and a one-byte array.
			 		 		 				PowerService.preventArm = true;
						 		 			byte[] arr = new byte[1];
						 		 			StateMachine.takeDecisionOnRemoteArmingDisarmingCommand(1, arr);
										}});	
									
									// Reached only after every section of the response has parsed
									// without throwing.
									success = true;
								}

								progress.dismiss();

								if(!success)
								{	runOnUiThread(new Runnable()
								    {	public void run()
								    	{	AlertDialog mAlertDialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
											mAlertDialog.setTitle("Enrollment Error");
											mAlertDialog.setMessage("Your enrollment code has not been accepted. Please verify all digits.");
											mAlertDialog.setButton("OK", new DialogInterface.OnClickListener()
											{	public void onClick(DialogInterface dialog, int which){ return; }});
								
											mAlertDialog.show(); 
								    	}
								    });
								}
		 					}
		 					catch(Exception ex)
		 					{   ex.printStackTrace();
		 						// Also drops a location stored by an earlier successful Validate,
		 						// so Assign cannot work on a tree that no longer matches what the
		 						// last request returned.
		 						EnrolmentActivity.this.enrolLocation = null;
		 						
		 						// The dismiss is wrapped because the dialog may already have been
		 						// dismissed before the failure.
		 						try{ progress.dismiss(); }
		 						catch(Exception ex1){}

		 						EnrolmentActivity.this.runOnUiThread(new Runnable()
			 					{	public void run()
			 						{	AlertDialog mAlertDialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
										mAlertDialog.setTitle("Enrollment Error");
										mAlertDialog.setMessage("An unexpected error has occurred. Please check your internet connection or try again later.");
										mAlertDialog.setButton("OK", new DialogInterface.OnClickListener()
										{	public void onClick(DialogInterface dialog, int which){ return; }});
							
										mAlertDialog.show(); 
			 						}
			 					});
		 					}
		 				}
		 			})).start();
				}
			}
		    else if(v == llForgotten)        // Forgotten button
		    {	// Alert dialog
		        // Asks for consent before leaving the app for the key-recovery page in a browser.
		        // "Decline" only closes the dialog.
		        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		        alertDialog.setTitle("Enrollment");
		        alertDialog.setMessage("You are now exiting the app and being redirected to an external webpage.");
		        
		        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Decline", new DialogInterface.OnClickListener()
		        {	public void onClick(DialogInterface dialog, int which)
		        	{	alertDialog.dismiss();
		        		return; 
		        	}
		        });
		        	
		        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener()
		        {	public void onClick(DialogInterface dialog, int which)
		        	{	alertDialog.dismiss();
		        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/key-recovery.php"));
		        		// The browser intent is started from the dialog's own context.
		        		alertDialog.getContext().startActivity(intent);
		        		return; 
		        	}
		        });
		        
		        alertDialog.show(); 		    	
		    }
		    else if(v == llAssign)        // Assign button
		    {	int idFix=0, idPos=0, idSKU=-1;

				String fixture = spnFixture.getSelectedItem().toString();
				String position = spnPosition.getSelectedItem().toString();

				Enumeration<PreferencesFixture> enumFix = enrolLocation.fixtures.elements();
				fixloop: while(enumFix.hasMoreElements())
				{	
					PreferencesFixture fix = enumFix.nextElement();
					// Once a fixture label matches, the loop stops after scanning that fixture's
					// displays even if none matched. In that case idFix and idPos both stay 0.
					if((fix.name+" ("+fix.code+")").compareTo(fixture) == 0)
					{	Enumeration<PreferencesDisplay> enumDisp = fix.displays.elements();
						while(enumDisp.hasMoreElements())
						{	PreferencesDisplay disp = enumDisp.nextElement();
							
							if((disp.name+" ("+disp.code+")").compareTo(position) == 0)
							{	idPos = disp.id;
								idFix = fix.id;
								break fixloop;
							}
						}
						break;
					}
				}

                // The SKU step runs only when the location has SKUs. With none, the code goes
                // straight to placement with an empty SKU.
                if(enrolLocation.skus.size() > 0)
                {   String skutext = spnSKU.getSelectedItem().toString();
                    if(!skutext.equals(NO_SKU_SELECTED))
                    {   Iterator<Entry<Integer,PreferencesSKU>> itrSKU = enrolLocation.skus.entrySet().iterator();
                        while(itrSKU.hasNext())
                        {   Entry<Integer,PreferencesSKU> entrSKU = itrSKU.next();
                            PreferencesSKU sku = entrSKU.getValue();

                            // The entry key is the SKU's index from the response, and that index
                            // becomes idSKU.
                            if((sku.sku+" - "+sku.brand+" "+sku.name).compareTo(skutext) == 0)
                            {   idSKU = entrSKU.getKey();
                                // An empty name field is filled with the SKU name, and the field's
                                // text becomes the tag of the new display.
                                if(this.etName.getText().length() < 1)
				                {   this.etName.setText(sku.name);
				                }
                                break;
                            }
                        }
                    }
                    else if(!allowEmtySKU)
                    {   final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				        alertDialog.setTitle("Enrollment Warning");
				        alertDialog.setMessage("You haven't selected SKU for this position. As a result price tags may not display correctly. Are you sure you want to continue?");
				        
				        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
				        {	public void onClick(DialogInterface dialog, int which)
				        	{	alertDialog.dismiss();
				        		return; 
				        	}
				        });
				        	
				        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
				        {	public void onClick(DialogInterface dialog, int which)
				        	{	alertDialog.dismiss();
                                allowEmtySKU = true;
				        		EnrolmentActivity.this.onClick(llAssign);
				        		return; 
				        	}
				        });
				        
				        alertDialog.show();
                        // Stops this call, since the answer arrives later through the dialog
                        // handler.
                        return;
                    }
                }
                // Reset here so the next Assign press asks about an empty SKU again.
                allowEmtySKU = false;

				// Copied into finals because the worker thread and dialog handlers below need
				// them.
				final int loc = enrolLocation.id;
				final int fix = idFix;
				final int pos = idPos;
				final String key = enrolLocation.key;
				final String name = enrolLocation.name;
				final String code = enrolLocation.code;
				final String tag = this.etName.getText().toString();
				// Compared for equality with the MACs held in the tree, which decides both the
				// overwrite warning and which entries get cleared.
				final String deviceMac = Device.MACPlainUpper(this);
				
				// The display that the chosen position holds right now, before this device
				// replaces it.
				PreferencesDisplay d = this.enrolLocation.fixtures.get(fix).displays.get(pos);
				// Only a MAC that is set and belongs to another device triggers the warning. A
				// position already held by this device, or one with no MAC, goes straight to
				// placement.
				if(d != null && !d.mac.isEmpty() && !d.mac.equals("000000000000") && !d.mac.equals(deviceMac))
				{	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			        alertDialog.setTitle("Enrollment Warning");
			        alertDialog.setMessage("Device "+d.manufacturer+", "+(d.tag.isEmpty() ? d.model : (d.model+", "+d.tag))+" (SCID: "+d.mac+") is already assigned to this position. Are you sure you want to overwrite it?");
			        
			        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
			        {	public void onClick(DialogInterface dialog, int which)
			        	{	alertDialog.dismiss();
			        		return; 
			        	}
			        });
			        	
			        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
			        {	public void onClick(DialogInterface dialog, int which)
			        	{	alertDialog.dismiss();
			        		// Zeroing the stored MAC in place lets the repeated onClick pass the
			        		// MAC check above.
			        		EnrolmentActivity.this.enrolLocation.fixtures.get(fix).displays.get(pos).mac = "000000000000";
			        		// The SKU choice was already passed (or confirmed empty) on the way here.
			        		allowEmtySKU = true;
			        		EnrolmentActivity.this.onClick(llAssign);
			        		return; 
			        	}
			        });
			        
			        alertDialog.show();
		        
			        return;
		    	}
				
				// The new entry keeps the old display's id, code and name, while type, MAC, maker,
				// model and tag now describe this device.
				PreferencesDisplay nd = new PreferencesDisplay();
				nd.id = idPos;
				nd.type = 1;
				nd.mac = deviceMac;
				nd.manufacturer = android.os.Build.MANUFACTURER;
				nd.model = android.os.Build.MODEL;
				nd.tag = tag;
				nd.code = d.code;
				nd.name = d.name;
				// The SKU text is looked up by the index stored in idSKU, and it is empty when no
				// SKU was chosen or the location has none.
				nd.sku = (enrolLocation.skus.size() > 0 && idSKU >= 0) ? enrolLocation.skus.get(idSKU).sku : "";

				// The device may sit at only one place. Any display, display DS, remote DS or
				// controller that still carries this MAC is cleared first. ConcurrentHashMap
				// enumerations tolerate the removals below while they iterate.
				Enumeration<PreferencesFixture> enFix = this.enrolLocation.fixtures.elements();
				while(enFix.hasMoreElements())
				{	PreferencesFixture elFix = enFix.nextElement();
					Enumeration<PreferencesDisplay> enD = elFix.displays.elements();
					while(enD.hasMoreElements())
					{	PreferencesDisplay elD = enD.nextElement();
						if(!elD.mac.isEmpty() && !elD.mac.equals("000000000000") && elD.mac.equals(deviceMac))
						{	elFix.displays.get(elD.id).mac = "000000000000";
							elFix.displays.get(elD.id).model = "";
							elFix.displays.get(elD.id).manufacturer = "";
							elFix.displays.get(elD.id).tag = "";
							elFix.displays.get(elD.id).type = 0;
                            elFix.displays.get(elD.id).sku = "";
						}
					}
	
					Enumeration<PreferencesDisplayDS> enDDS = elFix.displayds.elements();
					while(enDDS.hasMoreElements())
					{	PreferencesDisplayDS elDDS = enDDS.nextElement();
						if(!elDDS.mac.isEmpty() && !elDDS.mac.equals("000000000000") && elDDS.mac.equals(deviceMac))
						{	elFix.displayds.remove(elDDS.id);
						}
					}
				}

				// Remote DS entries and controllers holding this MAC are blanked the same way,
				// keeping their id and displays.
				Enumeration<PreferencesRemoteDS> enRDS = this.enrolLocation.remoteds.elements();
				while(enRDS.hasMoreElements())
				{	PreferencesRemoteDS elRDS = enRDS.nextElement();
					if(!elRDS.mac.isEmpty() && !elRDS.mac.equals("000000000000") && elRDS.mac.equals(deviceMac))
					{	this.enrolLocation.remoteds.get(elRDS.id).mac = "000000000000";
						this.enrolLocation.remoteds.get(elRDS.id).model = "";
						this.enrolLocation.remoteds.get(elRDS.id).manufacturer = "";
						this.enrolLocation.remoteds.get(elRDS.id).tag = "";
					}
				}

				Enumeration<PreferencesController> enCtl = this.enrolLocation.controllers.elements();
				while(enCtl.hasMoreElements())
				{	PreferencesController elCtl = enCtl.nextElement();
					if(!elCtl.mac.isEmpty() && !elCtl.mac.equals("000000000000") && elCtl.mac.equals(deviceMac))
					{	this.enrolLocation.controllers.get(elCtl.id).mac = "000000000000";
						this.enrolLocation.controllers.get(elCtl.id).model = "";
						this.enrolLocation.controllers.get(elCtl.id).manufacturer = "";
						this.enrolLocation.controllers.get(elCtl.id).tag = "";
					}
				}

				// The new entry is stored only after the clearing pass. Stored earlier, it would
				// carry this device's MAC and be blanked by that pass.
				this.enrolLocation.fixtures.get(fix).displays.put(pos,nd);
				
				// version_curr grows by at most one per loaded location. For example, with version
				// 12 the first Assign sends VERCURR 13, and a repeated Assign on the same tree
				// still sends 13.
				if(this.enrolLocation.version == this.enrolLocation.version_curr)
				{	this.enrolLocation.version_curr++;
				}
									
				final ProgressDialog progress = ProgressDialog.show(this, "Enrollment", "Contacting server...");
                progress.setCancelable(false);

				(new Thread(new Runnable()
				{	public void run()
	 				{	try
	 					{	JSONObject jobj = new JSONObject();
	 						// The update repeats the validated code so the server can tie it to
	 						// the earlier lookup.
	 						jobj.put("ENROLMENTCODE",enrolCode);
	 						JSONObject jsonLocation = new JSONObject();
	 						// Both the version the tree was loaded at and the bumped version are
	 						// sent.
	 						jsonLocation.put("VER", enrolLocation.version);
	 						jsonLocation.put("VERCURR", enrolLocation.version_curr);
	 						jsonLocation.put("ID", enrolLocation.id);
	 						
							// The whole location tree goes back, not only the changed display, in
							// the maps' iteration order.
							JSONArray jsonFixtures = new JSONArray();
							Iterator<Entry<Integer,PreferencesFixture>> itrFix = enrolLocation.fixtures.entrySet().iterator();
				 		 	while(itrFix.hasNext())
							{	Entry<Integer,PreferencesFixture> entrFix = itrFix.next();
								PreferencesFixture fix = entrFix.getValue();
							
								JSONObject jsonFixture = new JSONObject();
								jsonFixture.put("ID", fix.id);

								JSONArray jsonDisplay = new JSONArray();
								Iterator<Entry<Integer,PreferencesDisplay>> itrDisplay = fix.displays.entrySet().iterator();
			 		 			while(itrDisplay.hasNext())
								{	Entry<Integer,PreferencesDisplay> entrDisplay = itrDisplay.next();
									PreferencesDisplay d = entrDisplay.getValue();
									
									JSONObject jsonD = new JSONObject();
									// Display code and name are not sent, only the id and the
									// device fields.
									jsonD.put("ID", d.id);
									jsonD.put("TAG", d.tag);
									jsonD.put("MANUFACTURER", d.manufacturer);
									jsonD.put("MODEL", d.model);
									jsonD.put("MAC", d.mac);
									jsonD.put("TYPE", d.type);
                                    jsonD.put("SKU", d.sku);
									jsonDisplay.put(jsonD);
								}
								jsonFixture.put("DISPLAY", jsonDisplay);

								JSONArray jsonDisplayds = new JSONArray();
								Iterator<Entry<Integer,PreferencesDisplayDS>> itrDispDS = fix.displayds.entrySet().iterator();
			 		 			while(itrDispDS.hasNext())
								{	Entry<Integer,PreferencesDisplayDS> entrDisplayDS = itrDispDS.next();
									PreferencesDisplayDS ds = entrDisplayDS.getValue();
									
									JSONObject jsonDisplayDS = new JSONObject();
									jsonDisplayDS.put("ID", ds.id);
									jsonDisplayDS.put("TAG", ds.tag);
									jsonDisplayDS.put("MANUFACTURER", ds.manufacturer);
									jsonDisplayDS.put("MODEL", ds.model);
									jsonDisplayDS.put("MAC", ds.mac);
									jsonDisplayDS.put("DISPLAYID", ds.displayid);
									jsonDisplayds.put(jsonDisplayDS);
								}
								jsonFixture.put("DISPLAYDS", jsonDisplayds);
								
								jsonFixtures.put(jsonFixture);
							}
		 					jsonLocation.put("FIXTURE", jsonFixtures);	 								

		 					JSONArray jsonRemoteds = new JSONArray();
							Iterator<Entry<Integer,PreferencesRemoteDS>> itrRemoteDS = enrolLocation.remoteds.entrySet().iterator();
			 		 		while(itrRemoteDS.hasNext())
				 			{	Entry<Integer,PreferencesRemoteDS> entrRemoteDS = itrRemoteDS.next();
								PreferencesRemoteDS ds = entrRemoteDS.getValue();
							
								JSONObject jsonRDS = new JSONObject();
								jsonRDS.put("ID", ds.id);
								jsonRDS.put("TAG", ds.tag);
								jsonRDS.put("MANUFACTURER", ds.manufacturer);
								jsonRDS.put("MODEL", ds.model);
								jsonRDS.put("MAC", ds.mac);
	
								JSONArray jsonDisplay = new JSONArray();
								Iterator<Entry<Integer,PreferencesDisplay>> itrDisplay = ds.displays.entrySet().iterator();
			 		 			while(itrDisplay.hasNext())
				 				{	Entry<Integer,PreferencesDisplay> entrDisplay = itrDisplay.next();
									PreferencesDisplay d = entrDisplay.getValue();
									
									JSONObject jsonD = new JSONObject();
									jsonD.put("ID", d.id);
									jsonDisplay.put(jsonD);
								}
								jsonRDS.put("DISPLAY", jsonDisplay);
							
								jsonRemoteds.put(jsonRDS);
		 					}
		 					jsonLocation.put("REMOTEDS", jsonRemoteds);

		 					JSONArray jsonControllers = new JSONArray();
							Iterator<Entry<Integer,PreferencesController>> itrController = enrolLocation.controllers.entrySet().iterator();
			 		 		while(itrController.hasNext())
				 			{	Entry<Integer,PreferencesController> entrController = itrController.next();
								PreferencesController ctl = entrController.getValue();
								
								JSONObject jsonCtl = new JSONObject();
								jsonCtl.put("ID", ctl.id);
								jsonCtl.put("TAG", ctl.tag);
								jsonCtl.put("MANUFACTURER", ctl.manufacturer);
								jsonCtl.put("MODEL", ctl.model);
								jsonCtl.put("MAC", ctl.mac);
								
								jsonControllers.put(jsonCtl);
		 					}
		 					jsonLocation.put("CONTROLLER", jsonControllers);
		 					
		 					JSONArray jsonSensorpads = new JSONArray();
							Iterator<Entry<Integer,PreferencesSensorPad>> itrSP = enrolLocation.sensorpads.entrySet().iterator();
			 		 		while(itrSP.hasNext())
				 			{	Entry<Integer,PreferencesSensorPad> entrSP = itrSP.next();
								PreferencesSensorPad sp = entrSP.getValue();

								JSONObject jsonSP = new JSONObject();
								jsonSP.put("ID", sp.id);
								jsonSP.put("DISPLAYID", sp.displayID);
								jsonSP.put("FIXTUREID", sp.fixtureID);
								jsonSP.put("SCID", sp.SCID);
								jsonSP.put("CTLSCID", sp.ctlSCID);
								
								jsonSensorpads.put(jsonSP);
		 					}
		 					jsonLocation.put("SENSORPAD", jsonSensorpads);
		 					
		 					JSONArray jsonLocations = new JSONArray();
		 					jsonLocations.put(jsonLocation);

		 					jobj.put("LOCATION",jsonLocations);
							String jsonRequest = jobj.toString();

							boolean success = false;
							// A blocking call on the worker thread. A failure here lands in the
							// catch block below, which also drops enrolLocation.
							String jsonResponse = HTTPPostQuery.post("https://vendor.example/api/?_op=enrolment_update", jsonRequest.getBytes());
							
							JSONObject jobjResponse = new JSONObject(jsonResponse);

							if(jobjResponse.getBoolean("SUCCESS"))
							{	if(!SettingsFacade.getStringSetting(EnrolmentActivity.this, "fixture").equals("XX")
								&& !SettingsFacade.getStringSetting(EnrolmentActivity.this, "position").equals("XX")
								&& !SettingsFacade.getStringSetting(EnrolmentActivity.this, "locationKey").equals("XXXXXX-XXXXXX"))
								{	StateMachine.takeDecisionOnEnrollmentRemove();
								}

								// fix and pos are the ids captured before the request, so they
								// refer to the display entry placed before the request.
								StateMachine.takeDecisionOnRemoteAssignCommand(name, key, EnrolmentActivity.this.enrolLocation.fixtures.get(fix).name, EnrolmentActivity.this.enrolLocation.fixtures.get(fix).displays.get(pos).name, loc, pos, fix);
								// Reset to 0 here and again when the success dialog's OK is
								// pressed.
								ConfigService.lastTimeDataUpdated = 0;
								success = true;
							}

							progress.dismiss();

							// The success message is built from the edited tree, so it names the
							// fixture and position just assigned.
							if(success)	
		 					{	runOnUiThread(new Runnable()
		 		 			{	public void run()
		 		 		    	{	AlertDialog mAlertDialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
		 							mAlertDialog.setTitle("Enrollment");
									mAlertDialog.setMessage("Your device "+android.os.Build.MANUFACTURER+", "+(tag.isEmpty() ? android.os.Build.MODEL : (android.os.Build.MODEL+", "+tag))+" (SCID: "+deviceMac+") has been successfully assigned to location: "+name+" ("+code+"), "+EnrolmentActivity.this.enrolLocation.fixtures.get(fix).name+" ("+EnrolmentActivity.this.enrolLocation.fixtures.get(fix).code+"), "+EnrolmentActivity.this.enrolLocation.fixtures.get(fix).displays.get(pos).name+" ("+EnrolmentActivity.this.enrolLocation.fixtures.get(fix).displays.get(pos).code+").");
		 							mAlertDialog.setButton("OK", new DialogInterface.OnClickListener()
		 							{	public void onClick(DialogInterface dialog, int which)
										{	ConfigService.lastTimeDataUpdated = 0;
											// OK opens HomeActivity and closes this screen.
											Intent i = new Intent(EnrolmentActivity.this,HomeActivity.class);
											startActivity(i);
											finish();

											return;
		 								}
		 							});
		 							
		 							mAlertDialog.show();
		 		 		    	}
	 		    			});	
		 					}
		 					else
		 					{	runOnUiThread(new Runnable()
			 					{	public void run()
			 						{	AlertDialog mAlertDialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
										// Shown when the server answers SUCCESS false. The edited
										// tree, with its bumped version_curr, stays in
										// enrolLocation.
										mAlertDialog.setTitle("Enrollment Error");
										mAlertDialog.setMessage("Planogram data has been changed recently. Please restart the process.");
										mAlertDialog.setButton("OK", new DialogInterface.OnClickListener()
										{	public void onClick(DialogInterface dialog, int which){ return; }});
							
										mAlertDialog.show(); 
			 						}
			 					});
		 					}
	 					}
	 					catch(Exception ex)
	 					{   ex.printStackTrace();
	 						// Dropping the location means Assign cannot be pressed again on this
	 						// tree without another Validate.
	 						EnrolmentActivity.this.enrolLocation = null;
	 						try{ progress.dismiss(); } 
	 						catch(Exception ex1){}

	 						EnrolmentActivity.this.runOnUiThread(new Runnable()
		 					{	public void run()
		 						{	AlertDialog mAlertDialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
									mAlertDialog.setTitle("Enrollment Error");
									mAlertDialog.setMessage("An unexpected error has occurred. Please check your internet connection or try again later.");
									mAlertDialog.setButton("OK", new DialogInterface.OnClickListener()
									{	public void onClick(DialogInterface dialog, int which){ return; }});
						
									mAlertDialog.show(); 
		 						}
		 					});
	 					}
	 				}
				})).start();
		    }
		    else if(v == llCancel)        // Cancel button
		    {	// Cancel activity
				// Closes the screen. onPause then also clears PowerService.preventArm.
				finish();		    
		    }	
			}
			catch(Exception ex){ ex.printStackTrace(); }
	}
}
