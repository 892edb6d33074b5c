/*
 * Handles the notification's stop request: on STOP_ACTION_LTE it clears Service_Radio's running
 * flag, broadcasts ACTION_CLOSE_LTE, and stops Service_Radio if MainActivity reports it running.
 * Other actions are ignored.
 */
package fr.welvaro.ea_signal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiver_Notif extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if ("STOP_ACTION_LTE".equals(intent.getAction())) {

			Service_Radio.serviceRunning = false;
			Intent intentBc = new Intent();
			intentBc.setAction("ACTION_CLOSE_LTE");
			context.sendBroadcast(intentBc);

			//safely stop service
			if (MainActivity.isServiceRunning(context)) {
				Intent intentService = new Intent(context, Service_Radio.class);
				context.stopService(intentService);
			}
		}

	}
}
