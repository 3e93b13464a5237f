/*
 * Fixed length that PIN entries are expected to have.
 */
package com.ralvinia.smartcircle.client.constants;

public class PinConstants 
{
    public static final int PIN_LENGTH = 4;
}
