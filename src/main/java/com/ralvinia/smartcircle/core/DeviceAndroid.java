/*
 * Holds values an Android device reports, each written by Device.parseTag when the matching tag
 * arrives; strings start empty and numbers zero until then.
 */
package com.ralvinia.smartcircle.core;

public class DeviceAndroid {
	/**
	 * Written by parseTag and by the TCP ping thread, which keeps the larger value.
	 */
	protected long mMillisecondTime = 0;
	public int mRSSI = 0;
	public int mBatteryExtraLevel = 0;
	public int mBatteryPlugged = 0;
	public boolean mBatteryPresent = false;
	public int mBatteryStatus = 0;
	public int mBatteryTemperature = 0;
	public int mBatteryVoltage = 0;
	public int mBatteryScale = 0;
	public String mBatteryTechnology = "";
	public String mIMEI = "";
	public String mModel = "";
	public String mVersionRelease = "";
	public long mMillisecondUptime = 0;
	public String mManufacturer = "";
	public String mCPU1 = "";
	public String mCPU2 = "";
	public String mProduct = "";
	public String mOSName = "";
	public String mOSVersion = "";
}
