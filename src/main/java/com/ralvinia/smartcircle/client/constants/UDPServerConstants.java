/*
 * Log tag for the UDP server, shared by its log calls.
 */
package com.ralvinia.smartcircle.client.constants;

public class UDPServerConstants {
    public final static String UDP_SERVER_TAG = "UdpServer";
}
