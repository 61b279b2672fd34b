package com.meldanex.intelnav.worldtime;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class AppToFrontService extends Service {

	private String showOnLockScreen = "no";
	private BroadcastReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Compared this way round so a missing extra, which leaves the field null, counts
				// as off.
				if ("yes".equals(showOnLockScreen)) {
					Intent i = new Intent(context, MainActivity.class);
					// Needed because the activity is started from a service context, not from an
					// activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("com.meldanex.intelnav.worldtime.LaunchToBackground", "yes");
					startActivity(i);
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start replaces the setting, and redelivery restores it if the service is restarted.
		showOnLockScreen = intent.getStringExtra("com.meldanex.intelnav.worldtime.showOnLockScreen");
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
