/*
 * Serializable plain record pairing an SKU string with a name and brand.
 */
package com.ralvinia.smartcircle.client.external;

import java.io.Serializable;

public class PreferencesSKU implements Serializable {
	public String sku;
	public String name;
	public String brand;
}
