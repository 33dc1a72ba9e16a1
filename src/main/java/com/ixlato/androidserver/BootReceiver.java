package com.ixlato.androidserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Reads the auto_start preference that GUI's menu writes: at boot the daemon is started as GUI
 * starts it, when the preference is on.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		if (!sharedPref.getBoolean(context.getString(R.string.auto_start), false)) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, DaemonService.class));
		} else {
			context.startService(new Intent(context, DaemonService.class));
		}
	}
}
