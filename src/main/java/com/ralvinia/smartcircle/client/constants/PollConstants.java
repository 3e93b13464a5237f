/*
 * Length of a ZIP value, fixed at five characters.
 */
package com.ralvinia.smartcircle.client.constants;

public class PollConstants 
{
    public static final int ZIP_LENGTH = 5;
}
