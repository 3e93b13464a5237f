/*
 * Serializable root of a location's configuration: scalar fields plus five Integer-keyed
 * ConcurrentHashMaps, each created empty, and two version counters advanced by
 * updateConfigurationVersion.
 */
package com.ralvinia.smartcircle.client.external;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesLocation implements Serializable {
	public int id;
	public String name;
	public String code;
	public String address;
	public String key;
	public int version;
	public int version_curr;
	public ConcurrentHashMap<Integer, PreferencesFixture> fixtures  = new ConcurrentHashMap<Integer, PreferencesFixture>();
	public ConcurrentHashMap<Integer, PreferencesRemoteDS> remoteds  = new ConcurrentHashMap<Integer, PreferencesRemoteDS>();
	public ConcurrentHashMap<Integer, PreferencesController> controllers  = new ConcurrentHashMap<Integer, PreferencesController>();
	public ConcurrentHashMap<Integer, PreferencesSensorPad> sensorpads = new ConcurrentHashMap<Integer, PreferencesSensorPad>();
	public ConcurrentHashMap<Integer, PreferencesSKU> skus  = new ConcurrentHashMap<Integer, PreferencesSKU>();
	
	
	public void updateConfigurationVersion() {
		// version_curr is raised only while it equals version, so any number of calls while
		// version stays put add one at most: 3/3 becomes 3/4, and a second call leaves 3/4.
		if ( version == version_curr )	version_curr++;
	}

}
