/*
 * Serializable, behaviour-free record whose public fields, including a one-byte type and an SKU
 * string, are accessed directly.
 */
package com.ralvinia.smartcircle.client.external;

import java.io.Serializable;

public class PreferencesDisplay implements Serializable {
	public int id;
	public String tag;
	public String name;
	public String model;
	public String code;
	public byte type;
	public String mac;
	public String sku;
	public String manufacturer;
	
}
