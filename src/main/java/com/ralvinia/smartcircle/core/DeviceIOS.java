/*
 * Holds values an iOS device reports, each overwritten by Device.parseTag when the matching tag
 * arrives; strings start empty and numbers zero until then.
 */
package com.ralvinia.smartcircle.core;

public class DeviceIOS {
	public String mDeviceModel = "";
	public String mIOSVersion = "";
	public String mUDID = "";
	public double mUpTime = 0;
	public String mCarrierName = "";
	public String mCarrierCountry = "";
	public byte mHasVoIP = 0; 
	public byte mChargeStatus = 0;
	public float mPowerRemaining = 0;
	public double mAltitude = 0;
	public double mHorizontalAccuracy = 0;
	public double mVerticalAccuracy = 0;
	public double mCourse = 0;
	public double mSpeed = 0;
	public double mLatitude = 0;
	public double mLongitude = 0;
	public String mHasHeadphones = "";
}
