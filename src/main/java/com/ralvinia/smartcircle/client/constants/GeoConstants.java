/*
 * Settings for the geo service: its interval, a reverse geocoding URL template with two %f slots,
 * and strings for address results.
 */
package com.ralvinia.smartcircle.client.constants;

public class GeoConstants 
{
	public static final int GEO_INTERVAL = 3000;
	
	// String constants
	public static final String GOOGLE_MAPS_URL = "http://maps.google.com/maps/api/geocode/xml?sensor=false&latlng=%f,%f";
	public static final String NO_ADDRESS_DEFINED = "<No Address Defined>";
	public static final String ERROR = "Error!";
	/**
	 * Element name that holds the address text in the geocoding XML response.
	 */
	public static final String FORMATTED_ADDRESS = "formatted_address";
	public static final String FAKE = "fake";
	public static final String COMMA_SEPARATOR = ", ";

	public static final String GEO_SERVICE_TAG = "GeoService";
}
