package com.dradetia.hullabalou.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial CPU wake lock, shared by the alarm receiver and the analytics service.
 */
public class AlarmWakeLock {

	private static PowerManager.WakeLock _cpuWakeLock = null;
	
	public static void acquireCpuWakeLock(Context context) {
		// Already held: the receiver and the service both ask for it.
		if (_cpuWakeLock != null)
			return;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		_cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Constants.LOGTAG);
		_cpuWakeLock.acquire();
	}
	
	public static void releaseCpuLock() {
		if (_cpuWakeLock != null) {
			_cpuWakeLock.release();
			_cpuWakeLock = null;
		}
	}
}
