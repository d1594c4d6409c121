/*
 * Routes messages posted by a MapImageView back to that view on the handler's thread:
 * MSG_LONG_PRESS, the delayed long-press timer, calls handleLongPress, and any other what throws.
 */
package com.dradetia.hullabalou.activities;

import android.os.Handler;
import android.os.Message;

class LongPressHandler extends Handler {
	
	final map.MapImageView mapImageView;

	LongPressHandler(map.MapImageView mapImageView) {
		this.mapImageView = mapImageView;
    }

    @Override public void handleMessage(Message msg) {
        switch (msg.what) {

        case map.MapImageView.MSG_LONG_PRESS:
        	mapImageView.handleLongPress();
            break;

        default:
            throw new RuntimeException("handleMessage: unknown message " + msg);
        }
    }
}
