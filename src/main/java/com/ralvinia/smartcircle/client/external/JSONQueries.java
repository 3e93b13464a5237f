/*
 * Static calls to remote JSON endpoints: each request is built as a JSONObject, posted as UTF-8
 * through HTTPPostQuery and answered with a JSON object carrying a status. sendNotification
 * gathers stored settings and device details on a background thread and retries itself on failure.
 * sendRegister posts two keys on a background thread and hands the outcome to a Handler.
 * getRequestedFiles runs on the caller's thread and uploads each file the server asks for. The
 * remaining helpers supply the request hash and read files into text.
 */
package com.ralvinia.smartcircle.client.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralvinia.smartcircle.client.alarm.services.FtpService;
import com.ralvinia.smartcircle.client.logging.MainLog;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.utils.Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONQueries {
	
	@SuppressLint("SimpleDateFormat")
	public static void sendNotification( final Context mContext, final int nCount) {
		// nCount counts earlier attempts: every failure below calls back with nCount + 1, so a
		// call with 0 makes at most six attempts (0 through 5), each on a fresh thread, with no
		// delay between them.
		if ( nCount > 5 ) return;

		Thread th = new Thread(new Runnable() {
			public void run() {
				// Gives this worker thread a Looper; loop() is never entered, so the thread still
				// ends when run returns.
				Looper.prepare();
				
				String wifiMAC = "n/a";
				String btMAC = "n/a";
				String imei = "n/a";
				
				try {
					WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					wifiMAC = wifiInf.getMacAddress();
					
					// Missing Wi-Fi details leave "n/a"; a real address loses its colons, so
					// "aa:bb:cc:dd:ee:ff" is sent as "aabbccddeeff".
					if ( wifiMAC == null )	wifiMAC = "n/a";
					wifiMAC = wifiMAC.replace(":", "");
				} catch(Exception e) {}
					
	                try { 

                        JSONObject holder = new JSONObject();

                		SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

						holder.put("KEY", SettingsFacade.getStringSetting(mContext, "locationKey"));
                        holder.put("IMEI", imei);
                        holder.put("WIFI", wifiMAC);
                        holder.put("BT", btMAC);
                        holder.put("BRAND", Build.BRAND);
                        holder.put("MODEL", Build.MODEL);

                		long localTime = System.currentTimeMillis();
						holder.put("DateTimeNow", localTime);       	// from the local time of the phone
						holder.put("DateTimeEvent", SettingsFacade.getLongSetting(mContext, "LastEventTime"));
                        holder.put("EventType", SettingsFacade.getStringSetting(mContext, "LastEventOccurred"));

                		holder.put("EmailFrequency", SettingsFacade.getIntSettingAsString(mContext, "emailFreq"));
                		holder.put("Emails", FtpService.generateEmailBook(mContext));
                		holder.put("PIN", SettingsFacade.getStringSetting(mContext, "pin"));
                		holder.put("LAT", SettingsFacade.getStringSetting(mContext, "captureGeoDefLatitude"));
                		holder.put("LON", SettingsFacade.getStringSetting(mContext, "captureGeoDefLongitude"));
                		holder.put("PicturesYN", SettingsFacade.getBooleanSetting(mContext, "emailPhotos"));
                		holder.put("TimeZone", TimeZone.getDefault().getID());

                		// Setting the zone on the formatter only changes how the instant is
                		// written, so DateTimeNowGMT is GMT wall-clock text while the device zone
                		// travels separately in TimeZone.
                		sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                		String gmtTime = sdf.format(new Date());		// from the local time of the phone converted into GMT for the server
                		holder.put("DateTimeNowGMT", gmtTime);
                		holder.put("EmailsYN", SettingsFacade.getBooleanSetting(mContext, "emailSend"));
                		
                        RuntimeLog.append("JSONQueries: Request to: https://alerts.example/api/?_op=clientalert", mContext);
                        // Log the request without the location key and PIN
                        JSONObject logged = new JSONObject(holder.toString());
                        // Removing keys from the reparsed copy leaves holder, which is the object
                        // actually posted, unchanged.
                        logged.remove("KEY");
                        logged.remove("PIN");
                        RuntimeLog.append("JSONQueries: Request data: "+logged.toString(), mContext);
                        // Any failure from here on, including an unreachable server, a reply that
                        // is not JSON or a reply without "status", falls into the catch and
                        // triggers the next attempt.
                        String responseString = HTTPPostQuery.post("https://alerts.example/api/?_op=clientalert",holder.toString().getBytes("UTF-8"));
                        JSONObject response = new JSONObject(responseString);
                        String stat = (String) response.get("status");
                        Message msg = new Message();
                        msg.obj = stat;
                        RuntimeLog.append("JSONQueries: Successfully sent JSON object!", mContext);
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.obj = "EXCEPTION";
                		RuntimeLog.append("JSONQueries: Exception occurred while sending JSON object!", mContext);
                		RuntimeLog.append(e, mContext);
                		// The retry only starts a new thread and returns, so this thread ends and
                		// no call stack builds up across attempts.
                		sendNotification(mContext, nCount + 1);
                    }
			}
		});
		th.start();
	}
	
	

	
	/**
	 * Returns the Message at once, before the worker has filled it; the real outcome reaches the
	 * caller through doLockHandler as the reply's STATUS string or "EXCEPTION".
	 */
	public static Message sendRegister(final Context mContext, final String text1, final String text2, final Handler doLockHandler) {
		  final Message msg = new Message();
		  
		  Thread th = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				
				String wifiMAC = "n/a";
				String btMAC = "n/a";
				String imei = "n/a";
				
				try {
					WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					// Unlike the notification request, the MAC is sent exactly as returned, colons
					// included.
					wifiMAC = wifiInf.getMacAddress();
				} catch(Exception e) {}

	                try { 
		                JSONObject holder = new JSONObject();
		                holder.put("KEY1", text1);
		                holder.put("KEY2", text2);
		                holder.put("IMEI", imei);
		                holder.put("WIFI", wifiMAC);
		                holder.put("BT", btMAC);
		                
		                String responseString = HTTPPostQuery.post("https://licenses.example/appsiren.php",holder.toString().getBytes("UTF-8"));
		                JSONObject response = new JSONObject(responseString);
		                // This endpoint's reply carries its status under the upper-case key
		                // STATUS.
		                String stat = (String) response.get("STATUS");
		                msg.obj = stat;
		                doLockHandler.sendMessage(msg);
		            } catch (Exception e) {
		                String stat = "EXCEPTION";
		                // Failure reports through a new Message carrying "EXCEPTION" rather than
		                // the one returned to the caller.
		                Message msg1 = new Message();
		                msg1.obj = stat;
		                doLockHandler.sendMessage(msg1);
		            }
				}
				});
				th.start();
				return msg;
		}

	
	/**
	 * Runs entirely on the caller's thread: posts locationId and the Device.MACPlainUpper value,
	 * and when the reply's status is "ok" in any letter case, uploads each requested file found in
	 * the app directory together with the hash and the server's fileID.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void getRequestedFiles( final Context mContext ) {

		try { 
            String hash;
            JSONObject holder = new JSONObject();
            holder.put("locationId", SettingsFacade.getIntSetting(mContext, "locationId"));
            holder.put("scid", Device.MACPlainUpper(mContext));
            RuntimeLog.append("JSONQueries: Request to: https://alerts.example/api/?_op=requested_files", mContext);
            RuntimeLog.append("JSONQueries: Request data: "+holder.toString(), mContext);
            String responseString = HTTPPostQuery.post("https://alerts.example/api/?_op=requested_files",holder.toString().getBytes("UTF-8"));
            JSONObject response = new JSONObject(responseString);
           
            if ( ((String)response.get("status")).equalsIgnoreCase("ok") ) {
                // The hash is computed once and reused for every upload in the list.
                hash = SHA256(mContext);
            	
                JSONArray filesToUpload  = response.getJSONArray("requestedFiles");
                
            	for (int i = 0; i < filesToUpload.length(); i++) {
            	     JSONObject fileEntry = filesToUpload.getJSONObject(i);
            	     File requestedFile = MainLog.getInstance().exist(MainLog.getInstance().getAppDir(mContext), fileEntry.getString("fileName"));
                     // Files the lookup does not find are skipped, and a failed upload is
                     // swallowed so the rest of the list still goes out.
                     if ( requestedFile != null ) {
                         try { 
                             JSONObject uploadHolder = new JSONObject();
                             try {
                            	 uploadHolder.put("HASH", hash);
                            	 uploadHolder.put("ID", fileEntry.getString("fileID") );
                            	 uploadHolder.put("DATA", getStringFromFile(requestedFile));
                            	 String uploadResponseString = HTTPPostQuery.post("https://alerts.example/api/?_op=update_requestfile",uploadHolder.toString().getBytes("UTF-8"));
                                 // Each upload reply replaces response, so the status read after
                                 // the loop comes from the last successful upload, or from the
                                 // first reply when nothing was uploaded.
                                 response = new JSONObject(uploadResponseString);
                             } catch(Exception e) {
                             }
                         } catch (Exception e) {
                         }
                     }
             		}
            	
             	}
                String stat = (String) response.get("status");
                Message msg = new Message();
                msg.obj = stat;
                RuntimeLog.append("JSONQueries: Successfully Received files!", mContext);
            } catch (Exception e) {
                Message msg = new Message();
                msg.obj = "EXCEPTION";
        		RuntimeLog.append("JSONQueries: Exception occurred while receiving files!", mContext);
        		RuntimeLog.append(e, mContext);
            }
		}
	
	
	// SHA-256 hex digest of the location key followed by the device MAC
	public static String SHA256(Context c) throws NoSuchAlgorithmException, UnsupportedEncodingException {
	    MessageDigest cript = MessageDigest.getInstance("SHA-256");
	    cript.reset();
	    cript.update((SettingsFacade.getStringSetting(c, "locationKey")+Device.MACPlainUpper(c)).getBytes("UTF-8"));
	    // A 32-byte digest yields 64 lowercase hex characters.
	    return encodeBytes(cript.digest());
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; masking after the shift
	 * drops sign extension, so byte 0xA5 (-91) gives 'a' then '5'. An empty array gives an empty
	 * string.
	 */
	public static String encodeBytes(byte[] bytes) {
		StringBuilder strBuf = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			strBuf.append( Character.forDigit((( bytes[i] >> 4) & 0xf), 16) );
			strBuf.append( Character.forDigit((bytes[i] & 0xf), 16) );
		}
		return strBuf.toString();
	}

	
	
	  /**
	   * Reads with the platform default charset and ends every line, the last included, with "\n",
	   * so "a\r\nb" becomes "a\nb\n" and an empty stream gives an empty string. Closing the reader
	   * also closes the stream passed in.
	   */
	  public static String convertStreamToString(InputStream is)
	    throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    reader.close();
	    return sb.toString();
	  }

	  public static String getStringFromFile (File fl) throws Exception {
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();        
	    return ret;
	  }

	
}
