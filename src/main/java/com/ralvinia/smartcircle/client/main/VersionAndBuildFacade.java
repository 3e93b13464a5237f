/*
 * Lazily reads the app's versionName and versionCode from PackageManager and caches them in static
 * fields. The first getter call fills all three fields at once, and later calls return the cached
 * values without another lookup.
 */
package com.ralvinia.smartcircle.client.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionAndBuildFacade 
{
	private static String version = null;	
	private static String build = null;	
	/**
	 * The value -1 marks "not loaded yet"; getBuildNo reloads while it holds that value.
	 */
	private static int buildNo = -1;
	
	private static void initialize(Context context)
	{
		try 
		{
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    build = String.valueOf(pInfo.versionCode);
		    buildNo = pInfo.versionCode;
		    version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			// On lookup failure the fields get sentinel values; -100 differs from the -1 "not
			// loaded" marker, so getBuildNo does not keep retrying.
			build = "Error!";
			buildNo = -100;
		    version = "Error!";
		}		
	}
	
	public static String getVersion(Context context)
	{
		if(version==null)
			initialize(context);
			
		return version;
	}
	
	public static String getBuild(Context context)
	{
		if(build==null)
			initialize(context);
			
		return build;
	}
	
	public static int getBuildNo(Context context)
	{
		if(buildNo==-1)
			initialize(context);
			
		return buildNo;
	}

}
