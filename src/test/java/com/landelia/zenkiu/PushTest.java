/*
 * Checks the push registration cycle. The app's start asks for the registration service with
 * Registry.PUSH_SENDER, and a REGISTRATION broadcast stores its token. A second onCreate then asks
 * nothing, a RECEIVE broadcast leads to a notification whose ticker is the alert, and an
 * unregistered REGISTRATION empties the stored token.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.landelia.zenkiu.negocio.Registry;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends PruebaZenkiu {

	private void recibir(Intent intent) {
		app.sendBroadcast(intent.addCategory("com.landelia.zenkiu"));
		// Idles the main looper once, so the app's receiver has handled the broadcast before the
		// asserts run.
		esperar(() -> true);
	}

	@Test
	public void elTokenSeGuardaNoSePideOtraVezYUnMensajeSeNotifica() {
		Intent peticion = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", peticion.getAction());
		assertEquals(Registry.PUSH_SENDER, peticion.getStringExtra("sender"));

		recibir(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
		assertEquals("token-1", LandeliaApp.getRegistry().GetRegistrationInfo());
		app.onCreate();
		assertNull(shadowOf(app).getNextStartedService());

		// The message arrives before the service exists; the service that the app asked for then starts
		recibir(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Jordi está cerca de ti"));
		// Starts the service from the intent that handling the message asked for; the notification
		// is checked only after startCommand has run.
		Robolectric.buildService(ZenkiuService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Jordi está cerca de ti", shadowOf(avisos).getAllNotifications().get(0).tickerText.toString());

		recibir(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.landelia.zenkiu"));
		assertEquals("", LandeliaApp.getRegistry().GetRegistrationInfo());
	}
}
