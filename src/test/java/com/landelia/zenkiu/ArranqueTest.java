package com.landelia.zenkiu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArranqueTest extends PruebaZenkiu {

	@Test
	public void sinUsuarioGuardadoEsperaUbicacionYLlegaALogin() {
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage("com.landelia.zenkiu");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, lanzador).setup().get();

		Intent registro = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", registro.getAction());
		assertEquals("com.google.android.gsf", registro.getPackage());
		assertEquals(ZenkiuService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Esperando", ((TextView) splash.findViewById(R.id.lblCabeceraAviso)).getText().toString());

		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
