/*
 * Contract for services that reload shared preferences and track a running flag.
 */
package com.ralvinia.smartcircle.client.services;

public interface IService {
	public void fetchSharedPreferences();
	
	public void setIsRunning(boolean run);
}
