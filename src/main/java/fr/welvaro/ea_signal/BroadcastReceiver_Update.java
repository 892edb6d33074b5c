/*
 * Relays a measurement to the map by copying the received extras into a new UPDATE_MAP broadcast,
 * whatever action it arrived with.
 */
package fr.welvaro.ea_signal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiver_Update extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent intentBcast = new Intent();
		intentBcast.setAction("UPDATE_MAP");
		intentBcast.putExtra("nType", intent.getStringExtra("nType"));
		intentBcast.putExtra("nPlmn", intent.getStringExtra("nPlmn"));
		intentBcast.putExtra("tac", intent.getStringExtra("tac"));
		intentBcast.putExtra("enbId", intent.getStringExtra("enbId"));
		// Missing numbers fall back to level 1, ARFCN 0 and a position of 0, 0; missing strings
		// are passed on as null.
		intentBcast.putExtra("level", intent.getIntExtra("level", 1));
		intentBcast.putExtra("arfcn", intent.getIntExtra("arfcn", 0));
		intentBcast.putExtra("lat", intent.getDoubleExtra("lat", 0));
		intentBcast.putExtra("lon", intent.getDoubleExtra("lon", 0));

		context.sendBroadcast(intentBcast);

	}
}
