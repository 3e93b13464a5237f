/*
 * Log tag for the UDP advertise service, shared by its log calls.
 */
package com.ralvinia.smartcircle.client.constants;

public class UDPAdvertiseConstants {
    public final static String UDP_ASVERTISE_TAG = "UdpAdvertiseService";
}
