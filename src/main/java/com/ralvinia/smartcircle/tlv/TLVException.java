/*
 * Checked exception whose message tells why TLV parsing failed: a packet too short, or a tag size
 * that is unsupported or too large.
 */
package com.ralvinia.smartcircle.tlv;

public class TLVException extends Exception
{
	private static final long serialVersionUID = 1L;
	public TLVException(String message)
	{
		super(message);
	}
}
