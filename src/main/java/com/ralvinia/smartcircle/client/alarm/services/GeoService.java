package com.ralvinia.smartcircle.client.alarm.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.constants.GeoConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * While captureGeo is on, every GeoConstants.GEO_INTERVAL stores the last known position as
 * captureGeoDefLatitude/captureGeoDefLongitude and its reverse-geocoded address as
 * capturedGeoAddress. Started and stopped with ServiceFacade and stopService only.
 */
public class GeoService extends Service implements Runnable {

	// Per instance: ServiceFacade.restart destroys one instance and creates the next at once, and
	// the old thread must then end rather than run beside the new one.
	private volatile boolean isRunning = false;
	private Thread mGeoThread = null;
	private String mGeocodedPosition = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		mGeoThread = new Thread(this);
		mGeoThread.start();
		RuntimeLog.append("GeoService: onCreate called.", this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		mGeoThread = null;
		RuntimeLog.append("GeoService: onDestroy called", this);
	}

	public void run() {
		while (isRunning) {
			try {
				Thread.sleep(GeoConstants.GEO_INTERVAL);
				if (isRunning && SettingsFacade.getBooleanSetting(this, "captureGeo")) {
					capturePosition();
				}
			} catch (Exception ex) {
				RuntimeLog.append(ex, this);
			}
		}
	}

	private void capturePosition() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			return;
		}
		String latitude = String.valueOf(location.getLatitude());
		String longitude = String.valueOf(location.getLongitude());
		SettingsFacade.updateStringSetting(this, "captureGeoDefLatitude", latitude);
		SettingsFacade.updateStringSetting(this, "captureGeoDefLongitude", longitude);

		// The address is asked again only when the position moves or the last lookup failed.
		String position = latitude + GeoConstants.COMMA_SEPARATOR + longitude;
		if (!position.equals(mGeocodedPosition)) {
			String address = reverseGeocode(location.getLatitude(), location.getLongitude());
			SettingsFacade.updateStringSetting(this, "capturedGeoAddress", address);
			if (!GeoConstants.ERROR.equals(address)) {
				mGeocodedPosition = position;
			}
		}
	}

	/**
	 * The first formatted_address of the geocoder's XML answer, NO_ADDRESS_DEFINED when it has
	 * none, ERROR when the lookup fails.
	 */
	private String reverseGeocode(double latitude, double longitude) {
		HttpURLConnection urlConnection = null;
		try {
			// Locale.US: a comma decimal separator would break the latlng parameter.
			URL url = new URL(String.format(Locale.US, GeoConstants.GOOGLE_MAPS_URL, latitude, longitude));
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			InputStream in = urlConnection.getInputStream();
			NodeList addresses = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName(GeoConstants.FORMATTED_ADDRESS);
			in.close();
			if (addresses.getLength() > 0) {
				return addresses.item(0).getTextContent();
			}
			return GeoConstants.NO_ADDRESS_DEFINED;
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
			return GeoConstants.ERROR;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
