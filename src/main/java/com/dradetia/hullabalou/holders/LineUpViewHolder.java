/*
 * Holds a WebImageView, four text views and an image button as public fields; it has no logic and
 * fills none of them itself.
 */
package com.dradetia.hullabalou.holders;

import android.widget.ImageButton;
import android.widget.TextView;

import com.dradetia.hullabalou.views.WebImageView;

public class LineUpViewHolder {
	public WebImageView image;
	public TextView name;
	public TextView datetime;
	public TextView venue;
	public ImageButton favorite;
	public TextView info;
}
