package com.ralvinia.smartcircle.client.constants;

public class PackageConstants 
{
	/*
	 * Definition of the package names that are 
	 * used in the Smart Circle Applications
	 */
	public static final String SMARTCIRCLE = "com.ralvinia.smartcircle";
	/**
	 * Package names are SMARTCIRCLE plus a dotted suffix, e.g. com.ralvinia.smartcircle.xp.
	 */
	public static final String SMARTCIRCLE_DISPLAY_DS = SMARTCIRCLE + ".displayds";
	public static final String SMARTCIRCLE_DISPLAY_DS_FRIENDLY_NAME = "Remote DS";
	public static final String SMARTCIRCLE_REMOTE_DS = SMARTCIRCLE + ".remoteds";
	public static final String SMARTCIRCLE_CONTROLLER = SMARTCIRCLE + ".controller";
	public static final String SMARTCIRCLE_XP = SMARTCIRCLE + ".xp";
}
