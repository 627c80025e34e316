/*
 * Starts GetLabelsService for any broadcast it receives, using startForegroundService on SDK 26
 * and later, where background service starts need it.
 */
package com.brirozo.ultimatecardock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirozo.ultimatecardock.services.GetLabelsService;

public class GetLabelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// start GetLabelsService
		Intent serviceIntent = new Intent(context, GetLabelsService.class);
		if (android.os.Build.VERSION.SDK_INT > 25) {
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}
	}
}
