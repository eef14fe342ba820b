/*
 * Drives the app one screen at a time. Each round drains the started services, then waits up to
 * eight seconds for the current screen to start another activity and launches it. Services of the
 * app's own package are created and started, and requests to other packages are only printed. The
 * GPS fix is given once, after the services of the launcher screen have been created. The run ends
 * at the first screen that starts nothing within the limit.
 */
package com.landelia.zenkiu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The start: runs the app as a phone would, under Robolectric, against the stub server. It
 * launches the manifest's launcher activity, creates each service that the app starts, gives a GPS
 * fix, launches each activity that the app starts in turn and prints what every screen shows.
 * Run: mvn -B -q test -Dtest=Arranque
 */
public class Arranque extends PruebaZenkiu {

	@Test
	public void arrancar() throws Exception {
		Activity pantalla = lanzar(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		mostrar(pantalla);
		boolean conUbicacion = false;
		while (true) {
			Intent servicio;
			while ((servicio = shadowOf(app).getNextStartedService()) != null)
				if (app.getPackageName().equals(servicio.getComponent() == null ? null : servicio.getComponent().getPackageName())) {
					Class<? extends Service> clase = Class.forName(servicio.getComponent().getClassName()).asSubclass(Service.class);
					// Starts the service with flags 0 and start id 1.
					Robolectric.buildService(clase, servicio).create().startCommand(0, 1);
					System.out.println("== Servicio creado: " + clase.getSimpleName());
				} else
					System.out.println("== Petición a " + servicio.getPackage() + ": " + servicio.getAction());
			if (!conUbicacion) {
				gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
				System.out.println("== GPS: ubicación " + LAT + ", " + LON);
				conUbicacion = true;
			}
			Activity actual = pantalla;
			long limite = System.currentTimeMillis() + 8000;
			// Advances the main looper 50 ms of virtual time per step and sleeps 20 ms of real
			// time so background server calls can finish. The eight-second limit is measured on
			// the real clock.
			while (shadowOf(actual).peekNextStartedActivity() == null && System.currentTimeMillis() < limite) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
			// peek in the loop leaves the intent queued; this get removes it, so the next round
			// does not launch it again.
			Intent siguiente = shadowOf(actual).getNextStartedActivity();
			if (siguiente == null) {
				// The screen that stops the run may be showing a notice that explains why it
				// waits.
				mostrarAviso();
				System.out.println("== " + actual.getClass().getSimpleName() + " espera al usuario");
				return;
			}
			pantalla = lanzar(siguiente);
			mostrar(pantalla);
		}
	}

	private static void mostrar(Activity pantalla) {
		System.out.println("== Pantalla " + pantalla.getClass().getSimpleName());
		textos(pantalla.getWindow().getDecorView());
		mostrarAviso();
	}

	private static void mostrarAviso() {
		// Only the latest dialog is printed, and only while it is still showing.
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		if (aviso != null && aviso.isShowing())
			System.out.println("   [aviso] " + shadowOf(aviso).getTitle() + ": " + shadowOf(aviso).getMessage());
	}

	private static void textos(View vista) {
		// A hidden view skips its whole subtree. Buttons and EditTexts are TextViews too, so they
		// print as well, with the hint in parentheses when their text is empty.
		if (vista.getVisibility() != View.VISIBLE)
			return;
		if (vista instanceof TextView) {
			TextView texto = (TextView) vista;
			if (texto.getText().length() > 0)
				System.out.println("   " + vista.getClass().getSimpleName() + ": " + texto.getText());
			else if (texto.getHint() != null)
				System.out.println("   " + vista.getClass().getSimpleName() + " (" + texto.getHint() + ")");
		}
		if (vista instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
				textos(((ViewGroup) vista).getChildAt(i));
	}
}
