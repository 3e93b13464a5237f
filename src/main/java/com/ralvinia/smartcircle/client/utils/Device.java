/*
 * Builds device identity strings from network state, saved settings and fixed placeholders.
 * MACPlainUpper prefers a MAC saved in settings as Base64 and falls back to the live address
 * through MACPlain and MAC. MAC takes the address from the Wi-Fi connection, or from the ethernet
 * interface file when only ethernet is connected. getHex turns raw bytes into uppercase hex, and
 * Licensing chooses between two stored keys.
 */
package com.ralvinia.smartcircle.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Generic and commonly used methods for different units.
 */
public class Device 
{
	
	/**
	 * Wi-Fi is checked before ethernet; when neither is connected the placeholder "Mac_Not_Set" is
	 * returned.
	 */
	private static String MAC(Context context) {
		String mac = "Mac_Not_Set";
		// Check if connected to wifi
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null NetworkInfo, such as on a device without that interface, counts as disconnected.
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wlan = NetworkInfo.State.DISCONNECTED;
		if (ni != null)
			wlan = ni.getState();
		
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		NetworkInfo.State eth = NetworkInfo.State.DISCONNECTED;
		if (ni != null)
			eth = ni.getState();
		
		if (wlan == NetworkInfo.State.CONNECTED) {
			//we are connected to a network
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mac = wifiInfo.getMacAddress();
		}
		// else check if connected to ethernet
		else if (eth == NetworkInfo.State.CONNECTED) {
			
			mac = MACEth();
		}
		
		return mac;
	}
	
	private static String MACPlain(Context context) {
		String mac = MAC(context);
		
		// Drops colon, dash and dot separators, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
		return mac.replace(":", "").replace("-", "").replace(".", "");
	}
	
	final private static String HEXES = "0123456789ABCDEF";
	public static String getHex( byte [] raw ) {
	  if ( raw == null ) {
	    return null;
	  }
	  final StringBuilder hex = new StringBuilder( 2 * raw.length );
	  for ( final byte b : raw ) {
	    // High nibble then low nibble, both uppercase: byte -1 (0xFF) gives "FF", byte 0x0A gives
	    // "0A".
	    hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
	  }
	  return hex.toString();
	}

	public static String MACPlainUpper(Context context) {
		// Prefer the previously saved MAC value
		String savedMacPlain;
		try
		{
			String savedMAC = SettingsFacade.getStringSetting(context, "savedMAC");
			// Six decoded bytes are read as a binary MAC and hex-encoded; any other length is read
			// as the saved text itself, without a case change.
			byte[] rawmac = Base64.decode(savedMAC, Base64.NO_WRAP);
			// MAC in binary format should be 6 bytes
			if (rawmac.length == 6)
			{
				savedMacPlain = getHex(rawmac);
			}
			// Otherwise the MAC was saved in plain text
			else
				savedMacPlain = new String(rawmac);
			
		}
		catch (Exception e)
		{
			// Fallback to regular MAC in the event of an exception
			String mac = MACPlain(context);
			// A missing or undecodable setting lands here, and the live MAC is stripped of
			// separators and uppercased.
			savedMacPlain = mac.toUpperCase();
		}

		return savedMacPlain;
	}

	private static String MACEth() {
		try {
			StringBuffer mac = new StringBuffer(1000);
			// Reads the whole file in 1024-char chunks; the text is returned as read, including
			// any trailing newline.
			BufferedReader file = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
			char[] buff = new char[1024];
			int size = file.read(buff);
			while (size != -1) {
				String value = String.valueOf(buff, 0, size);
				mac.append(value);
				size = file.read(buff);
			}
			file.close();
			return mac.toString();
		} catch (IOException e) {
			// A read failure yields an empty string rather than a placeholder.
			return "";
		}
	}

	public static String MACWiFi(Context context) {
		String wifiMac = null;

		WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		wifiMac = wifiInf.getMacAddress();
		
		// With no address available the result is "n/a".
		if(wifiMac == null)
			wifiMac = "n/a";
		
		return wifiMac.replace(":", "").replace("-", "").replace(".", "");
	}

	public static String IMEI(Context context) {
		return "Imei_Not_Set";
	}

	public static String IMEIUpper(Context context) {
		return IMEI(context).toUpperCase();
	}
	
	public static String Licensing(Context context) {
		String licensing = "License_Not_Set";
		
		String locationKeySetting = SettingsFacade.getStringSetting(context, "locationKey");
		String licenseSetting = SettingsFacade.getStringSetting(context, "license");
		
		// locationKey takes priority over license; an empty value or one containing an uppercase X
		// is skipped, leaving "License_Not_Set" if both are skipped.
		if(locationKeySetting.length() > 0 && !locationKeySetting.contains("X"))
		{
			licensing = locationKeySetting;
		}
		else if(licenseSetting.length() > 0 && !licenseSetting.contains("X"))
		{
			licensing = licenseSetting;
		}
		

		return licensing;
	}

}
