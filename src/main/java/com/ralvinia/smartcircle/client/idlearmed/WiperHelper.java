/*
 * Declares a class with no fields or methods.
 */
package com.ralvinia.smartcircle.client.idlearmed;

public class WiperHelper {
}
