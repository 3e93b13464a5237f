/*
 * Holds the last known state of one remote device and tracks whether it still answers over three
 * channels. parseTag fills fields from incoming TLV tags and refreshes the UDP timestamp. ping()
 * starts two background threads: one runs a TCP exchange and calls setRespondingTCP, the other
 * probes with InetAddress.isReachable and calls setRespondingICMP. copy merges a freshly parsed
 * instance into a tracked one. The timeout getters compare elapsed milliseconds against the limits
 * and latch flags that only a new response clears.
 */
package com.ralvinia.smartcircle.core;

import com.ralvinia.smartcircle.client.external.TCPClient;
import com.ralvinia.smartcircle.tlv.TLVParser;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class Device implements TLVParser.TagParser {

	/**
	 * All durations are milliseconds: DEVICE_TIMEOUT or DEVICE_TIMEOUT_IDLE is the silence limit,
	 * picked by mFlagIdle, the TCP and ICMP values gate the fallback pings, and
	 * DEVICE_REMOVE_TIMEOUT is the silence every channel needs before removal.
	 */
	protected final long DEVICE_TIMEOUT = 4 * 1000;
	protected final long DEVICE_TIMEOUT_TCP = 1200;
	protected final long DEVICE_TIMEOUT_ICMP = 1400;
	protected final long DEVICE_TIMEOUT_IDLE = 10 * 1000;
	protected final long DEVICE_REMOVE_TIMEOUT = 30 * 1000;
	/**
	 * Timestamps start at 0, so before any response the elapsed time equals the current epoch
	 * milliseconds and every not-responding check trips on its first call.
	 */
	protected volatile long mTimestamp = 0;
	protected volatile long mTimestampTCP = 0;
	protected volatile long mTimestampICMP = 0;
	protected volatile boolean mNotResponding = false;
	protected volatile boolean mNotRespondingTCP = false;
	protected volatile boolean mNotRespondingICMP = false;
	protected volatile InetAddress mIPAddress = null;
	protected volatile byte mProtocolVersion = 0;
	protected volatile byte mDeviceType = 0;
	protected volatile byte[] mMACAddress = null;
	/**
	 * Starts true so the longer 10 s limit applies until a flags tag says otherwise.
	 */
	protected volatile boolean mFlagIdle = true;
	protected volatile boolean mFlagLifted = false;
	protected volatile boolean mFlagInteracted = false;
	protected volatile boolean mFlagAlarmed = false;
	protected volatile boolean mFlagArmed = true;
	protected volatile boolean mFlagSound = false;
	/**
	 * The run flags are cleared only by terminate(); mPingRefresh is set by copy and consumed once
	 * by the TCP thread.
	 */
	protected volatile boolean mPingRun = true;
	protected volatile boolean mPingRefresh = false;
	protected volatile boolean mPingICMPRun = true;
	protected DeviceIOS mIOS = new DeviceIOS();
	protected DeviceAndroid mAndroid = new DeviceAndroid();
	protected Thread thDeviceUpdate = null;
	protected Thread thDeviceUpdateICMP = null;

	public Device(InetAddress addr) {
		mIPAddress = addr;
	}
	
	/**
	 * A tag is handled only when its value also has the expected length, so a known tag with a
	 * wrong length falls through to the final else like an unknown one; any handled tag counts as
	 * a UDP response.
	 */
	@Override
	public void parseTag(InetAddress addr, int tag, int length, byte[] value) {
		if (tag == 0x2001 && length == 1) {
			mProtocolVersion = value[0];
		} else
		if (tag == 0x2002 && length == 1) {
			mDeviceType = value[0];
		} else
		if (tag == 0x2003 && length > 0) {
			// An address from a tag is taken only while none is known, so one from the constructor
			// or copy is kept; getByAddress accepts 4 or 16 bytes and otherwise throws, which
			// leaves the address null.
			if (mIPAddress == null) {
				try {
					mIPAddress = InetAddress.getByAddress(value);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else
		if (tag == 0x200C && length == 8) {
			// ByteBuffer reads big-endian by default; only tags 0x2203 and 0x220A switch to
			// little-endian.
			ByteBuffer bb = ByteBuffer.wrap(value);
			mAndroid.mMillisecondTime = bb.getLong();
		} else
		if (tag == 0x200D && length > 0) {
			mMACAddress = value;
		} else
		if (tag == 0x2004 && length == 4) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mAndroid.mBatteryExtraLevel = bb.getInt();
		} else
		if (tag == 0x2005 && length == 4) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mAndroid.mBatteryScale = bb.getInt();
		} else
		if (tag == 0x2006 && length == 1) {
			mAndroid.mBatteryPresent = value[0] == 0 ? false : true;
		} else
		if (tag == 0x2007 && length == 4) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mAndroid.mBatteryStatus = bb.getInt();
		} else
		if (tag == 0x2008 && length == 4) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mAndroid.mBatteryPlugged = bb.getInt();
		} else
		if (tag == 0x2009 && length == 4) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mAndroid.mBatteryTemperature = bb.getInt();
		} else
		if (tag == 0x200A && length == 4) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mAndroid.mBatteryVoltage = bb.getInt();
		} else
		if (tag == 0x200B && length > 0) {
			mAndroid.mBatteryTechnology = new String(value);
		} else
		if (tag == 0x200E && length > 0) {
			mAndroid.mModel = new String(value);
		} else
		if (tag == 0x200F && length > 0) {
			mAndroid.mVersionRelease = new String(value);
		} else
		if (tag == 0x2010 && length == 8) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mAndroid.mMillisecondUptime = bb.getLong();
		} else
		if (tag == 0x2011 && length > 0) {
			mAndroid.mManufacturer = new String(value);
		} else
		if (tag == 0x2012 && length > 0) {
			mAndroid.mCPU1 = new String(value);
		} else
		if (tag == 0x2013 && length > 0) {
			mAndroid.mCPU2 = new String(value);
		} else
		if (tag == 0x2014 && length > 0) {
			mAndroid.mProduct = new String(value);
		} else
		if (tag == 0x2015 && length > 0) {
			mAndroid.mOSName = new String(value);
		} else
		if (tag == 0x2016 && length > 0) {
			mAndroid.mOSVersion = new String(value);
		} else
		if (tag == 0x201F && length == 1) {
			// Each bit sets one flag and all six are overwritten together; for example 0x11 sets
			// idle and armed and clears lifted, interacted, alarmed and sound.
			mFlagIdle = ((value[0] & 1) == 1);
			mFlagLifted = ((value[0] & 2) == 2);
			mFlagInteracted = ((value[0] & 4) == 4);
			mFlagAlarmed = ((value[0] & 8) == 8);
			mFlagArmed = ((value[0] & 16) == 16);
			mFlagSound = ((value[0] & 32) == 32);
		} else
		if (tag == 0x2200 && length > 0) {
			mIOS.mDeviceModel = new String(value);
		} else
		if (tag == 0x2201 && length == 3) {
			// Each byte prints as a signed decimal, so {14, 2, 1} becomes "14.2.1".
			mIOS.mIOSVersion = value[0] + "." + value[1] + "." + value[2];
		} else
		if (tag == 0x2202 && length > 0) {
			mIOS.mUDID = new String(value);
		} else
		if (tag == 0x2203 && length == 8) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mUpTime = bb.order(ByteOrder.LITTLE_ENDIAN).getDouble();
		} else
		if (tag == 0x2204 && length > 0) {
			mIOS.mCarrierName = new String(value);
		} else
		if (tag == 0x2205 && length > 0) {
			mIOS.mCarrierCountry = new String(value);
		} else
		if (tag == 0x2206 && length > 0) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mHasVoIP = bb.get();
		} else
		if (tag == 0x2207 && length > 0) {
			if (mIPAddress == null) {
				try {
					mIPAddress = InetAddress.getByAddress(value);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else
		if (tag == 0x2208 && length > 0) {
			mMACAddress = value;
		} else
		if (tag == 0x2209 && length > 0) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mChargeStatus = bb.get();
		} else
		if (tag == 0x220A && length == 4) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mPowerRemaining = bb.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		} else
		if (tag == 0x220B && length > 0) {
			// getDouble needs 8 bytes; with 1 to 7 it throws BufferUnderflowException, which
			// leaves parseTag before the timestamp update.
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mAltitude = bb.getDouble();
		} else
		if (tag == 0x220C && length > 0) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mHorizontalAccuracy = bb.getDouble();
		} else
		if (tag == 0x220D && length > 0) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mVerticalAccuracy = bb.getDouble();
		} else
		if (tag == 0x220E && length > 0) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mCourse = bb.getDouble();
		} else
		if (tag == 0x220F && length > 0) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mSpeed = bb.getDouble();
		} else
		if (tag == 0x2210 && length > 0) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mLatitude = bb.getDouble();
		} else
		if (tag == 0x2211 && length > 0) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mIOS.mLongitude = bb.getDouble();
		} else
		if (tag == 0x2212 && length > 0) {
			mIOS.mHasHeadphones = new String(value);
		} else
		if (tag == 0x2213 && length == 1) {
			mFlagIdle = ((value[0] & 1) == 1);
			mFlagLifted = ((value[0] & 2) == 2);
			mFlagInteracted = ((value[0] & 4) == 4);
			mFlagAlarmed = ((value[0] & 8) == 8);
			mFlagArmed = ((value[0] & 16) == 16);
			mFlagSound = ((value[0] & 32) == 32);
		} else
		if (tag == 0x204C && length == 4) {
			ByteBuffer bb = ByteBuffer.wrap(value);
			mAndroid.mRSSI = bb.getInt();
		} else
		{
			// Reached for unknown tags and wrong lengths, so those neither clear mNotResponding
			// nor refresh mTimestamp.
			return;
		}
		mNotResponding = false;
		mTimestamp = System.currentTimeMillis();
	}

	/**
	 * Adopts the identity, platform data and flags of a newly parsed device but keeps this
	 * instance's timestamps, latched flags and threads. A changed address sets mPingRefresh so the
	 * TCP thread reconnects to it.
	 */
	public synchronized void copy(Device dev) {
		mProtocolVersion = dev.mProtocolVersion;
		mDeviceType = dev.mDeviceType;
		mMACAddress = dev.mMACAddress;
		if (mIPAddress != null && !mIPAddress.equals(dev.mIPAddress)) {
			mIPAddress = dev.mIPAddress;
			mPingRefresh = true;
		} else
		if (mIPAddress == null) {
			mIPAddress = dev.mIPAddress;
		}
		// Only references are assigned, so both instances then share the same DeviceIOS and
		// DeviceAndroid objects.
		mIOS = dev.mIOS;
		mAndroid = dev.mAndroid;
		mFlagIdle = dev.mFlagIdle;
		mFlagLifted = dev.mFlagLifted;
		mFlagInteracted = dev.mFlagInteracted;
		mFlagAlarmed = dev.mFlagAlarmed;
		mFlagArmed = dev.mFlagArmed;
		mFlagSound = dev.mFlagSound;
	}

	/**
	 * Starts each thread at most once; terminate() does not reset the thread fields, so a later
	 * call starts nothing.
	 */
	public synchronized void ping() {
		if (thDeviceUpdate == null) {
			thDeviceUpdate = new Thread(mPing);
			thDeviceUpdate.start();
		}
		if (thDeviceUpdateICMP == null) {
			thDeviceUpdateICMP = new Thread(mPingICMP);
			thDeviceUpdateICMP.start();
		}
	}

	/**
	 * The loops notice the cleared flags only at their next check, after any sleep, connect, read
	 * or isReachable call in progress; the threads are not interrupted.
	 */
	public synchronized void terminate() {
		mPingRun = false;
		mPingICMPRun = false;
	}

	public int getDeviceType() {
		return mDeviceType;
	}

	/** Types 1, 5 and 7 are pinged with a TLV device-list request on 22333; the others send their clock on connect. */
	private boolean pingsWithTLV() {
		return mDeviceType == 1 || mDeviceType == 5 || mDeviceType == 7;
	}
	
	public InetAddress getIP() {
		return mIPAddress;
	}

	public String getKey() {
		String key = "000000000000";
		byte[] mac = mMACAddress;
		InetAddress ip = mIPAddress;
		if (mac != null) {
			key = getHex(mMACAddress);
		} else
		if (ip != null) {
			key = (getHex(ip.getAddress()) + "FFFFFFFFFFFF").substring(0, 12);
		}
		return key;
	}

	public boolean isAlarmed() {
		return mFlagAlarmed;
	}

	public boolean isArmed() {
		return mFlagArmed;
	}

	public boolean isIdle() {
		return mFlagIdle;
	}

	/**
	 * The flag latches until parseTag clears it. With the last tag 4.5 s ago, a non-idle device
	 * gives 4500 > 4000 and is not responding, while an idle one stays responding until 10 s pass.
	 */
	public boolean getNotRespondingUDP() {
		long curr = System.currentTimeMillis();
		long timeout = (mFlagIdle ? DEVICE_TIMEOUT_IDLE : DEVICE_TIMEOUT);
		if (!mNotResponding && (curr - mTimestamp) > timeout) {
			mNotResponding = true;
		}
		return mNotResponding;
	}

	/**
	 * Same latch for the TCP channel, cleared only by setRespondingTCP.
	 */
	public boolean getNotRespondingTCP() {
		long curr = System.currentTimeMillis();
		long timeout = (mFlagIdle ? DEVICE_TIMEOUT_IDLE : DEVICE_TIMEOUT);
		if (!mNotRespondingTCP && (curr - mTimestampTCP) > timeout) {
			mNotRespondingTCP = true;
		}
		return mNotRespondingTCP;
	}

	public void setRespondingTCP() {
		mTimestampTCP = System.currentTimeMillis();
		if (mNotRespondingTCP) {
			mNotRespondingTCP = false;
		}
	}

	public boolean getNotRespondingICMP() {
		long curr = System.currentTimeMillis();
		long timeout = (mFlagIdle ? DEVICE_TIMEOUT_IDLE : DEVICE_TIMEOUT);
		if (!mNotRespondingICMP && (curr - mTimestampICMP) > timeout) {
			mNotRespondingICMP = true;
		}
		return mNotRespondingICMP;
	}

	public void setRespondingICMP() {
		mTimestampICMP = System.currentTimeMillis();
		if (mNotRespondingICMP) {
			mNotRespondingICMP = false;
		}
	}

	/**
	 * True once no UDP tag has arrived for over 1.2 s; the TCP thread uses it to decide when to
	 * connect to types not pinged with TLV.
	 */
	public boolean getTCPPing() {
		long curr = System.currentTimeMillis();
		long timeout = DEVICE_TIMEOUT_TCP;
		return (curr - mTimestamp) > timeout;
	}

	/**
	 * It needs both UDP and TCP silent for over 1.4 s, e.g. UDP 2 s ago but TCP 0.5 s ago gives
	 * false.
	 */
	public boolean getICMPPing() {
		long curr = System.currentTimeMillis();
		long timeout = DEVICE_TIMEOUT_ICMP;
		return (curr - mTimestamp) > timeout && (curr - mTimestampTCP) > timeout;
	}

	/**
	 * Uses the fixed 10 s limit whatever mFlagIdle says, latches all three flags, then requires
	 * the newest timestamp to be over 30 s old, so a device last heard at t is reported from t +
	 * 30 s on.
	 */
	public boolean getRemoveTimeout() {
		long curr = System.currentTimeMillis();
		long timeout = DEVICE_TIMEOUT_IDLE;
		if (!mNotResponding && (curr - mTimestamp) > timeout) {
			mNotResponding = true;
		}
		if (!mNotRespondingTCP && (curr - mTimestampTCP) > timeout) {
			mNotRespondingTCP = true;
		}
		if (!mNotRespondingICMP && (curr - mTimestampICMP) > timeout) {
			mNotRespondingICMP = true;
		}
		return mNotResponding && mNotRespondingTCP && mNotRespondingICMP && (curr - Math.max(mTimestamp, Math.max(mTimestampTCP, mTimestampICMP))) > DEVICE_REMOVE_TIMEOUT;
	}

	private static final String HEXES = "0123456789ABCDEF";

	/**
	 * Masks each nibble so negative bytes map correctly, e.g. -64 (0xC0) gives "C0"; null input
	 * returns null.
	 */
	private static String getHex(byte[] raw) {
		if (raw != null) {
			final StringBuilder hex = new StringBuilder(2 * raw.length);
			for (final byte b : raw) {
				hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
			}
			return hex.toString();
		}
		return null;
	}

	/**
	 * Returns a connected socket, or null when construction or connecting fails; connect and each
	 * read time out after 5 s, and close waits up to 1 s to send pending data.
	 */
	private Socket createTCPSocket(InetAddress addr, int port) {
		boolean error = true;

		Socket socket = null;

		/* Create new socket. */
		try {
			socket = new Socket();
			error = false;
		} catch (Exception ex) {
			error = true;
			ex.printStackTrace();
		}

		/* Configure linger mode. */
		if (!error) {
			try {
				socket.setSoLinger(true, 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/* Configure socket timeout. */
		if (!error) {
			try {
				socket.setSoTimeout(5000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/* Connect to the host. */
		if (!error) {
			try {
				socket.connect(new InetSocketAddress(addr, port), 5000);
			} catch (Exception ex) {
				try {
					socket.close();
				} catch (Exception ex1) { /* Ignore. */ }
				error = true;
				socket = null;
			}
		}

		return socket;
	}

	/**
	 * Each step's failure is caught separately so close is attempted even when the shutdowns
	 * throw.
	 */
	private void destroyTCPSocket(Socket socket) {
		/* Close streams explicitly. */
		try {
			socket.shutdownOutput();
		} catch (Exception ex) { /* Ignore. */ }
		try {
			socket.shutdownInput();
		} catch (Exception ex) { /* Ignore. */ }
		/* Close socket explicitly. */
		try {
			socket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For types 1, 5 and 7 the socket stays open across cycles with one request per cycle; other
	 * types connect, read one clock value and disconnect each cycle. Every failure drops the
	 * socket and retries after about 1 s.
	 */
	protected Runnable mPing = new Runnable() {
		@SuppressWarnings("unused")
		@Override
		public void run() {
			Socket connectionSocket = null;
			InputStream in = null;
			OutputStream out = null;
			boolean error = true;

			TCPClient cmd = new TCPClient();
			Map<Integer, byte[]> params = new HashMap<Integer, byte[]>();
			byte[] tlv = { 0x20, (byte) 0xAF, (byte) 0x00 };

			while (mPingRun) {
				if (mIPAddress == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) { /* Close. */ break; }
					continue;
				}

				// Set by copy after an address change; dropping the socket makes the next connect
				// use the new address.
				if (mPingRefresh) {
					mPingRefresh = false;
					if (connectionSocket != null) {
						destroyTCPSocket(connectionSocket);
						connectionSocket = null;
					}
				}

				// Other types connect only once UDP is quiet, so the timestamp read below is a fresh one.
				if (connectionSocket == null && (pingsWithTLV() || getTCPPing())) {
					/* Create & open socket; the port depends on the device type. */
					connectionSocket = createTCPSocket(mIPAddress, (mDeviceType == 6 ? 44422 : pingsWithTLV() ? 22333 : 33322));
					// The port chosen above is 44422 for type 6, 22333 for types 1, 5 and 7 and
					// 33322 otherwise; null means connecting failed.
					if (connectionSocket == null) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) { /* Close. */ break; }
						continue;
					}

					/* Connect steams. */
					try {
						in = connectionSocket.getInputStream();
						out = connectionSocket.getOutputStream();
					} catch (Exception ex) { /* Ignore. */ }
					if ( in == null || out == null) {
						/* Destroy & close socket. */
						destroyTCPSocket(connectionSocket);
						connectionSocket = null;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) { /* Close. */ break; }
						continue;
					}

				}

				/* Send ping command. */
				if (pingsWithTLV()) {
					/* Ping with a TLV command and check the response. */
					cmd.sendCommand(in, out, tlv);
					// A valid reply carries tag 0x20B0 with a length that is a multiple of 13,
					// zero included; anything else drops the connection.
					if (cmd.getResponseTag() != 0x20B0 || cmd.getResponseLength() % 13 != 0) {
						/* Destroy & close socket. */
						destroyTCPSocket(connectionSocket);
						connectionSocket = null;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) { /* Close. */ break; }
						continue;
					}
					setRespondingTCP();
				} else {
					// No socket was opened while UDP is active.
					if (connectionSocket == null) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) { /* Close. */ break; }
						continue;
					}
					/* Read the device timestamp sent on connect. */
					DataInputStream dis = null;
					try {
						dis = new DataInputStream(in);
					} catch (Exception ex) {
						dis = null;
					}
					if (dis != null) {
						try {
							long timestamp = dis.readLong();
							dis.close();
							synchronized (this) {
								// Keeps the larger value so a smaller reading never replaces one
								// already set, for example by tag 0x200C.
								if (mAndroid.mMillisecondTime < timestamp) {
									mAndroid.mMillisecondTime = timestamp;
								}
							}
							// Only a successful read marks TCP as responding; read failures are
							// silently dropped.
							setRespondingTCP();
						} catch (Exception ex) {
						}
					}
					try {
						dis.close();
					} catch (Exception ex) {
					}
					/* Destroy & close socket. */
					destroyTCPSocket(connectionSocket);
					connectionSocket = null;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) { /* Close. */ break; }
					continue;
				}

				/* Recycle thread. */
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) { /* Close. */ break; }
			}
			if (connectionSocket != null) {
				destroyTCPSocket(connectionSocket);
			}
		}
	};

	/**
	 * Probes only while getICMPPing holds, using isReachable with a 2 s timeout; only a reachable
	 * result refreshes the ICMP timestamp, so the latch in getNotRespondingICMP can trip.
	 */
	protected Runnable mPingICMP = new Runnable() {
		@SuppressWarnings("unused")
		@Override
		public void run() {
			while (mPingICMPRun) {
				if (mIPAddress == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) { /* Close. */ break; }
					continue;
				}

				if (!getICMPPing()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) { /* Close. */ break; }
					continue;
				}

				boolean active = false;
				try {
					active = mIPAddress.isReachable(2000);
				} catch (Exception ex) {
					active = false;
					ex.printStackTrace();
				}
				if (active) {
					setRespondingICMP();
				}

				/* Recycle thread. */
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) { /* Close. */ break; }
			}
		}
	};

}
