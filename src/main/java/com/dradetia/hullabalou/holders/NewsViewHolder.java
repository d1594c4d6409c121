/*
 * Holds two text views, one for a description and one for a publication date, as public fields.
 */
package com.dradetia.hullabalou.holders;

import android.widget.TextView;

public class NewsViewHolder {
	public TextView description;
	public TextView pubDate;
}
