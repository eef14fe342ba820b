/*
 * Tests the splash screen's start-up paths. Without a saved user it registers for push, starts
 * ZenkiuService, shows "Esperando" and moves to LoginActivity once a GPS fix arrives. Leaving
 * while it waits stops it listening for locations. With saved credentials and the server stopped
 * it shows an "Atención" notice and finishes when the notice is accepted.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.landelia.zenkiu.negocio.Registry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ArranqueTest extends PruebaZenkiu {

	@Test
	public void sinUsuarioGuardadoEsperaUbicacionYLlegaALogin() {
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage("com.landelia.zenkiu");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, lanzador).setup().get();

		// Started services come out in order: first the push registration sent to another package,
		// then ZenkiuService.
		Intent registro = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", registro.getAction());
		assertEquals("com.google.android.gsf", registro.getPackage());
		assertEquals(ZenkiuService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Esperando", ((TextView) splash.findViewById(R.id.lblCabeceraAviso)).getText().toString());

		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alSalirMientrasEsperaDejaDeEscucharLaUbicacion() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash activity itself is the registered location listener; it must be gone after
		// the full pause, stop and destroy sequence.
		assertTrue(gps().getLocationUpdateListeners().contains(splash.get()));
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		assertFalse(gps().getLocationUpdateListeners().contains(splash.get()));
	}

	@Test
	public void conElServidorInalcanzableAvisaYSeCierraAlAceptar() {
		Registry.setHayUsuarioPrevio(true);
		Registry.setUsuarioPrevioEmail("ana@correo.example");
		Registry.setUsuarioPrevioPassword("clave");
		// The saved credentials make the splash try to log in, and with the server stopped
		// validation comes back with the connection message.
		servidor.stop();
		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		assertEquals("Atención", aviso());
		assertTrue(mensaje().startsWith("No se ha podido conectar con el servidor"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click finishes the activity; after that no next activity, such as the login screen,
		// may have been started.
		esperar(splash::isFinishing);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
