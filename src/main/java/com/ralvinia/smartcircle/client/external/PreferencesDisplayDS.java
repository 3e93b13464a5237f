/*
 * Serializable record of public fields with no methods, holding a displayid int alongside its own
 * id.
 */
package com.ralvinia.smartcircle.client.external;

import java.io.Serializable;

public class PreferencesDisplayDS implements Serializable {
	public int id;
	public int displayid;
	public String tag;
	public String name;
	public String model;
	public String code;
	public String mac;
	public String manufacturer;
	
}
