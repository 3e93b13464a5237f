/*
 * Implements the TLV tag callback but ignores every tag, and sends a fixed four-byte UDP datagram
 * to port 22333 of a given address. Each send runs on its own new thread and returns to the caller
 * at once with no result. A failure only closes the socket.
 */
package com.ralvinia.smartcircle.client.external;

import com.ralvinia.smartcircle.tlv.TLVParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Configuration  implements TLVParser.TagParser {

	@Override
	public void parseTag(InetAddress addr, int tag, int length, byte[] value) {

	}
	
	// Sends a single fixed UDP packet to the device's control port on a background thread.
	public void sendCommandResponse(InetAddress addr) {
		final InetAddress thAddr = addr;
		
    	final byte[] thData = { 0x11, 0x02, 0x01, 0x01 };

    	Thread th = new Thread(new Runnable() {
    		   public void run() {
    			   DatagramSocket socket = null;
		            try {
		            	socket = new DatagramSocket();
		            	// Connecting fixes the destination, so the packet built below carries no
		            	// address or port of its own.
		            	socket.connect(thAddr, 22333);
		            	
		            	DatagramPacket pack = new DatagramPacket(thData, thData.length);
		                
		                socket.send(pack);
		                
		                socket.disconnect();
		            	socket.close();
		            } catch(Exception e) {
		            	try {
		            		socket.disconnect();
		            	} catch(Exception e1) {
		            	}
		            	try {
			            	socket.close();
		            	} catch(Exception e1) {
		            	}
		            }		   
           }});
		th.start();
    	
	}
	
}
