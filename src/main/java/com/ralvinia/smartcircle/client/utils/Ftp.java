package com.ralvinia.smartcircle.client.utils;

/**
 * Generic and commonly used FTP methods. 
 */
public class Ftp 
{
}
