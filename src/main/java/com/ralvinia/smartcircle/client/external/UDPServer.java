/*
 * Android service that receives UDP datagrams from other hosts and passes their payloads to
 * TLVParser, so that tags of type 0x1001 create or update DeviceList entries keyed by the sender
 * address. onStartCommand acquires a partial wake lock, a Wi-Fi lock and a multicast lock, opens a
 * multicast or broadcast socket chosen by the multicastMode setting, and starts two threads: run()
 * receiving packets and the mControl watchdog. All state is static and shared by these threads.
 * The watchdog closes the socket once timestamp is more than 15 seconds old; run() then sees the
 * closed socket, releases and reacquires the locks, and reopens the socket. onDestroy clears
 * serviceRunning, interrupts and joins both threads, then closes the socket and releases the
 * locks.
 */
package com.ralvinia.smartcircle.client.external;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.core.Device;
import com.ralvinia.smartcircle.core.DeviceList;
import com.ralvinia.smartcircle.tlv.TLVParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

// UDP client's server service, that listenes for UDP packets sent to it across network.
public class UDPServer extends Service implements Runnable, TLVParser.TagParser {

	// true while service is active
	private static volatile boolean serviceRunning = false;

	// 1 and 2 listen for multicast packets, any other value listens for broadcast packets
	private static int multicastMode = 0;
	/**
	 * Shared by run(), the watchdog and onDestroy, and replaced whenever run() reopens it. If
	 * opening fails it keeps its previous value, null on a first start, and each receive() then
	 * throws until run() rebuilds it.
	 */
	private static MulticastSocket mServerSocket = null;
	/**
	 * A non-null value is also the "already started" marker checked by onStartCommand; only
	 * onDestroy resets it to null.
	 */
	private static Thread mServerThread = null;
	private static Thread mControlThread = null;
	private static PowerManager.WakeLock wakeLock = null;
	private static WifiManager wifiManager = null;
	private static WifiManager.WifiLock wifiLock = null;
	private static WifiManager.MulticastLock multicastLock = null;
	/**
	 * Milliseconds of the last accepted packet or socket (re)open, written by the listening thread
	 * and onStartCommand and read by the watchdog, hence volatile.
	 */
	private static volatile long timestamp = 0;
	
	// watchdog that closes the socket when nothing was received for 15 seconds, so the listening thread can reopen it
	private static Runnable mControl = new Runnable() {
		
		@Override
		public void run() {
			
			try {
			    
			    // The initial sleep gives a newly opened socket a full 15-second grace period
			    // before the first check; an interrupt from onDestroy cuts it short and the loop
			    // then sees serviceRunning false.
			    Thread.sleep(15000);
			} catch (InterruptedException e) {
			    
			}
			
			while (serviceRunning) {
			    
			    try {
			        if (!mServerSocket.isClosed()) {
			        // Example: with the last packet at t=0 and a check every second, the socket is
			        // closed at the first check after t=15 s, at most about 16 s. A null socket
			        // throws here, and the empty catch swallows it.
			        if (System.currentTimeMillis() - timestamp > 15000) mServerSocket.close();
			        }
			    } catch (Exception ex) { }
			    
				try {
				    
				    Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null makes this a started-only service that clients cannot bind to.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// A repeated start command returns early while the listening thread exists; that thread
		// reopens a socket that failed to open. START_STICKY asks the system to recreate the
		// service if it is killed.
		if (mServerThread != null) return START_STICKY;
		
		// activate service's flag
		serviceRunning = true;
		
		// load multicast mode settings from the shared preferences
		multicastMode = SettingsFacade.getIntSetting(getApplicationContext(), "multicastMode");
		
		// configure Wifi
		try {
		    
		    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The locks are static and created only once, so later starts and reopens reacquire
			// the same objects; the isHeld checks avoid counting an acquire twice.
			if (wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smartcircle_client_wakelock");
			if (!wakeLock.isHeld()) wakeLock.acquire();
			
			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifiLock == null) wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "smartcircle_client_lock");
			if (!wifiLock.isHeld()) wifiLock.acquire();
			
			// Android filters incoming multicast packets unless a multicast lock is held, so mode
			// 1 and 2 depend on this lock.
			if (multicastLock == null) multicastLock = wifiManager.createMulticastLock("smartcircle_client_multicast");
			if (!multicastLock.isHeld()) multicastLock.acquire();
			
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}	
		
		try {
			
		    if (multicastMode == 1 || multicastMode == 2) {
                // listen for multicast packets on port 22403 (mode 1) or port 22333 (mode 2)
                mServerSocket = new MulticastSocket(multicastMode == 1 ? 22403 : 22333);
                // The 1-second timeout makes receive() return regularly, so run() can check
                // serviceRunning and count idle periods.
                mServerSocket.setSoTimeout(1000);
                mServerSocket.joinGroup(InetAddress.getByName("224.0.0.3"));
            } else {
    			// listen for broadcast packets on a port 22333
    			mServerSocket = new MulticastSocket(22333);
    			mServerSocket.setSoTimeout(1000);
    			mServerSocket.setBroadcast(true);
            }
			
		} catch(SocketException ex) {	
			RuntimeLog.append(ex, this);
		} catch (IOException ex) {
			RuntimeLog.append(ex, this);
		}
		
		// Starts the watchdog's 15-second idle window from the moment the socket was opened.
		timestamp = System.currentTimeMillis();
		
		// start listening thread
		try {
		    
		    mServerThread = new Thread(this);
		    mServerThread.start();
		    
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
		
		// start control thread
		try {
			
		    mControlThread = new Thread(mControl);
		    mControlThread.start();

		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
		
		RuntimeLog.append("UdpServer: onCreate called", this);
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		
		// deactivate service's flag
		serviceRunning = false;
	
		// Both threads are stopped before the socket and locks are released, so neither uses them
		// during teardown. Interrupting does not unblock receive(), so joining the listening
		// thread can wait up to about the 1-second receive timeout.
		if (mControlThread != null) {
			
			mControlThread.interrupt();
			try { mControlThread.join(); } catch (InterruptedException ex) { }
			mControlThread = null;
		}
		
		if (mServerThread != null ) {
			
			mServerThread.interrupt();
			try { mServerThread.join(); } catch (InterruptedException ex) { }
			mServerThread = null;
		}
		
		if (mServerSocket != null ) {
			
			try { mServerSocket.close(); } catch (Exception ex) { RuntimeLog.append(ex, this); }
			mServerSocket = null;
		}
		
		// Each release has its own try, so a failure on one lock (for example one that is not
		// held) does not skip the others.
		try { multicastLock.release(); } catch (Exception ex) { RuntimeLog.append(ex, this); }
				
		try { wifiLock.release(); } catch (Exception ex) { RuntimeLog.append(ex, this); }
		
		wifiManager = null;
		
		try { wakeLock.release(); } catch (Exception ex) { RuntimeLog.append(ex, this); }

		super.onDestroy();
		RuntimeLog.append("UdpServer: onDestroy called", this);
	}
	
	@Override
	public void run() {
		
		// Counts consecutive failed receives (timeouts, own packets, errors) since the last
		// accepted packet or reopen.
		int counter = 0;
		// A datagram longer than 1024 bytes is truncated to fit this buffer.
		byte[] buf = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		
		while(serviceRunning) {
			
			boolean closed = false;
			
			try {
				
				// receive() shrinks the packet length to the size of the last datagram, so without
				// this reset every later receive would be capped at that size.
				packet.setLength(buf.length);
				mServerSocket.receive(packet);
				
				// do not process packets from the local machine
                InetAddress addr = packet.getAddress();
                
				// Packets from loopback or from an address in UDPAdvertise.mLocalAddresses are
				// turned into an exception so they count as a failed receive. They do not refresh
				// timestamp, so our own traffic alone does not hold off the watchdog.
				if (addr.isLoopbackAddress() || UDPAdvertise.mLocalAddresses.containsKey(addr)) throw new Exception();
                
			    counter = 0;
			    // Activity is recorded before parsing, so a packet from another host whose payload
			    // fails to parse still keeps the socket open.
			    timestamp = System.currentTimeMillis();
                try {
                    
    		        // The packet is parsed from offset 0 to its received length, with this
    		        // instance as the TagParser. The inner try logs parse errors without counting
    		        // them as receive failures.
    		        TLVParser.parseTLV(addr, packet.getData(), packet.getLength(), 0, this);
                } catch (Exception ex) {
                    RuntimeLog.append(ex, this);
                }
				
			} catch (Exception ex) {
				
				try {
				    
				    // Distinguishes a socket closed by the watchdog or onDestroy from a plain
				    // timeout. A null socket throws, which leaves closed false.
				    closed = mServerSocket.isClosed();
				} catch (Exception exi) { }
				
				if (closed) {
				    
				    timestamp = System.currentTimeMillis();
				}
				
			    counter++;
			    
	            // Example: with a working socket and no traffic, each timeout adds 1, so counter
	            // passes 15 after about 16 s; the watchdog usually closes the socket first. With a
	            // null socket each receive fails at once, and the rebuild comes after 16 quick
	            // failures.
	            if (closed || counter > 15) {
					
					// Closing first frees the port so the new socket below can bind it; the lock
					// and socket rebuild repeats the steps in onStartCommand.
					try { mServerSocket.close(); } catch (Exception exi) { RuntimeLog.append(exi, this); }
					
					try { multicastLock.release(); } catch (Exception exi) { RuntimeLog.append(exi, this); }
					
					try { wifiLock.release(); } catch (Exception exi) {RuntimeLog.append(exi, this); }
					
					wifiManager = null;
					
					try { wakeLock.release(); } catch (Exception exi) { RuntimeLog.append(exi, this); }
					
					// reconfigure Wifi
					try {
					    
					    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						if (wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smartcircle_client_wakelock");
						if (!wakeLock.isHeld()) wakeLock.acquire();
						
						wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						if (wifiLock == null) wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "smartcircle_client_lock");
						if (!wifiLock.isHeld()) wifiLock.acquire();
						
						if (multicastLock == null) multicastLock = wifiManager.createMulticastLock("smartcircle_client_multicast");
						if (!multicastLock.isHeld()) multicastLock.acquire();
						
					} catch (Exception ex1) {
						RuntimeLog.append(ex1, this);
					}
					
					try {
						
					    if (multicastMode == 1 || multicastMode == 2) {
                            // listen for multicast packets on port 22403 (mode 1) or port 22333 (mode 2)
                            mServerSocket = new MulticastSocket(multicastMode == 1 ? 22403 : 22333);
                            mServerSocket.setSoTimeout(1000);
                            mServerSocket.joinGroup(InetAddress.getByName("224.0.0.3"));
                        } else {
                            // listen for broadcast packets on a port 22333
                            mServerSocket = new MulticastSocket(22333);
                            mServerSocket.setSoTimeout(1000);
                            mServerSocket.setBroadcast(true);
                        }
						
					} catch (Exception ex1) {	
						RuntimeLog.append(ex1, this);
					}
					
					timestamp = System.currentTimeMillis();
					
					counter = 0;
					
					// Skips the throttling sleep so listening resumes immediately on the new
					// socket.
					continue;
				}
				
				// Sleeping 100 ms on every third consecutive failure throttles the loop when
				// receive() fails instantly instead of waiting for its timeout.
				if (counter % 3 == 0) {
	                
				    try {
	                    
	                    Thread.sleep(100);
	                } catch (InterruptedException exs) {
	                    
	                }
				}
			}
		}	
	}

	@Override
	public void parseTag(InetAddress sender, int tagtype, int tagsize, byte[] tagdata) {
		
		// Runs on the listening thread, once per parsed tag. Only tag type 0x1001 is handled and
		// all other tags are ignored.
		if (tagtype == 0x1001) {
			
			try {
				
				// A new Device is filled by parseDevice before insertDevice adds it, so the list
				// only gains populated devices; a known device is updated in place.
				Device d = DeviceList.getInstance().queryDevice(sender);
				if (d == null) {
					
					Device dev = new Device(sender);
					DeviceList.getInstance().parseDevice(sender, tagdata, tagsize, dev);
					DeviceList.getInstance().insertDevice(sender, dev);
					
				} else {
					
					DeviceList.getInstance().parseDevice(sender, tagdata, tagsize, d);
				}
			} catch (Exception ex) {
				
				ex.printStackTrace();
			}
		}
	}

	// start the service
	public static void start(Context context) {
		
		try {
			
			// start listening service if not started yet
			Intent serverIntent = new Intent(context.getApplicationContext(), UDPServer.class);
			// If the service is already running, this only triggers onStartCommand again, which
			// returns early because mServerThread is set.
			context.startService(serverIntent);
			
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}

	// stop the service
	public static void stop(Context context) {
		
		try {
			
			Intent stopIntent = new Intent(context.getApplicationContext(), UDPServer.class);
			// Stopping the service leads to onDestroy, which ends both threads and releases the
			// socket and locks.
			context.stopService(stopIntent);
			
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}

	// verify if service is currently running or not
	public static boolean isRunning(Context context) {
		
		boolean reallity = false;
		
		try {
			
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    // Matches running services by class name. On any error it logs and reports false.
		    for (ActivityManager.RunningServiceInfo s : manager.getRunningServices(Integer.MAX_VALUE)) {
		         if (UDPServer.class.getName().equals(s.service.getClassName())) {
		             reallity = true;
		             break;
		         }
		    }
			
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
		
		return reallity;
	}
}
