/*
 * Pairs a URL string with an integer media type as public mutable fields.
 */
package com.dradetia.hullabalou.holders;

public class MediaHolder {
	public String url;
	public int mediaType;
}
