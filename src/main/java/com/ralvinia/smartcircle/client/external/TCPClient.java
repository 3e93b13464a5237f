/*
 * Synchronous TLV exchange over TCP: sendCommand connects to port 22333 or the constructor's port,
 * writes the request and lets TLVParser read the reply into parseTag. The three fields hold that
 * reply for the getters. They are unsynchronised, and any failure is swallowed, leaving 0, 0 and
 * null.
 */
package com.ralvinia.smartcircle.client.external;

import com.ralvinia.smartcircle.tlv.TLVParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPClient implements TLVParser.TagParser {
	private int tag = 0;
	private int length = 0;
	private byte[] value = null;
	private int port = 22333;

	public TCPClient() {
	}

	public TCPClient(int port) {
		this.port = port;
	}
	
	public int getResponseTag() {
		return tag;
	}

	public int getResponseLength() {
		return length;
	}

	public byte[] getResponseValue(){
		return value;
	}
	
	public void sendCommand(InetAddress addr, byte[] tlv) {
		// Cleared first, so a device that cannot be reached reads 0, 0 and null, not the previous reply.
		this.tag = 0;
		this.length = 0;
		this.value = null;
		if (addr == null) {
			return;
		}

		InputStream in = null;
		OutputStream out = null;
		Socket connectionSocket = new Socket();
	    
        try {
        	// Linger of one second makes close wait up to a second for unsent data.
        	connectionSocket.setSoLinger(true, 1);
        } catch(Exception e) {
        	e.printStackTrace();
        }

    	try {

        	// Reads time out after five seconds, so a silent device ends the parse with an
        	// exception that the inner sendCommand swallows.
        	connectionSocket.setSoTimeout(5000);
        } catch(Exception e) {
        	e.printStackTrace();
        }
    	
        try {
        	connectionSocket.connect(new InetSocketAddress(addr, port),5000);
        } catch(Exception e) {
        	try {
        		connectionSocket.close();
        	} catch(Exception e1) {
        	}
        	return;
        }
        

        try {
        	in  = connectionSocket.getInputStream();
        	out = connectionSocket.getOutputStream();
        } catch(Exception e) {
        	e.printStackTrace();
        }

	
		// If the streams could not be obtained they are null, and the write and parse fail inside
		// their own catches.
		sendCommand(in, out, tlv);
		
		try {
			connectionSocket.shutdownOutput();
		} catch (IOException e) {
		}
		try {
			connectionSocket.shutdownInput();
		} catch (IOException e) {
		}
        
        try {
        	connectionSocket.close();
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
	
	public void sendCommand(InputStream in, OutputStream out, byte[] tlv){

		// Cleared here too, so callers passing their own streams also start from an empty reply.
		this.tag = 0;
		this.length = 0;
		this.value = null;
    	
        try {
            out.write(tlv);
            out.flush();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        try {
			TLVParser.parseTLV(null, in, 0, this);
        } catch (Exception e) {
		}
	}

	@Override
	public void parseTag(InetAddress addr, int tag, int length, byte[] value) {
		// Each call overwrites all three fields, so when several tags arrive only the last is
		// kept.
		this.tag = tag;
		this.length = length;
		this.value = value;
	}
	
}
