package com.landelia.zenkiu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * C2DM receiver: stores the registration id that the push service sends back, and shows the
 * "alert" of each push message as a notification of ZenkiuService.
 */
public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "com.landelia.zenkiu";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			if (intent.getStringExtra("unregistered") != null) {
				LandeliaApp.getRegistry().SetRegistrationInfo("");
				Log.i(TAG, "Push desregistrado");
			} else if (registrationId != null) {
				LandeliaApp.getRegistry().SetRegistrationInfo(registrationId);
				Log.i(TAG, "Push registrado");
			} else
				Log.e(TAG, "Error en el registro push: " + intent.getStringExtra("error"));
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			// The service shows it once it runs, also when this message started the app
			context.startService(new Intent(context, ZenkiuService.class).putExtra("alert", intent.getStringExtra("alert")));
	}
}
