/*
 * Bundles a Context, event and artist IDs, and an added flag as public mutable fields.
 */
package com.dradetia.hullabalou.holders;

import android.content.Context;

public class FavoriteHolder {
	public Context context;
	public int eventID;
	public int artistID;
	public boolean added;
}
