/*
 * Holds a single shared string constant, LOGTAG.
 */
package com.dradetia.hullabalou.util;

public class Constants
{
	public static final String LOGTAG = "dradetia";
	
}
