/*
 * Holds three text views and an image button as public fields, with no logic of its own.
 */
package com.dradetia.hullabalou.holders;

import android.widget.ImageButton;
import android.widget.TextView;

public class FavoriteViewHolder {
	public TextView name;
	public TextView venue;
	public TextView datetime;
	public ImageButton favorite;
}
