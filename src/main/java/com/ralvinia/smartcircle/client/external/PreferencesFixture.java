/*
 * Serializable fixture record owning two Integer-keyed ConcurrentHashMaps of display and display
 * DS records, both created empty at construction.
 */
package com.ralvinia.smartcircle.client.external;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesFixture implements Serializable {
	public int id;
	public String name;
	public String code;
	public ConcurrentHashMap<Integer, PreferencesDisplay> displays  = new ConcurrentHashMap<Integer, PreferencesDisplay>();
	public ConcurrentHashMap<Integer, PreferencesDisplayDS> displayds  = new ConcurrentHashMap<Integer, PreferencesDisplayDS>();
}
