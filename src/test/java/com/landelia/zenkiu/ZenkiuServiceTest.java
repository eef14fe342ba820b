/*
 * Tests ZenkiuService's handling of locations. A new GPS fix becomes Registry's last location, is
 * broadcast as an EventoGps and is sent to the server; the test checks the server by reading its
 * friend list near the test position. Turning the GPS off broadcasts a disconnected event and
 * posts a notice. esMejorUbicacion is checked case by case, and the order of sources in
 * Registry.getLastLocation is checked step by step.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.landelia.zenkiu.dto.EventoGps;
import com.landelia.zenkiu.negocio.Registry;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ZenkiuServiceTest extends PruebaZenkiu {

	private static String listaDeInvitado() throws Exception {
		// Reads the server's list at the test position as raw JSON text, using the URL pattern
		// from Registry.
		try (InputStream is = new URL(String.format(Registry.SERVER_GET_FRIENDS, LAT, LON, 28, 0)).openStream()) {
			return new String(is.readAllBytes(), "UTF-8");
		}
	}

	private EventoGps ultimoEvento() {
		List<Intent> difundidos = shadowOf(app).getBroadcastIntents();
		Intent ultimo = difundidos.get(difundidos.size() - 1);
		assertEquals(ZenkiuService.BROADCAST_GPS_EVENT, ultimo.getAction());
		return ultimo.getParcelableExtra("Evento");
	}

	@Test
	public void guardaDifundeYEnviaLaNuevaUbicacionYAvisaSinGps() throws Exception {
		// ana signs up far from the test position, so at first she is missing from the list near
		// it.
		alta("ana", 40.4168, -3.7038);
		entrar("ana");
		// The stored location is three minutes older than the coming fix; by
		// reglaDeMejorUbicacion, a fix that much newer is taken whatever its accuracy.
		LandeliaApp.getRegistry().LastKnownLocation = fix(LAT, LON, 20, System.currentTimeMillis() - 3 * 60000);
		Robolectric.buildService(ZenkiuService.class).create();
		assertFalse(listaDeInvitado().contains("\"ana\""));

		gps().simulateLocation(fix(LAT + 0.01, LON, 20, System.currentTimeMillis()));
		esperar(() -> Registry.getLastLocation().getLatitude() == LAT + 0.01);
		assertEquals(LAT + 0.01, ultimoEvento().getLocation().getLatitude(), 1e-9);
		esperar(() -> {
			try {
				// 0.01 degree of latitude is about 1.11 km, which the server shows as 1,1 km.
				return listaDeInvitado().contains("\"Nick\":\"ana\",\"Foto\":\"foto_exemple.jpg\",\"FotoSector\":\"1\",\"Distancia\":\"1,1 km\"");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		esperar(() -> !ultimoEvento().getGpsConectado());
		NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("El GPS está desconectado", shadowOf(avisos).getAllNotifications().get(0).tickerText.toString());
	}

	@Test
	public void reglaDeMejorUbicacion() {
		ZenkiuService servicio = Robolectric.buildService(ZenkiuService.class).create().get();
		long t = System.currentTimeMillis();
		Location actual = fix(LAT, LON, 20, t);
		Location redMenosPrecisa = fix(LAT + 0.00072, LON, 50, t + 30000);
		redMenosPrecisa.setProvider(LocationManager.NETWORK_PROVIDER);
		Location redMasPrecisa = fix(LAT + 0.001, LON, 15, t + 1000);
		redMasPrecisa.setProvider(LocationManager.NETWORK_PROVIDER);

		// At about 111 km per degree of latitude, 0.00005° is about 6 m (under 10 m), 0.00072°
		// about 80 m (beyond a 50 m accuracy) and 0.00036° about 40 m (within it). Three minutes
		// apart counts as much newer or older. Accuracy 150 against 20 is refused even 1.1 km
		// away. The 80 m fix at accuracy 50 is refused when it comes from the network provider.
		assertTrue(servicio.esMejorUbicacion(actual, null));
		assertTrue("mucho más nueva", servicio.esMejorUbicacion(fix(LAT, LON, 500, t + 3 * 60000), actual));
		assertFalse("mucho más antigua", servicio.esMejorUbicacion(fix(LAT + 0.01, LON, 5, t - 3 * 60000), actual));
		assertFalse("a menos de 10 m", servicio.esMejorUbicacion(fix(LAT + 0.00005, LON, 5, t + 1000), actual));
		assertTrue("más precisa", servicio.esMejorUbicacion(fix(LAT + 0.001, LON, 5, t - 1000), actual));
		assertTrue("más nueva y algo más precisa", servicio.esMejorUbicacion(redMasPrecisa, actual));
		assertTrue("menos precisa, fuera de su error", servicio.esMejorUbicacion(fix(LAT + 0.00072, LON, 50, t + 30000), actual));
		assertFalse("menos precisa, dentro de su error", servicio.esMejorUbicacion(fix(LAT + 0.00036, LON, 50, t + 30000), actual));
		assertFalse("mucho menos precisa", servicio.esMejorUbicacion(fix(LAT + 0.01, LON, 150, t + 30000), actual));
		assertFalse("menos precisa y de otro proveedor", servicio.esMejorUbicacion(redMenosPrecisa, actual));
	}

	@Test
	public void ultimaUbicacionDelRegistroLuegoGpsLuegoRedLuegoGuardada() {
		Registry registro = LandeliaApp.getRegistry();
		assertEquals(null, Registry.getLastLocation());

		registro.setLastLocation(fix(1, 2, 30, 0));
		// Clearing LastKnownLocation makes getLastLocation look past it; with no provider fix, the
		// stored location comes back.
		registro.LastKnownLocation = null;
		assertEquals(1, Registry.getLastLocation().getLatitude(), 1e-6);

		Location red = fix(3, 4, 100, 0);
		red.setProvider(LocationManager.NETWORK_PROVIDER);
		gps().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, red);
		registro.LastKnownLocation = null;
		assertEquals(3, Registry.getLastLocation().getLatitude(), 1e-6);

		gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5, 6, 10, 0));
		registro.LastKnownLocation = null;
		assertEquals(5, Registry.getLastLocation().getLatitude(), 1e-6);

		// Once set, LastKnownLocation wins over both provider fixes.
		registro.LastKnownLocation = fix(7, 8, 10, 0);
		assertEquals(7, Registry.getLastLocation().getLatitude(), 1e-6);
	}
}
