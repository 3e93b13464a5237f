/*
 * Serializable remote DS record with identity fields and its own Integer-keyed ConcurrentHashMap
 * of display records, created empty.
 */
package com.ralvinia.smartcircle.client.external;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesRemoteDS implements Serializable {
	public int id;
	public String tag;
	public String name;
	public String model;
	public String code;
	public String mac;
	public String manufacturer;
	
	public ConcurrentHashMap<Integer, PreferencesDisplay> displays  = new ConcurrentHashMap<Integer, PreferencesDisplay>();
}
