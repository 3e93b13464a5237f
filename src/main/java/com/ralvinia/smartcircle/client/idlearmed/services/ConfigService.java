/*
 * Runs a background worker that keeps this device's configuration current from two sources: a
 * remote HTTPS endpoint, polled every five or ten minutes, and the manager devices in DeviceList,
 * queried over TCP on every poll. Configuration is handled in two kinds, MAN and NO_MAN, and each
 * kind is stored as its own file in the config directory. Downloaded versions are tracked in
 * static fields and in the settings entries "configManager" and "configManagerNoman". Each cycle
 * first saves any newer files, then loads one file and applies it to the settings. The manager
 * count decides which file is loaded, and the applied versions decide whether it is applied again.
 */
package com.ralvinia.smartcircle.client.idlearmed.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.constants.ConfigConstants;
import com.ralvinia.smartcircle.client.constants.SettingsConstants;
import com.ralvinia.smartcircle.client.external.HTTPPostQuery;
import com.ralvinia.smartcircle.client.external.JSONQueries;
import com.ralvinia.smartcircle.client.external.TCPClient;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.utils.Device;
import com.ralvinia.smartcircle.core.DeviceList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config Service Class
 * Periodically downloads configuration from the server or the managers and applies it.
 */
public class ConfigService extends Service implements Runnable
{
	// Variables
	
	/**
	 * Verify if the service is running
	 */
	static private boolean isRunning = false;
	
	/**
	 * Context
	 */
	private static Context _context = null;
	
	/**
	 * Variable to keep last time data updated.
	 */
	static public long lastTimeDataUpdated = 0;
	
	/**
	 * The config thread object variable
	 */
	private Thread _configThread = null;
	
	/**
	 * The version of the manager configuration received by module
	 */
	private static int verManReceivedInfo;
	
	/**
	 * The version of the no manager configuration received by module
	 */
	private static int verManNoManReceivedInfo;
	
	/**
	 * The version of the manager configuration last applied
	 */
	private static int verManLastApplied;
	
	/**
	 * The version of the no manager configuration last applied
	 */
	private static int verManNoManLastApplied;
	
	/**
	 * The last type of config applied (manager, no manager)
	 */
	private static byte lastTypeOfConfigApplied;
	
	/**
	 * Constructor
	 */
	public ConfigService()
	{
	}
	
	@Override
	public IBinder onBind(Intent OnBindIntent)
	{
		// The service cannot be bound, so callers use only the static start and stop helpers.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The context is stored statically before the worker starts because run, saveConfig,
		// loadConfig and the static deleteConfig all read _context, not the instance.
		_context = this;
		// Resets the received and applied versions to their sentinels so a re-created service
		// applies the stored file again. lastTimeDataUpdated is not reset, so the server check
		// still waits out its interval.
		resetServiceData();
		// Set service running
		isRunning = true;
		// The worker runs run() on this instance, and run() waits on this instance's monitor
		// between cycles.
		_configThread = new Thread(this);
		_configThread.start();
		RuntimeLog.append("ConfigService: onCreate called.", this);
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		RuntimeLog.append("ConfigService: onStart called.", this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Set service not running; the interrupt ends the worker in its wait, so it neither runs a
		// cycle without a context nor keeps looping beside the worker of a new instance
		isRunning = false;
		if (_configThread != null)
		{
			_configThread.interrupt();
		}
		_configThread = null;
		// The context is cleared after the interrupt, so any static caller such as deleteConfig
		// that runs later passes a null context to the directory lookup.
		_context = null;
		RuntimeLog.append("ConfigService: onDestroy called.", this);
	}
	
	/**
	 * Reset all data from configuration service
	 * 
	 * @return void
	 */
	public static void resetServiceData()
	{
		// Received versions start above applied versions, so the first apply check passes as soon
		// as a file loads. For example, verManLastApplied -2000 < verManReceivedInfo -200, so an
		// existing MAN file is applied once even if nothing new was downloaded. Afterwards
		// verManLastApplied becomes -200, and the file is not applied again until a newer version
		// arrives or the config type switches.
		verManNoManReceivedInfo = -100;
		verManReceivedInfo = -200;
		lastTypeOfConfigApplied = 0;
		verManNoManLastApplied = -1000;
		verManLastApplied = -2000;
	}
	
	/**
	 * Config thread loop logic Method
	 * @return void
	 */
	public void run()
	{
		try
		{
			// Each pass waits POLLING_INTERVAL milliseconds first, so the first check happens one
			// interval after onCreate. isRunning is a static flag shared by every instance.
			while (isRunning)
			{
				// wait needs this monitor to be held. Because the whole cycle runs inside it, a
				// notify on the same object would only be seen at the next wait.
				synchronized (this)
				{
					// Wait
					wait(ConfigConstants.POLLING_INTERVAL);
					// Check for server data only if time difference is more than
					// 5 minutes in debug mode, otherwise 10 minutes
					if (System.currentTimeMillis() - ConfigService.lastTimeDataUpdated > 
						(SettingsConstants.DEBUG_MODE_ON ? (5 * (60 * 1000)) : (10 * (60 * 1000))))
					{
						// Check for requested files
						JSONQueries.getRequestedFiles(_context);
						
						// Check Configuration from server
						if (SettingsFacade.getBooleanSetting(_context, "autoUpdate") &&
							!SettingsFacade.getBooleanSetting(this, "alarmMode"))
						{
							// The server is queried only when autoUpdate is on and alarmMode is
							// off. The interval is 300000 ms in debug mode and 600000 ms
							// otherwise. lastTimeDataUpdated starts at 0, so the first pass always
							// checks. Below, it is stamped even when the query fails, because
							// handleServerConfig swallows its errors, so a failed check waits the
							// full interval again.
							handleServerConfig();
						}
						
						// Update last update time
						ConfigService.lastTimeDataUpdated = System.currentTimeMillis();
					}
			
					// Check if auto update configuration put manually or auto
					if (SettingsFacade.getBooleanSetting(_context, "autoUpdate") &&
							!SettingsFacade.getBooleanSetting(this, "alarmMode"))
					{
						// The manager download and the apply step run on every polling pass, not
						// only on server passes, under the same autoUpdate and alarmMode
						// condition.
						RuntimeLog.append("ConfigService: Config service cycle started.", this);
						
						// MAN is downloaded before NO_MAN, each in its own try so a failure in one
						// still lets the other run. handleDownloadedConfig then applies whichever
						// file fits the current manager count.
						try
						{
							// Download managed configuration
							handleDownloadConfig(ConfigConstants.MAN);
						}
						catch (Exception ex)
						{
							RuntimeLog.append(ex, this);
						}
						
						try
						{
							// Download managed no manager configuration
							handleDownloadConfig(ConfigConstants.NO_MAN);
						}
						catch (Exception ex)
						{
							RuntimeLog.append(ex, this);
						}
						
						// Apply if possible managed or no manager configuration
						handleDownloadedConfig();
						
						RuntimeLog.append("ConfigService: Config cycle finished.", this);
					}
					
					// Log
					RuntimeLog.append("ConfigService: Auto arm handled.", this);
				}
			}
		}
		catch (Exception ex)
		{
			// The interrupt from onDestroy throws InterruptedException out of wait and ends the
			// thread here. Any other exception that escapes a cycle also ends the loop for good,
			// with only a log entry.
			RuntimeLog.append(ex, this);
		}
	}
	/**
	 * Prepare JSON query string to send it to the server, to get actual planogram 
	 * information from server
	 * 
	 * @return query string to send in POST packet
	 */
	private String prepareJSONRequestForPlanogram()
	{
		try
		{
			// Read info from memory
			int DISPLAYID = SettingsFacade.getIntSetting(this, "positionId");
			int LOCATIONID = SettingsFacade.getIntSetting(this, "locationId");
			String locationSecretKey = SettingsFacade.getStringSetting(this, "locationKey");
			
			// Create hash for JSON request
			String hash = "";
			MessageDigest md = null;
			try
			{
				// The hash is the SHA-256 hex of the location key followed by the location ID and
				// the position ID in decimal. For example, key "k", location 12 and position 3
				// hash the string "k123".
				md = MessageDigest.getInstance("SHA-256");
				hash = Device.getHex(md.digest(
						String.format("%s%d%d", locationSecretKey, LOCATIONID, DISPLAYID).getBytes("UTF-8")));
				
			}
			catch (NoSuchAlgorithmException e)
			{
				// If the digest or encoding fails, hash keeps its initial value and the request is
				// still built and sent with it.
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
					
			// Prepare JSON query
			JSONObject  jobj = new JSONObject();
			jobj.put("DISPLAYID", DISPLAYID);
			jobj.put("HASH", hash);
			// The result is a JSON object with DISPLAYID and HASH. null is returned only when
			// building the JSON fails.
			return jobj.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Handle config available on server for download
	 */
	private void handleServerConfig()
	{
		try
		{
			// Create query
			String queryString = prepareJSONRequestForPlanogram();
			// A null query means no request is sent and no configuration state changes.
			if (queryString == null)
			{
				// Problem
			}
			else
			{
				// Send request, and read info from server
				String resultingJSon = HTTPPostQuery.post(
						"https://config-server.example/api/?_op=position_info", queryString.getBytes());
				
				// Parse JSON and extract data						
				JSONObject  jobjResponse = new JSONObject(resultingJSon);
				
				// Check for positive response
				if (jobjResponse.getBoolean("SUCCESS") == true)
				{
					// Check if device has being removed from SC
					String MAC = Device.MACPlainUpper(this);
					// If the SCID the server returns differs from this device's upper-case MAC,
					// enrollment removal is triggered and no version check is done in this pass.
					String SCID = jobjResponse.getString("SCID");
					if (!MAC.equals(SCID))
					{
						// Remove it from SC
						StateMachine.takeDecisionOnEnrollmentRemove();
					}
					else // Check config update on server
					{
						// Read version of config available on server
						int ver_man = Integer.parseInt(jobjResponse.getString("CONFMANAGERID"));
						// The versions arrive as strings and are parsed. Text that is not numeric
						// throws NumberFormatException, which the outer catch only prints.
						int ver_man_no_man = Integer.parseInt(jobjResponse.getString("CONFNOMANAGERID"));
						
						// Read version of local loaded configuration
						int ver_man_current = SettingsFacade.getIntSetting(_context, "configManager");
						// Only a server version higher than the stored setting is downloaded. The
						// setting is raised only after saveConfig succeeds, so a failed save is
						// retried at the next server check. Setting the received version makes the
						// next apply step pick the file up.
						int ver_man_no_man_current = SettingsFacade.getIntSetting(_context, "configManagerNoman");
								
						// Check if managed configuration available on server is not save locally
						if (ver_man_current < ver_man)
						{
							// Save file
							if (saveConfig(jobjResponse.getString("CONFMANAGERDATA").getBytes(), 
									ConfigConstants.MAN))
							{
								// Store version of downloaded config
								verManReceivedInfo = ver_man;

								// Update settings with new version
								SettingsFacade.updateIntSetting(_context, "configManager", ver_man);
							}
						}
						
						// Check if managed no man configuration available on server is not save locally
						if (ver_man_no_man_current < ver_man_no_man)
						{
							// Save file
							if (saveConfig(jobjResponse.getString("CONFNOMANAGERDATA").getBytes(), 
									ConfigConstants.NO_MAN))
							{
								// Store version of downloaded config
								verManNoManReceivedInfo = ver_man_no_man;

								// Update settings with new version
								SettingsFacade.updateIntSetting(_context, "configManagerNoman", ver_man_no_man);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Network, JSON and parse failures all end here silently, leaving every version field
			// and setting unchanged.
			ex.printStackTrace();
		}
	}
	
	
	
	/**
	 * Handle downloading configuration from SC Device
	 * @param byteOfConf type of config
	 */
	private void handleDownloadConfig(byte byteOfConf)
	{
		RuntimeLog.append("ConfigService: handleDownloadConfig started for conf byte: " + byteOfConf + ".", this);
		// Other variables
		boolean isManagedMode = SettingsFacade.getBooleanSetting(this, "smartCircleMode");
		// Nothing is requested unless smartCircleMode is on and at least one manager is known.
		int deviceManagerCount = DeviceList.getInstance().getDevicesManagerCount();
		
		if (!isManagedMode || deviceManagerCount < 1)
		{
			// Do nothing, no request is possible, there is no manger device in the managed mode
		}
		else
		{
			RuntimeLog.append("ConfigService: Managed Mode = YES, More than one manager = YES, Idle mode = YES.", this);
			
			// Get all available manager IP addresses
			ArrayList<InetAddress> addresses_raw = DeviceList.getInstance().getListManagersIPAddress();
			// The address list is walked twice: once to log it and once to query each manager.
			// Null entries are skipped both times.
			RuntimeLog.append("ConfigService: Available menagers:" + addresses_raw.size() + ".", this);
			
			// Log all manager addresses
			for (InetAddress address : addresses_raw)
			{
				if (address != null)
				{
					RuntimeLog.append("ConfigService: IP - " + address + ".", this);
				}
			}
			
			
			// Loop if config available on all managers available
			for (InetAddress address : addresses_raw)
			{
				if (address != null)
				{
					RuntimeLog.append("ConfigService: IP address of menager is:" + address, this);
					
					// Request version and config packet
					byte[] request_version = new byte[19];
					// Both 19-byte requests share a layout: bytes 0 to 2 are a header, 3 to 6 the
					// location ID, 7 to 10 the fixture ID, 11 to 14 the position ID, and 15 to 18
					// the config type. The two requests differ only in header byte 1.
					byte[] request_config = new byte[19];
					
					// the report based on location ID, fixture ID, position ID and config type
					int locationId = SettingsFacade.getIntSetting(this, "locationId");
					// ByteBuffer writes big-endian by default, so location ID 258 becomes 00 00 01
					// 02 at offsets 3 to 6.
					byte[] bytesLocationId = ByteBuffer.allocate(4).putInt(locationId).array();
					int fixtureId = SettingsFacade.getIntSetting(this, "fixtureId");
					byte[] bytesFixtureId = ByteBuffer.allocate(4).putInt(fixtureId).array();
					int positionId = SettingsFacade.getIntSetting(this, "positionId");
					byte[] bytesPositionId = ByteBuffer.allocate(4).putInt(positionId).array();
					System.arraycopy(bytesLocationId, 0, request_version, 3, 4);
					System.arraycopy(bytesLocationId, 0, request_config, 3, 4);
					System.arraycopy(bytesFixtureId, 0, request_version, 7, 4);
					System.arraycopy(bytesFixtureId, 0, request_config, 7, 4);
					System.arraycopy(bytesPositionId, 0, request_version, 11, 4);
					System.arraycopy(bytesPositionId, 0, request_config, 11, 4);			
					byte[] bytesTypeOfConfig = new byte[4];
					// The type is written as a four-byte big-endian int, so the type byte ends up
					// in the last byte of the packet.
					bytesTypeOfConfig[3] = byteOfConf;
					System.arraycopy(bytesTypeOfConfig, 0 ,request_version, 15, 4);
					System.arraycopy(bytesTypeOfConfig, 0 ,request_config, 15, 4);
					
					// Version packet
					request_version[0] = (byte)0x20;
					request_version[1] = (byte)0x5D;
					request_version[2] = (byte)0x10;
					
					// Config packet
					request_config[0] = (byte)0x20;
					request_config[1] = (byte)0x5F;
					request_config[2] = (byte)0x10;
					
					// Send GET_VERSION command to device and checks response
					try
					{
						// Sending command, via TCP
						TCPClient tcp = new TCPClient();
						// Each request uses a new TCPClient. The reply is read back through its
						// tag, length and value getters after sendCommand returns.
						tcp.sendCommand(address, request_version);
						RuntimeLog.append("ConfigService: Request version sent.", this);
						
						// Handle response from manager
						if (tcp.getResponseTag() == 0x205E && tcp.getResponseLength() == 4)
						{
							// Version of config response received
							ByteBuffer wrapped = ByteBuffer.wrap(tcp.getResponseValue());
							// Only a reply with the expected tag and exactly four bytes is
							// accepted, and its value is read as one big-endian int.
							int versionResponse = wrapped.getInt();
							RuntimeLog.append("ConfigService: Request version answer (ip:" + address + "): " + versionResponse + ".", this);
							
							// Managed configuration
							if (byteOfConf == ConfigConstants.MAN)
							{
								// Last used config version
								int verManagedCurrent = SettingsFacade.getIntSetting(_context, "configManager");
								RuntimeLog.append("ConfigService: Current verion managed configuration: " + verManagedCurrent + ".", this);
								
								// Update configuration
								if (verManagedCurrent < versionResponse)
								{
									// The full config is requested only when the manager's version
									// is higher than the stored setting. The setting is raised
									// after a successful save, so a later manager offering the
									// same version is skipped in the same loop.
									verManReceivedInfo = versionResponse;
									RuntimeLog.append("ConfigService: Managed configuration will be requested (remote): " + verManReceivedInfo + 
										" (local): " + verManagedCurrent + ".", this);
									// Request config
									tcp = new TCPClient();
									// The config request reuses the same identity fields. A reply
									// with any other tag is ignored, and nothing is saved.
									tcp.sendCommand(address, request_config);
									
									// Handle response from manager
									if (tcp.getResponseTag() == 0x2060)
									{
										// The saved payload is the raw reply value, written to the
										// file unchanged. The setting moves only if the write
										// succeeded.
										if (saveConfig(tcp.getResponseValue(), byteOfConf))
                						{
                							// 	Log
                							RuntimeLog.append("ConfigService: Managed configuration saved successfully.", this);
                							
                							// Update settings with new version
    										SettingsFacade.updateIntSetting(_context, "configManager", verManReceivedInfo);
                						}
									}
								}
								else
								{
									// Log
									RuntimeLog.append("ConfigService: Managed configuration no needed to request (remote): " + verManReceivedInfo + 
										" (local): " + verManagedCurrent + ".", this);
								}
							}
							else if (byteOfConf == ConfigConstants.NO_MAN)
							{
								// Last used config version
								int verManagedNoManCurrent = SettingsFacade.getIntSetting(_context, "configManagerNoman");
								RuntimeLog.append("ConfigService: Current verion no manager configuration: " + verManagedNoManCurrent + ".", this);
								
								// Update configuration
								if (verManagedNoManCurrent < versionResponse)
								{
									// Mirrors the MAN branch but compares against and updates
									// "configManagerNoman". A type byte that is neither MAN nor
									// NO_MAN leads to no action after the version reply.
									verManNoManReceivedInfo = versionResponse;
									RuntimeLog.append("ConfigService: Managed no manager configuration will be requested (remote): " + verManNoManReceivedInfo +
										" (local): " + verManagedNoManCurrent + ".", this);
									
									// Request config
									tcp = new TCPClient();
									tcp.sendCommand(address, request_config);
									
									// Handle response from manager
									if (tcp.getResponseTag() == 0x2060)
									{
										if (saveConfig(tcp.getResponseValue(), byteOfConf))
                						{
                							// 	Log
                							RuntimeLog.append("ConfigService: Managed no manger configuration saved successfully.", this);
                							
                							// Update settings with new version
    										SettingsFacade.updateIntSetting(_context, "configManagerNoman", verManNoManReceivedInfo);
                						}
									}
								}
								else
								{
									// Log
									RuntimeLog.append("ConfigService: Managed no manager configuration no needed to request (remote): " + verManNoManReceivedInfo +
										" (local): " + verManagedNoManCurrent + ".", this);
								}
							}
						}
						else
						{
							// An unexpected reply is only logged. The same manager is asked again
							// at the next polling pass.
							RuntimeLog.append("ConfigService: Actual response is: " + tcp.getResponseTag() + ".", this);
							RuntimeLog.append("ConfigService: Actual response length is: " + tcp.getResponseLength() + ".", this);
						}
					}
					catch (Exception ex)
					{
						// A failure with one manager is logged and the loop moves on to the next
						// address.
						RuntimeLog.append(ex, this);
					}
				}
			}
		}
	}
	
	
	/**
	 * Save config to file system
	 * @return true if all ok, otherwise false
	 */
	private boolean saveConfig(byte[] dataToSave, byte confByte)
	{
		// The result becomes true only once the file has been written and closed. Every failure
		// path returns false and only logs.
		boolean result = false;
		
		// Log
		RuntimeLog.append("ConfigService: Save file for byte " + confByte + " started.", this);
		
		// Get directory where config is stored, and save it
		File directoryConfig = ConfigConstants.CONFIG_DIR_INTERNAL_STORAGE(ConfigService._context);
		
		try
		{
			// Save to file...
			if (directoryConfig != null)
			{
				RuntimeLog.append("ConfigService" + "Directory is: " + directoryConfig.getPath() + " and name is: " +
						(directoryConfig.getName()) + ".", this);
				
				// Save log
				RuntimeLog.append("ConfigServiceSave configuration dir found.", this);
				
				// Save config to proper file name
				String fileName = "NA";
				// The file name follows the type byte. An unknown byte writes to a file named
				// "NA", which loadConfig never reads.
				if (confByte == ConfigConstants.MAN)
				{
					fileName = "configManager";
				}
				else if (confByte == ConfigConstants.NO_MAN)
				{
					fileName = "configManagerNoman";
				}
				String filename = directoryConfig.getPath() + File.separator + fileName;
				RuntimeLog.append("ConfigService: File name is: " + filename + ".", this);
				File fileObject = new File(filename);
								
				// Save file
				try
				{
					// Try to save file
					FileOutputStream fos = new FileOutputStream(fileObject);
					try
					{
						// FileOutputStream without append replaces any earlier file of the same
						// type completely.
						fos.write(dataToSave);
					}
					finally
					{
						// The stream is closed in finally even if write throws. result is set only
						// after close returns normally.
						fos.close();
					}
					result = true;
					RuntimeLog.append("ConfigService: Configuration file saved.", this);
					RuntimeLog.append("ConfigService: Config saved!", this);
				}
				catch (Exception ex)
				{
					RuntimeLog.append(ex, this);
					RuntimeLog.append("ConfigService: File " + filename + " not saved: " + ex.getMessage() + ".", ConfigService._context);
				}
			}
			else
			{
				RuntimeLog.append("ConfigService: Directory is null.", this);
			}
		}
		catch (Exception ex)
		{
			RuntimeLog.append(ex, this);
		}
		return result;
	}
	
	/**
	 * Delete config from file system
	 * @return true if all ok, otherwise false
	 */
	synchronized public static boolean deleteConfig(byte confByte)
	{
		// static synchronized locks the ConfigService class object. That is a different monitor
		// from the instance the worker holds during its cycle.
		boolean result = false;
		
		// Log
		RuntimeLog.append("ConfigService: Delete file for byte " + confByte + " started.", _context);
		
		// Get directory where config is stored
		File directoryConfig = ConfigConstants.CONFIG_DIR_INTERNAL_STORAGE(ConfigService._context);
		
		try
		{
			// Delete file...
			if (directoryConfig == null)
			{
				RuntimeLog.append("ConfigService: Directory is null.", _context);
				// A null directory returns false before any file is touched.
				return result;
			}
			else
			{
				RuntimeLog.append("ConfigService: Directory is: " + directoryConfig.getPath() + 
						" and name is: " + (directoryConfig.getName()) + ".", _context);
				
				// Save log
				RuntimeLog.append("ConfigService: Save configuration dir found.", _context);
				
				// Config file name
				String fileName = "NA";
				if (confByte == ConfigConstants.MAN)
				{
					fileName = "configManager";
				}
				else if (confByte == ConfigConstants.NO_MAN)
				{
					fileName = "configManagerNoman";
				}
				String filename = directoryConfig.getPath() + File.separator + fileName;
				RuntimeLog.append("ConfigService: File name is: " + filename + ".", _context);
				File fileObject = new File(filename);
								
				// Delete file
				try
				{
					// Try to delete file; a file that is already gone counts as deleted
					result = fileObject.delete() || !fileObject.exists();
					
					// Log
					RuntimeLog.append("ConfigService: Configuration file " + (result ? "deleted." : "not deleted."), _context);
				}
				catch (Exception ex)
				{
					// Exceptions from delete or exists leave result false and are only logged.
					RuntimeLog.append(ex, _context);
					RuntimeLog.append("ConfigService: File " + filename + " not deleted: " + ex.getMessage() + ".", _context);
				}
			}
		}
		catch (Exception ex)
		{
			RuntimeLog.append(ex, _context);
		}
		return result;
	}
	
	/**
	 * Load config file and apply it into current device settings
	 * (if requirements met)
	 */
	private void handleDownloadedConfig()
	{
		RuntimeLog.append("ConfigService: Handle downloaded config begin.", this);
		
		// Other variables
		boolean isManagedMode = SettingsFacade.getBooleanSetting(this, "smartCircleMode");
		// alarmMode blocks applying in both branches, even though the caller already checks it.
		boolean alarmModeOn = SettingsFacade.getBooleanSetting(this, "alarmMode");
		int deviceManagerCount = DeviceList.getInstance().getDevicesManagerCount();
		
		// Log
		RuntimeLog.append("ConfigService: Last type of config applied: " + lastTypeOfConfigApplied + ", " +
				"version (MAN):" + verManLastApplied + ", " + "version (NOMAN):" + verManNoManLastApplied + ".", this);
		
		// Check for tasks
		if (isManagedMode && deviceManagerCount > 0 && !alarmModeOn)
		{
			// The MAN file is applied when more than one-zero managers exist and either a newer
			// version was received than last applied, or the last applied config was NO_MAN. So
			// returning to having managers re-applies MAN even with no new download.
			RuntimeLog.append("ConfigService: Managed configuration before load and apply.", this);
			
			// Managed mode with manager configuration, load file content to memory
			JSONObject data = loadConfig(ConfigConstants.MAN);
			
			// Check if new settings there, and then apply
			if (data != null && (verManLastApplied < verManReceivedInfo || 
					lastTypeOfConfigApplied == ConfigConstants.NO_MAN))
			{
				// Handle setting which is active - stop it
				boolean stillArmed = SettingsFacade.getBooleanSetting(this, "armedMode");
				if (stillArmed)
				{
					// updatingMode is raised only if the device was armed, marking that settings
					// are changing under an armed device.
					SettingsFacade.updateBooleanSetting(this, "updatingMode", true);
				}
				
				// Apply all config parameters here from downloaded config
				if (applyConfig(ConfigConstants.MAN, data))
				{
					// Store latest data about which type of config is last applied
					lastTypeOfConfigApplied = ConfigConstants.MAN;
					
					// Store version which is applied (last)
					verManLastApplied = verManReceivedInfo;
					
					// Update version set to default manager config file
					SettingsFacade.updateIntSetting(this, "configCurrentVersion", 
							SettingsFacade.getIntSetting(this, "configManager"));
					// If applyConfig fails, the applied type and version stay unchanged, so the
					// same file is tried again next cycle. configCurrentVersion is copied from the
					// stored "configManager" setting, not from the received version field.
					SettingsFacade.updateIntSetting(this, "configCurrentTypeOfConfig", ConfigConstants.MAN);
					
				}
				
				// Handle setting which is active - start it again (if was armed before)
				if (stillArmed)
				{
					// Do not arm again if invalid parameter are stored, bad parameters means that it will not continue arming process
					if (!SettingsFacade.getStringSetting(this, "fixture").equals("XX") &&
							!SettingsFacade.getStringSetting(this, "position").equals("XX") &&
							!SettingsFacade.getStringSetting(this, "locationKey").equals("XXXXXX-XXXXXX"))
					{
						// The device is re-armed only if it was armed before and none of fixture,
						// position or locationKey equals the literal checked here.
						SettingsFacade.updateBooleanSetting(this, "armedMode", true);
					}
				}
				
				// updatingMode is cleared whether or not the device was armed, and whether or not
				// the apply worked.
				SettingsFacade.updateBooleanSetting(this, "updatingMode", false);		
			}
		}
		else if (isManagedMode && deviceManagerCount == 0 && !alarmModeOn)
		{
			// With zero managers the NO_MAN file is used. It is applied when a newer NO_MAN
			// version was received or when MAN was the last type applied.
			RuntimeLog.append("ConfigService: Managed no man configuration before load and apply.", this);
			
			// Managed mode, but no-manager configuration, load file content to memory
			JSONObject data = loadConfig(ConfigConstants.NO_MAN);
			
			// Check if new settings there, and then apply
			if (data != null && 
					(verManNoManLastApplied < verManNoManReceivedInfo || lastTypeOfConfigApplied == ConfigConstants.MAN))
			{
				// Handle setting which is active - stop it
				boolean stillArmed = SettingsFacade.getBooleanSetting(this, "armedMode");
				if (stillArmed)
				{
					SettingsFacade.updateBooleanSetting(this, "updatingMode", true);	
				}
				
				// Apply all config parameters here from downloaded config
				if (applyConfig(ConfigConstants.NO_MAN, data))
				{
					// Store latest data about which type of config is last applied
					lastTypeOfConfigApplied = ConfigConstants.NO_MAN;
					
					// Store version which is applied (last)
					verManNoManLastApplied = verManNoManReceivedInfo;
					
					// Update version set to default manager no man config file
					SettingsFacade.updateIntSetting(this, "configCurrentVersion", 
							SettingsFacade.getIntSetting(this, "configManagerNoman"));
					SettingsFacade.updateIntSetting(this, "configCurrentTypeOfConfig", ConfigConstants.NO_MAN);
				}
				
				// Handle setting which is active - start it again (if was armed before)
				if (stillArmed)
				{
					// Do not arm again if invalid parameter are stored, bad parameters means that it will not continue arming process
					if (!SettingsFacade.getStringSetting(this, "fixture").equals("XX") &&
							!SettingsFacade.getStringSetting(this, "position").equals("XX") &&
							!SettingsFacade.getStringSetting(this, "locationKey").equals("XXXXXX-XXXXXX"))
					{
						SettingsFacade.updateBooleanSetting(this, "armedMode", true);
					}
				}
				
				SettingsFacade.updateBooleanSetting(this, "updatingMode", false);	
			}
		}
		else
		{
			// Reached when managed mode is off or alarm mode is on, and also when the manager
			// count is negative. No file is loaded and the tracking is unchanged.
			RuntimeLog.append("ConfigServiceNo config was appied.", this);
		}
		
		// Log
		RuntimeLog.append("ConfigService: Last type of config applied: " + lastTypeOfConfigApplied + ", " +
				"version (MAN):" + verManLastApplied + ", " + "version (NOMAN):" + verManNoManLastApplied + ".", this);
	}
	
	/**
	 * Load config settings from downloaded file
	 */
	private JSONObject loadConfig(byte byteOfConf)
	{
		RuntimeLog.append("ConfigService: Load and apply config begin.", this);
		
		// The result is null when the directory is null, when the file is missing, or when reading
		// or parsing fails. Only a parsed JSON object counts as loaded.
		JSONObject jobjSettings = null;
		
		// Read settings file
		File dirSettings = ConfigConstants.CONFIG_DIR_INTERNAL_STORAGE(_context);
		if (dirSettings != null)
		{
			// Reset state
			jobjSettings = null;
			
			// Config file
			String fileName = "NA";
			if (byteOfConf == ConfigConstants.MAN)
			{
				fileName = "configManager";
			}
			else if (byteOfConf == ConfigConstants.NO_MAN)
			{
				fileName = "configManagerNoman";
			}
			String filename = dirSettings.getPath() + File.separator + fileName;
			File fileObject = new File(filename);
			
			// Check if file exist if yes proceed with reading it
			if (!fileObject.exists())
			{
				// File not found
				RuntimeLog.append("ConfigService: File NOT found:" + filename + ".", this);
			}
			else
			{
				// File to read
				RuntimeLog.append("ConfigService: File to load:" + filename + ".", this);
				
				FileInputStream fis = null;
				try
				{
					RuntimeLog.append("ConfigService: Reading saved settings file begin.", this);
					
					// Read bytes
					fis = new FileInputStream(fileObject);
					// The buffer is sized from available() and filled with a single read call.
					byte[] dataFile = new byte[fis.available()];
					fis.read(dataFile);
					
					// Transform array of bytes to string
					String data = new String(dataFile);
					
					// Create json object
					jobjSettings = new JSONObject(data);		
					
					RuntimeLog.append("ConfigService: Saved settings file deserialized.", this);
					
					// Close connection
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException ex)
						{
							RuntimeLog.append(ex, this);
						}
					}
					
					RuntimeLog.append("ConfigService: Settings file handle object closed.", this);
									
				}
				catch (FileNotFoundException ex)
				{
					RuntimeLog.append("ConfigService: Load and apply config FAILE - File not found.", this);
					RuntimeLog.append(ex, this);
					
					// Close connection
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException exIO)
						{
							RuntimeLog.append(exIO, this);
						}
					}
					// Each failure path closes the stream itself before returning null, because
					// there is no shared finally block.
					return null;
				}
				catch (IOException ex)
				{
					RuntimeLog.append("ConfigService: Load and apply config FAILE - IO Exception.", this);
					RuntimeLog.append(ex, this);
					
					// Close connection
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException exIO)
						{
							RuntimeLog.append(exIO, this);
						}
					}
					return null;
				}
				catch (Exception ex)
				{
					RuntimeLog.append(ex, this);
					
					// Close connection
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException exIO)
						{
							RuntimeLog.append(exIO, this);
						}
					}
					return null;
				}
			}
		}
		
		// On success the stream was already closed inside the try, so only the parsed object is
		// returned.
		return jobjSettings;
	}
	
	/**
	 * Apply config which is loaded
	 */
	private boolean applyConfig(byte byteTypeOfConfig, JSONObject jobjSettings)
	{
		try
		{
			// The caller treats a false return as "not applied", and its tracking fields stay as
			// they were.
			RuntimeLog.append("ConfigService: Settings object ready to apply.", this);
			
			// Save settings
			if (byteTypeOfConfig == ConfigConstants.MAN)
			{
				RuntimeLog.append("ConfigService: Local version managed: " + 
						SettingsFacade.getIntSetting(_context, "configManager") + ".", this);
								
				SettingsFacade.applySettingsFromJSONObject(this, jobjSettings, ConfigConstants.MAN);
			}
			else if (byteTypeOfConfig == ConfigConstants.NO_MAN)
			{
				RuntimeLog.append("ConfigService: Local version managed no man: " + 
						SettingsFacade.getIntSetting(_context, "configManagerNoman") + ".", this);
				
				SettingsFacade.applySettingsFromJSONObject(this, jobjSettings, ConfigConstants.NO_MAN);
			}
			
			// A type byte that is neither MAN nor NO_MAN applies nothing but still reaches this
			// point and returns true.
			RuntimeLog.append("ConfigService: Settings object applied successfully.", this);
			
			return true;
		}
		catch (Exception ex)
		{
			RuntimeLog.append("ConfigService: Load and apply config FAILED - Other exception.", this);
			RuntimeLog.append(ex, this);
		}
		return false;
	}
	
	// Public static methods
		
	/**
	 * Start config service
	 * @param Context context
	 */
	public static void start(Context context)
	{
		try
		{
			// startService creates the service on the first call only; later calls reach onStart,
			// which only logs. Any exception here is logged, not thrown.
			context.startService(new Intent(context, ConfigService.class));
		}
		catch (Exception ex)
		{
			RuntimeLog.append(ex, context);
		}
	}
	
	/**
	 * Stop config service
	 * @param Context context
	 */
	public static void stop(Context context)
	{
		try
		{
			// Stopping leads to onDestroy, which clears the static flag and interrupts the worker.
			context.stopService(new Intent(context, ConfigService.class));
		}
		catch (Exception ex)
		{
			RuntimeLog.append(ex, context);
		}
	}
	
	/**
	 * Return true if service is running, false otherwise
	 * @param Context context
	 * @return boolean result of check if services is running
	 */
	public static boolean isRunning(Context context)
	{
		boolean result = false;
		try
		{
			// This asks ActivityManager for all running services and matches the class name. It
			// does not read the static isRunning flag, and any failure yields false.
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo s : manager.getRunningServices(Integer.MAX_VALUE))
		    {
		        if (ConfigService.class.getName().equals(s.service.getClassName()))
		        {
		            result = true;
		            break;
		        }
		    }
		}
		catch (Exception ex)
		{
			RuntimeLog.append(ex, context);
		}
		return result;
	}
}
