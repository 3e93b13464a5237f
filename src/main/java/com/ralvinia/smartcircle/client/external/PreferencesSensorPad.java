package com.ralvinia.smartcircle.client.external;

import java.io.Serializable;

/**
 * Serializable sensor pad record; fixtureID and displayID are plain ints that are never checked.
 */
public class PreferencesSensorPad implements Serializable {
	public int id;
	public int fixtureID;
	public int displayID;
	
	public String SCID;		//SCID (MAC)
	public String ctlSCID;	//controller SCID (controller MAC)
}
