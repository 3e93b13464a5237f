/*
 * Sensitivity thresholds, idle timeout bounds, reading counts and moving-average window sizes for
 * the sensors service.
 */
package com.ralvinia.smartcircle.client.constants;

public class SensorConstants
{
	
	public static final String SENSOR_TAG = "SensorsService";
	
	public static final float GYRO_SENSITIVITY = 0.2f;
	public static final float ACC_SENSITIVITY = 0.2f;
	
	public static final int MAX_IDLE_TIMEOUT = 60000;
	public static final int MIN_IDLE_TIMEOUT = 5000;
	/**
	 * The default of 10000 lies between the minimum of 5000 and the maximum of 60000.
	 */
	public static final int DEFAULT_IDLE_TIMEOUT = 10000;
	
	/**
	 * Soft settings use more readings, 3 against 2, and a wider window, 7 against 5, than the
	 * defaults.
	 */
	public static final int SOFT_SENSOR_READINGS_COUNT = 3;
	public static final int DEFAULT_SENSOR_READINGS_COUNT = 2;
	public static final int DEFAULT_MOVING_AVERAGE_WINDOW = 5;
	public static final int SOFT_MOVING_AVERAGE_WINDOW = 7;

}
