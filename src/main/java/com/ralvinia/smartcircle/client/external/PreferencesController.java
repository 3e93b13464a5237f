/*
 * Serializable record of public identity fields with no behaviour; callers read and write them
 * directly.
 */
package com.ralvinia.smartcircle.client.external;

import java.io.Serializable;

public class PreferencesController implements Serializable {
	public int id;
	public String tag;
	public String name;
	public String model;
	public String code;
	public String mac;
	public String manufacturer;
}
