/*
 * Android started service whose single worker thread rereads /proc/net/route once a second. It
 * records each default-route gateway address and its interface in two public static maps, stamped
 * with the time last seen. Entries unseen for over ten seconds are pruned, and both maps are
 * emptied when a read finds none. The static mThread keeps one poller per process, and onDestroy
 * stops it.
 */
package com.ralvinia.smartcircle.client.external;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCPAdvertise extends Service implements Runnable {
	public String TAG = "TCPAdvertise";

	/**
	 * Values are the currentTimeMillis of the latest poll that saw the key.
	 */
	public static ConcurrentHashMap<String, Long> mDefaultRouteIface = new ConcurrentHashMap<String, Long>();
	public static ConcurrentHashMap<InetAddress, Long> mDefaultRouteIP = new ConcurrentHashMap<InetAddress, Long>();

	// static
	private static volatile boolean serviceRunning = false;
	private static Thread mThread = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Later start commands find the thread set and start nothing; START_STICKY asks the system
		// to recreate the service if its process is killed.
		if (mThread == null) {
			serviceRunning = true;
			mThread = new Thread(this);
			mThread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		serviceRunning = false;
		if (mThread != null) {
			// The interrupt wakes the one-second sleep, which ends the loop; joining before
			// clearing mThread keeps a later start from overlapping the old poller.
			mThread.interrupt();
			try {
				mThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mThread = null;
		}
		super.onDestroy();
	}


	@Override
	public void run() {

		BufferedReader reader = null;
		// Matches only rows whose destination is all zeros, the default route; group 1 is the
		// interface name, group 2 the gateway in hex. The header row has no zero destination, so
		// it never matches.
		Pattern pat = Pattern.compile("^\\s*([^\\s]+)\\s+0+\\s+([0-9a-fA-F]+)\\s+.+$");
		Matcher mat;

		while (serviceRunning) {
			boolean found = false;
			String line;
			String addrStr;
			int len;
			byte[] addrRaw;
			InetAddress addrIP = null;

			try {
				try {
					reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/route")));
					while ((line = reader.readLine()) != null) {
						mat = pat.matcher(line);
						if (mat.find()) {
							addrStr = mat.group(2);
							len = addrStr.length()/2;
							// Only 8 or 32 hex digits, the sizes of IPv4 and IPv6 addresses, are
							// accepted.
							if (len != 4 && len != 16) {
								continue;
							}
							addrRaw = new byte[len];
							for (int i=0; i<len; i++) {
								// The file stores the address in little-endian order, so bytes are
								// filled from the end: "04030201" becomes bytes 01 02 03 04.
								addrRaw[len-i-1] = (byte)(
										(Character.digit(addrStr.charAt(i*2), 16) << 4) +
										Character.digit(addrStr.charAt(i*2 + 1), 16));
							}

							addrIP = null;
							try {
								addrIP = InetAddress.getByAddress(addrRaw);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (addrIP != null) {
								found = true;
								mDefaultRouteIP.put(addrIP, System.currentTimeMillis());
								mDefaultRouteIface.put(mat.group(1), System.currentTimeMillis());
							}
						}
					}
				} catch (Exception e) {
					// A failed read counts as found so the pruning branch runs, keeping recent
					// entries rather than wiping both maps on one bad read.
					found = true;
					e.printStackTrace();
				}
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {}

					reader = null;
				}
			}

			if (found) {
				for(Iterator<String> itrIface = mDefaultRouteIface.keySet().iterator(); itrIface.hasNext(); ) {
					String key = itrIface.next();
					// With one-second polling, an entry last seen more than 10000 ms ago, about
					// ten missed polls, is dropped.
					if (System.currentTimeMillis() - mDefaultRouteIface.get(key) > 10000) {
						mDefaultRouteIface.remove(key);
					}
				}
				for(Iterator<InetAddress> itrAddr = mDefaultRouteIP.keySet().iterator(); itrAddr.hasNext(); ) {
					InetAddress key = itrAddr.next();
					if (System.currentTimeMillis() - mDefaultRouteIP.get(key) > 10000) {
						mDefaultRouteIP.remove(key);
					}
				}
			} else {
				mDefaultRouteIP.clear();
				mDefaultRouteIface.clear();
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}

	}

	public static void start(Context context) {
		try {
			Intent serviceIntent = new Intent(context.getApplicationContext(), TCPAdvertise.class);
			context.startService(serviceIntent);
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}

	public static void stop(Context context) {
		try {
			context.stopService(new Intent(context.getApplicationContext(),
					TCPAdvertise.class));
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}

	/**
	 * True when the ActivityManager lists a running service with this class name; any error is
	 * logged and reported as false.
	 */
	public static boolean isRunning(Context context) {
		try {
			final ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (TCPAdvertise.class.getName().equals(
						service.service.getClassName())) {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
			return false;
		}
	}
}
