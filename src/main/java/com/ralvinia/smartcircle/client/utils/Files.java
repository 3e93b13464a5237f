package com.ralvinia.smartcircle.client.utils;

/**
 * Generic and commonly used Files methods. 
 */
public class Files 
{
}
