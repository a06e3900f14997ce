package com.cynovel.spellgame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fired by the alarm MainActivity.setNotificationAlarm() arms: starts the notification service. */
public class RcvNotification extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, SvNotification.class));
	}
}
