package com.dradetia.hullabalou.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/*
 * BroadcastReceiver fired by a repeating alarm. 
 * It takes a CPU wake lock and starts the analytics upload service with the stored AppID.
 */

public class RepeatingAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Takes the CPU lock before starting the service so the device stays awake until the
    	// service holds its own lock.
    	AlarmWakeLock.acquireCpuWakeLock(context);
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		Intent i = new Intent();
		i.setClassName("com.dradetia.hullabalou", "com.dradetia.hullabalou.util.AnalyticsService");
		// An empty AppID is sent when none has been stored.
		i.putExtra("AppID", settings.getString("AppID", ""));
		context.startService(i);
    }
}
