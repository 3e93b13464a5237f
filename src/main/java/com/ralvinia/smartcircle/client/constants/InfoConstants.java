/*
 * Timing values, a broadcast action and key names for the info service's status data, covering
 * licensing, network, version, configuration, location and armed state.
 */
package com.ralvinia.smartcircle.client.constants;

public class InfoConstants 
{
    public static final int INTERVAL = 5000;
    public static final int DELAY = 500;

    /**
     * Action string for the info service broadcast, so senders and receivers must use this exact
     * value.
     */
    public static final String BROADCAST_ACTION = "com.ralvinia.smartcircle.client.idlearmed.services.InfoServiceBroadcast";

    /**
     * Keys for the counter and time values.
     */
    public static final String COUNTER = "counter";
    public static final String TIME = "time";

    public static final String IS_LICENSED = "islicensed";
    
    public static final String MAC = "mac";
    public static final String IP = "ip";
    public static final String VERSION_BUILD = "versionbuild";
    public static final String WIFI = "wifi";

    /**
     * Configuration and nearby-device keys come in pairs, one for clients and one for MAN.
     */
    public static final String CLIENT_CONF = "clientconf";
    public static final String CLIENTS_AROUND = "clientsaround";
    public static final String MAN_CONF = "manconf";
    public static final String MAN_AROUND = "manaround";

    public static final String LOCATION = "location";
    public static final String MANAGED = "managed";
    public static final String CURRENT_CONF = "currentconf";
    /**
     * Key for the MAN or NO_MAN configuration state, alongside the managed and current
     * configuration keys.
     */
    public static final String MAN_NOMAN_CONF = "mannomanconf";
    public static final String ARMED = "armed";

    public static final String FIXTURE_POSITION = "fixtureposition";
    
    // Debug TAG
    public static final String INFO_SERVICE_TAG = "InfoService";
}
