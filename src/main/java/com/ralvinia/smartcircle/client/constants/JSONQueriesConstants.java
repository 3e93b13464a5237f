/*
 * Server endpoint URLs for the JSON queries, each choosing an operation through the _op query
 * parameter, plus a log tag.
 */
package com.ralvinia.smartcircle.client.constants;

public class JSONQueriesConstants 
{
	public static final String CONNECTION_POINT = "https://api-host.example/smartcircle/api/?_op=clientalert";
	public static final String GET_REQUESTFILES = "https://api-host.example/smartcircle/api/?_op=requested_files";
	public static final String UPDATE_REQUESTFILE = "https://api-host.example/smartcircle/api/?_op=update_requestfile";
	
	public static final String JSON_QUERIES_TAG = "JSONQueries";
}
