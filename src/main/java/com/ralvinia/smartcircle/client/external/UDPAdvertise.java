/*
 * Runs an Android background service that, on its own thread, sends a UDP advertisement about
 * every half second from each eligible network interface and to the loopback address.
 * onStartCommand sets up the shared socket, the Wi-Fi signal and battery receivers and the sending
 * thread. run loops calling Advertise, which picks interfaces and a device identifier, and
 * SendBraadcastPacket, which encodes tagged, length-prefixed fields with writeLength. Battery and
 * signal values reach the packets through static fields that the receivers overwrite. onDestroy or
 * stop clears the running flag, and onDestroy waits for the loop to end before closing the socket
 * and unregistering the receivers.
 */
package com.ralvinia.smartcircle.client.external;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.main.VersionAndBuildFacade;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UDPAdvertise  extends Service implements Runnable {

	public String TAG = "UDPAdvertise";

	/**
	 * serviceRunning keeps the run loop going; serviceStopped is set by run only after the loop
	 * exits, and onDestroy polls it. Both are volatile because they are written and read on
	 * different threads.
	 */
	private static volatile boolean serviceRunning = false;
	private static volatile boolean serviceStopped = false;

	/**
	 * Modes 1 and 2 send to the multicast group with socket broadcast turned off. Any other value
	 * sends to each interface's broadcast address. Only mode 1 changes the destination port.
	 */
	private static int multicastMode = 0;

	private static DatagramSocket mSocket = null;
	private static Thread mAdvertiseThread = null;
	
	private static WifiManager wifiManager = null;
	
	/**
	 * Static fields from here on are shared between the static receivers, which write them, and
	 * the advertise thread, which reads them into each packet.
	 */
	private static int mRSSI = 0; 
	
	/**
	 * Identifier bytes sent in every packet; resolved once by Advertise and then reused for the
	 * life of this instance.
	 */
	private byte[] staticMAC = null;
	
	private static int mBatteryExtraLevel = 0;
	private static int mBatteryPlugged = 0;
	private static boolean mBatteryPresent = false;
	private static int mBatteryStatus = 0;
	private static int mBatteryTemperature = 0;
	private static int mBatteryVoltage = 0;
	private static int mBatteryScale = 0;
    private static String mBatteryTechnology = "";
	
	private static int mFullCounter = 0;
	
	/**
	 * Local addresses mapped to the last time Advertise sent from them. run removes entries older
	 * than 10 seconds, so the map holds only recently active addresses.
	 */
	public static ConcurrentHashMap<InetAddress, Long> mLocalAddresses = new ConcurrentHashMap<>();

	private InetAddress loopbackAddr = null;
	private InetAddress multi = null;

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering this receiver delivers the
	 * current battery state at once. Later changes overwrite the fields. A missing extra stores 0
	 * or false, but a missing technology keeps the previous text.
	 */
	private static BroadcastReceiver myBatteryReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	try {
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
				{
					mBatteryExtraLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					mBatteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					mBatteryPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
					mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					mBatteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
					mBatteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
					mBatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
	                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
	                if(technology != null){
	                	mBatteryTechnology = technology;
	                }
				}
			} catch (Exception ex) {
		    	RuntimeLog.append(ex, context);
			}
		}
    };

    /**
     * Reads the signal through the static wifiManager rather than from the intent, so it depends
     * on onStartCommand having set that field. A null field throws, and the exception is logged.
     */
    private static BroadcastReceiver myWifiReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try {
				if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
				{
					mRSSI = wifiManager.getConnectionInfo().getRssi();
				}
			} catch (Exception ex) {
		    	RuntimeLog.append(ex, context);
			}
		}
    };

	
	@Override
	public IBinder onBind(Intent intent) {
		 return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    super.onStartCommand(intent, flags, startId);
	    
	    // Setup runs only when the socket or thread is missing, so repeated startService calls do
	    // not create a second socket, thread or receiver registration.
	    if ((mSocket == null) || (mAdvertiseThread == null))
	    {
	    	serviceRunning = true;
	    	serviceStopped = false;

	    	multicastMode = SettingsFacade.getIntSetting(this.getApplicationContext(), "multicastMode");
	    	
	    	try {
	    		wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
	    		WifiInfo ci = wifiManager.getConnectionInfo();
	    		if(ci!=null){
	    			mRSSI = ci.getRssi();
	    		}
			} catch (Exception ex) {
		    	RuntimeLog.append(ex, this);
			}
	    	  
	    	try {
	        	registerReceiver(myWifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
			} catch (Exception ex) {
		    	RuntimeLog.append(ex, this);
			}
	    	try {
	    	    registerReceiver(myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			} catch (Exception ex) {
		    	RuntimeLog.append(ex, this);
			}

	    	try {
	    		mSocket = new DatagramSocket();
	            // Broadcast is enabled only outside modes 1 and 2. run re-applies this rule when
	            // the setting changes.
	            mSocket.setBroadcast(!((multicastMode == 1)||(multicastMode == 2)));
	            mSocket.setSoTimeout(1000);
			} catch (Exception ex) {
		    	RuntimeLog.append(ex, this);
			}
	    	
	    	// The thread starts only after the socket is created, because run and Advertise send
	    	// on mSocket straight away. If socket creation failed, mSocket stays null and every
	    	// send fails and is logged.
	    	mAdvertiseThread = new Thread(this);
	    	mAdvertiseThread.start();
	    	
	    	RuntimeLog.append("UdpAdvertiseService: onCreate called", this);
	    }
	    
	    // START_STICKY asks the system to recreate the service after it is killed. The recreated
	    // service runs the setup again because onDestroy nulled the socket and thread.
	    return START_STICKY;
	}
	

	@Override
	public void onDestroy() 
	{
		// Clearing the flag first lets the loop finish its current pass. The interrupt only cuts
		// short its 500 ms sleep.
		serviceRunning = false;

		if (mAdvertiseThread != null)
		{
			mAdvertiseThread.interrupt();
			
			// Polls every 100 ms until run sets serviceStopped. If the waiting thread is itself
			// interrupted, the wait ends early and cleanup continues while the loop may still be
			// running.
			while (!serviceStopped) 
			{ 
				try {
					Thread.sleep(100); 
				} catch(InterruptedException ie) {
					break; 
				}
			}
	
			mAdvertiseThread = null;
		}
		
		// The socket is closed only after the wait, so a loop that has finished no longer sends on
		// it.
		if (mSocket != null)
		{
			try {
				mSocket.close();
			} catch (Exception ex) {
		    	RuntimeLog.append(ex, this);
			}
			
			mSocket = null;
		}

    	// Unregistering a receiver that was never registered throws; each call is wrapped
    	// separately so one failure does not skip the other.
    	try {
    		unregisterReceiver(myBatteryReceiver);
		} catch (Exception ex) {
	    	RuntimeLog.append(ex, this);
		}
		try {
			unregisterReceiver(myWifiReceiver);
		} catch (Exception ex) {
	    	RuntimeLog.append(ex, this);
		}
		wifiManager = null;
		super.onDestroy();
		
    	RuntimeLog.append("UdpAdvertiseService: onDestroy called", this);
	}

	@Override
	public void run() 
	{
		// Counts passes down so that the setting is re-read about every 30 passes, roughly every
		// 15 seconds at 500 ms per pass, instead of on every loop.
		int multicastCheckTicks = 30;
		
		while (serviceRunning)
		{
			// A mode change takes effect on the open socket by toggling broadcast. No new socket
			// is needed because only the destination differs.
			if (--multicastCheckTicks <= 0)
			{
				multicastCheckTicks = 30;
				
				int md = SettingsFacade.getIntSetting(this.getApplicationContext(), "multicastMode");
				if (md != multicastMode)
				{
					multicastMode = md;
					try {
						mSocket.setBroadcast(!((multicastMode == 1)||(multicastMode == 2)));
					} catch (Exception ex) {
				    	RuntimeLog.append(ex, this);
					}
				}
			}
			
			// Any failure in one pass is logged and the loop continues, so a temporary network
			// error does not end advertising.
			try {
				Advertise();
			} catch (Exception ex) {
		    	RuntimeLog.append(ex, this);
			}

			// drop local addresses not seen for more than 10 seconds
			long ts = System.currentTimeMillis();
			// ConcurrentHashMap iterators tolerate removal during the walk, so entries can be
			// removed by key while iterating.
			Iterator<Map.Entry<InetAddress, Long>> itr = mLocalAddresses.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry<InetAddress, Long> ent = itr.next();
				long time = ts-ent.getValue();
				if(time > 10000){
					mLocalAddresses.remove(ent.getKey());
				}
			}
			
			// An interrupt from onDestroy ends this sleep early; the loop then checks
			// serviceRunning and exits.
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
		}
		
		serviceStopped = true;
	}

	private static final String base41Chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+*&@#";
	/**
	 * Returns a 12-character identifier or the empty string. Below API 23 the Wi-Fi MAC with
	 * colons removed is used if it has exactly 12 characters. Otherwise the ANDROID_ID is read as
	 * hex and re-encoded in base 41.
	 */
	public static String getWiFiMAC(Context ctx)
	{
		if (android.os.Build.VERSION.SDK_INT < 23) {
			try {
				WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		        String s = wifiMgr.getConnectionInfo().getMacAddress();
		        s = s.replace(":","");
		        s = s.toUpperCase();
		        if(s.length() == 12){
		        	return s;
		        }
			}
			catch (Exception e)
	        {
	            e.printStackTrace();
	        }
		}
		try {
	        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	        int len = androidId.length();
	        if(len  > 0){
	        	// Each pair of hex characters becomes one byte, e.g. "a1" becomes 0xA1. An odd
	        	// length makes charAt(i+1) throw, and the method then returns "".
	        	byte[] raw = new byte[len/2];
	        	for (int i = 0; i < len; i+=2) {
	        	    raw[i/2] = (byte) ((Character.digit(androidId.charAt(i), 16) << 4)
	        	                         + Character.digit(androidId.charAt(i+1), 16));

	        	}
	        	// encode the id as 12 base-41 digits
	        	BigInteger bi = new BigInteger(1, raw);
	        	BigInteger base = new BigInteger("41");
	        	StringBuilder sb = new StringBuilder(12);
	        	// Digits come out least significant first, from the remainders. For example, a
	        	// value of 42 gives remainder 1 with quotient 1, then remainder 1 with quotient 0,
	        	// then ten zeros. Higher digits beyond twelve are dropped.
	        	for(int i = 0; i < 12; i++){
	        		BigInteger[] dr = bi.divideAndRemainder(base);
	        		bi = dr[0];
	        		sb.append(base41Chars.charAt(dr[1].intValue()));
	        	}
	        	// Reversing puts the most significant digit first, so 42 becomes "000000000011".
	        	return sb.reverse().toString();
	        }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
	}

	/**
	 * Sends one advertisement per eligible interface address, then one to loopback. Packets are
	 * sent only once an identifier is known.
	 */
	protected void Advertise() throws SocketException
	{
		if (staticMAC == null)
		{
			try {
				// A saved identifier shorter than 6 bytes, or one that fails to decode, is
				// discarded, and a fresh one is derived below.
				staticMAC = android.util.Base64.decode(SettingsFacade.getStringSetting(this.getApplicationContext(), "savedMAC"), android.util.Base64.NO_WRAP);
				if (staticMAC.length < 6) staticMAC = null;
			} catch (Exception ex) {
		    	staticMAC = null;
			}

			if (staticMAC == null)
			{
				try {

					String strMac = getWiFiMAC(this);
					if(!strMac.isEmpty()){
						// Below API 23 a Wi-Fi MAC (12 hex digits) becomes 6 raw bytes, e.g.
						// "A1B2C3D4E5F6" becomes 0xA1 through 0xF6. The 12-character base-41 text
						// of the ANDROID_ID fallback, the only form from API 23, is sent as UTF-8
						// bytes, which MACPlainUpper reads back as text.
						if (android.os.Build.VERSION.SDK_INT < 23 && strMac.matches("[0-9A-F]{12}")) {
							int len = strMac.length();
							staticMAC = new byte[len / 2];
							for (int i = 0; i < len; i += 2) {
								staticMAC[i / 2] = (byte) ((Character.digit(strMac.charAt(i), 16) << 4)
										+ Character.digit(strMac.charAt(i + 1), 16));
							}
						}else{
							staticMAC  = strMac.getBytes("UTF-8");
						}
					}
				} catch (Exception ex) {
					staticMAC = null;
				}
				// Saving the bytes as Base64 lets later instances reuse the same identifier
				// without deriving it again.
				if (staticMAC != null) {
					SettingsFacade.updateStringSetting(this.getApplicationContext(), "savedMAC", android.util.Base64.encodeToString(staticMAC, android.util.Base64.NO_WRAP));
				}
			}

			// With no identifier, Wi-Fi is switched on and this pass sends nothing. The next pass
			// from run tries again because staticMAC is still null.
			if (staticMAC == null) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}

				return;
			}
		}
		
		// The group address is resolved once and kept. If resolution fails, multi stays null, and
		// modes 1 and 2 send only to loopback.
		if(multi == null)
			try {
				multi = InetAddress.getByName("224.0.0.3");
			} catch (Exception ex) {				
			}
		
		if (!((multicastMode == 1)||(multicastMode == 2)) || (multi != null))
		{
			// When TCPAdvertise has recorded default-route interfaces, only interfaces with those
			// names are used. An empty map allows all interfaces that pass the checks.
			boolean search = (TCPAdvertise.mDefaultRouteIface.size() > 0);
			
			Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
		    if (ifs != null) {
		    	while (ifs.hasMoreElements()) 
		    	{
		    		NetworkInterface iface = ifs.nextElement();
		
		    		if (iface.isLoopback()) continue;
		    		if (!iface.isUp()) continue;
		    		if (iface.isVirtual()) continue;
		    		
		    		String name = iface.getName();
		    		if (name == null) continue;
		    		
		    		if (search) {
		    			if (!TCPAdvertise.mDefaultRouteIface.containsKey(name)) 
		    				continue;
		    		}
		    		
		    		List<InterfaceAddress> iaddrs = iface.getInterfaceAddresses();
		    		for (InterfaceAddress addr:iaddrs)
		    		{
		    			try {
		    				InetAddress addrs = addr.getAddress();
		    				if(!addrs.isLoopbackAddress()){
		    					// Java reports a broadcast address only for IPv4 interface
		    					// addresses. Addresses without one, such as IPv6, are skipped and
		    					// not recorded.
		    					InetAddress bcast = addr.getBroadcast();
			    				if(bcast != null)
			    				{
			    					mLocalAddresses.put(addrs,System.currentTimeMillis());
			    					if (((multicastMode == 1)||(multicastMode == 2))) 
			    					{
			    						SendBraadcastPacket(multi, addrs, staticMAC, false);
			    					}
			    					else
			    					{
			    						SendBraadcastPacket(bcast, addrs, staticMAC, false);
			    					}
			    				}
		    				}
		    			} catch (Exception ex) {
		    				ex.printStackTrace();
		    			}
		    		}
				}
		    }
		}
	    
	    try {
	    	if(loopbackAddr == null){
		    	loopbackAddr = InetAddress.getByName("127.0.0.1");
	    	}
	    	// The loopback packet is sent even when no interface qualified. It goes to a port of
	    	// its own through the toLoopback branch.
	    	SendBraadcastPacket(loopbackAddr, loopbackAddr, staticMAC, true);
	    } catch (Exception ex) {				
			ex.printStackTrace();
		}
	}


	/**
	 * The packet body is a sequence of records, each a 2-byte tag, a length from writeLength and
	 * the value. The body is then wrapped in one outer record. Integers are big-endian, as
	 * DataOutputStream writes them.
	 */
	protected void SendBraadcastPacket(InetAddress bcast, InetAddress addr, byte[] mac, boolean toLoopback) throws IOException
	{
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
            DataOutputStream dos = new DataOutputStream(baos);
            // These leading fields are written on every call in a fixed order. A missing
            // identifier is sent as a zero-length record.
            dos.writeShort(0x2001);
            writeLength(dos,1);
            dos.writeByte(1);
            dos.writeShort(0x2002);
            writeLength(dos,1);
            dos.writeByte(1);
            dos.writeShort(0x200D);
            if(mac == null)
            {
                writeLength(dos,0);
            }
            else
            {
                writeLength(dos,mac.length);
                dos.write(mac);
            }
            dos.writeShort(0x2010);
            writeLength(dos,8);
            dos.writeLong(SystemClock.uptimeMillis());
            dos.writeShort(0x201F);
            writeLength(dos,1);
            dos.writeByte(StateMachine.getState());
            dos.writeShort(0x2058);
            writeLength(dos,4);
            dos.writeInt(StateMachine.getClientAlarmRreason());
            dos.writeShort(0x2008);
            writeLength(dos,4);
            dos.writeInt(mBatteryPlugged);
            
            String lk = SettingsFacade.getStringSetting(this, "locationKey");
            // The location key is sent only when it is non-empty and differs from the placeholder
            // pattern. The numeric ids below are sent only when positive.
            if((lk.length() > 0) && (lk.compareTo("XXXXXX-XXXXXX") != 0))
            {
            	byte[] byteLocationKey = lk.getBytes("UTF-8");
            	dos.writeShort(0x2049);
            	writeLength(dos, byteLocationKey.length);
            	dos.write(byteLocationKey);
            }
            
            int lid = SettingsFacade.getIntSetting(this, "locationId");
            if(lid > 0)
            {
            	dos.writeShort(0x20B5);
            	writeLength(dos, 4);
            	dos.writeInt(lid);
            }
            
            int fid = SettingsFacade.getIntSetting(this, "fixtureId");
            if(fid > 0)
            {
            	dos.writeShort(0x20B1);
            	writeLength(dos, 4);
            	dos.writeInt(fid);
            }
            
            int pid = SettingsFacade.getIntSetting(this, "positionId");
            if(pid > 0)
            {
            	dos.writeShort(0x20B2);
            	writeLength(dos, 4);
            	dos.writeInt(pid);
            }
            
            // The extended block of address, time, battery, device, signal and version fields is
            // added only while mFullCounter is 0.
            if(mFullCounter == 0)
            {
                byte[] byteAddr = addr.getAddress();
	            dos.writeShort(0x2003);
	            writeLength(dos,byteAddr.length);
	            dos.write(byteAddr);
	            dos.writeShort(0x200C);
	            writeLength(dos,8);
	            dos.writeLong(System.currentTimeMillis());
	            dos.writeShort(0x2004);
	            writeLength(dos,4);
	            dos.writeInt(mBatteryExtraLevel);
	            dos.writeShort(0x2005);
	            writeLength(dos,4);
	            dos.writeInt(mBatteryScale);
	            dos.writeShort(0x2006);
	            writeLength(dos,1);
	            dos.writeBoolean(mBatteryPresent);
	            dos.writeShort(0x2007);
	            writeLength(dos,4);
	            dos.writeInt(mBatteryStatus);
	            dos.writeShort(0x2009);
	            writeLength(dos,4);
	            dos.writeInt(mBatteryTemperature);
	            dos.writeShort(0x200A);
	            writeLength(dos,4);
	            dos.writeInt(mBatteryVoltage);
	            byte[] byteTechnology = mBatteryTechnology.getBytes("UTF-8");
	            dos.writeShort(0x200B);
	            writeLength(dos, byteTechnology.length);
	            dos.write(byteTechnology);
	            byte[] byteModel = android.os.Build.MODEL.getBytes("UTF-8");
	            dos.writeShort(0x200E);
	            writeLength(dos, byteModel.length);
	            dos.write(byteModel);
	            byte[] byteRelease = android.os.Build.VERSION.RELEASE.getBytes("UTF-8");
	            dos.writeShort(0x200F);
	            writeLength(dos, byteRelease.length);
	            dos.write(byteRelease);
	            byte[] byteManufacturerl = android.os.Build.MANUFACTURER.getBytes("UTF-8");
	            dos.writeShort(0x2011);
	            writeLength(dos, byteManufacturerl.length);
	            dos.write(byteManufacturerl);
                byte[] cpu1 = android.os.Build.CPU_ABI.getBytes("UTF-8");
                byte[] cpu2 = android.os.Build.CPU_ABI2.getBytes("UTF-8");
                dos.writeShort(0x2012);
                writeLength(dos, cpu1.length);
                dos.write(cpu1);
                dos.writeShort(0x2013);
                writeLength(dos, cpu2.length);
                dos.write(cpu2);
                byte[] byteProduct = android.os.Build.PRODUCT.getBytes("UTF-8");
                dos.writeShort(0x2014);
                writeLength(dos, byteProduct.length);
                dos.write(byteProduct);
                // System.getProperty returns null for an unset property, and getBytes would then
                // throw. The exception propagates to Advertise, which skips this address.
                byte[] osName = System.getProperty("os.name").getBytes("UTF-8");
                byte[] osVersion = System.getProperty("os.version").getBytes("UTF-8");
                dos.writeShort(0x2015);
                writeLength(dos, osName.length);
                dos.write(osName);
                dos.writeShort(0x2016);
                writeLength(dos, osVersion.length);
                dos.write(osVersion);

                dos.writeShort(0x204C);
                writeLength(dos, 4);
                dos.writeInt(mRSSI);
                dos.writeShort(0x2056);
                byte[] byteVersion = VersionAndBuildFacade.getVersion(this).getBytes("UTF-8");
                writeLength(dos, byteVersion.length);
                dos.write(byteVersion);
                dos.writeShort(0x2057);
                byte[] byteBuild = VersionAndBuildFacade.getBuild(this).getBytes("UTF-8");
                writeLength(dos, byteBuild.length);
                dos.write(byteBuild);
            }
            // The body is captured before wrapping, because the outer record's length must equal
            // its exact byte count.
            byte[] data = baos.toByteArray();

            dos.close();
            baos.close();

            // Wraps the body in a single outer record. For example, a 150-byte body becomes tag
            // bytes 0x10 0x01, then 0x81 0x96 for the length, then the 150 bytes.
            baos = new ByteArrayOutputStream(1000);
            dos = new DataOutputStream(baos);
            dos.writeShort(0x1001);
            writeLength(dos,data.length);
            dos.write(data);
            data = baos.toByteArray();

            dos.close();
            baos.close();

            // Send errors are logged here and not thrown, so one failing destination does not stop
            // the others in Advertise.
            try{
            	if(toLoopback)
            	{
            		DatagramPacket pack = new DatagramPacket(data, data.length, bcast, 33322);
            		mSocket.send(pack);
            	}
            	else
            	{
            		DatagramPacket pack = new DatagramPacket(data, data.length, bcast, multicastMode == 1 ? 22403 : 22333);
            		mSocket.send(pack);
            	}
            } catch (Exception ex) {
		    	RuntimeLog.append(ex, this);
			}
	}
	
	/**
	 * Encodes a length the way ASN.1 BER does. Values up to 0x80 take one byte, e.g. 5 becomes
	 * 0x05. Larger values take a prefix 0x80 plus the byte count, then big-endian bytes: 200
	 * becomes 0x81 0xC8, and 300 becomes 0x82 0x01 0x2C.
	 */
	public static void  writeLength(DataOutputStream dos, int length) throws IOException
	{
		if(length <= 0x80)
		{
			dos.writeByte(length);
		}
		else if(length <= 0xFF)
		{
			dos.writeByte(0x81);
			dos.writeByte(length);
		}
		else if(length <= 0xFFFF)
		{
			dos.writeByte(0x82);
			dos.writeByte(length>>8);
			dos.writeByte(length);
		}
		else if(length <= 0xFFFFFF)
		{
			dos.writeByte(0x83);
			dos.writeByte(length>>16);
			dos.writeByte(length>>8);
			dos.writeByte(length);
		}
		else if(length <= 0xFFFFFFFF)
		{
			dos.writeByte(0x84);
			dos.writeByte(length>>24);
			dos.writeByte(length>>16);
			dos.writeByte(length>>8);
			dos.writeByte(length);
		}
		else
		{
			dos.writeByte(0xFF);
		}
	}
	
	/**
	 * Uses the application context for the intent, so the caller's context is not kept by the
	 * service component.
	 */
	public static void start(Context context)
	{
		try {
			Intent serviceIntent = new Intent(context.getApplicationContext(), com.ralvinia.smartcircle.client.external.UDPAdvertise.class);
			context.startService(serviceIntent);
		} catch (Exception ex) {
	    	RuntimeLog.append(ex, context);
		}
	}

	/**
	 * Clearing serviceRunning before stopService lets the loop start winding down even before
	 * onDestroy runs.
	 */
	public static void stop(Context context)
	{
		try {
    		serviceRunning = false;
    		
    		Intent serviceIntent = new Intent(context.getApplicationContext(), com.ralvinia.smartcircle.client.external.UDPAdvertise.class);
    		context.stopService(serviceIntent);
		} catch (Exception ex) {
	    	RuntimeLog.append(ex, context);
		}
	}

	/**
	 * Reports the service as running if the system's running-service list contains this class
	 * name. Any error is logged and reported as not running.
	 */
	public static boolean isRunning(Context context)
	{
		try {
			boolean reallity = false;
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo s : manager.getRunningServices(Integer.MAX_VALUE))
			{
				if (UDPAdvertise.class.getName().equals(s.service.getClassName()))
				{
					reallity = true;
					break;
				}
			}
			
			return reallity;
		} catch (Exception ex) {
	    	RuntimeLog.append(ex, context);
	    	return false;
		}
	}
}
