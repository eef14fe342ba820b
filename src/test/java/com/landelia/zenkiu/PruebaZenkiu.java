package com.landelia.zenkiu;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.landelia.zenkiu.negocio.Repository;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.function.BooleanSupplier;

import stubs.server.ServidorZenkiu;

/**
 * Runs the app under Robolectric against the stub server, started on a free port and reached
 * through the JVM's HTTP proxy settings, as the start run does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaZenkiu {
	protected static final double LAT = 41.3825, LON = 2.1769;
	protected ServidorZenkiu servidor;
	protected LandeliaApp app;

	@Before
	public void arrancarServidor() throws Exception {
		servidor = new ServidorZenkiu(0);
		servidor.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servidor.getPort()));
		app = (LandeliaApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void pararServidor() {
		servidor.stop();
	}

	/** Runs the main looper, where background tasks post their results, until the condition holds. */
	protected static void esperar(BooleanSupplier condicion) {
		long limite = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean())
				return;
			if (System.currentTimeMillis() > limite)
				fail("No se cumplió la condición a tiempo");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected ShadowLocationManager gps() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/** A GPS fix, as the device's receiver would give it. */
	protected static Location fix(double lat, double lon, float precision, long tiempo) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(precision);
		l.setTime(tiempo);
		return l;
	}

	/** A user signed up on the server at that position, with the password "clave". */
	protected void alta(String nick, double lat, double lon) {
		assertTrue(Repository.signUpUser(nick, nick + "@correo.example", "clave", "600100200", "01/01/1990", "175", "70", 1,
				1, 1, "Hola", lat, lon).Success);
	}

	/** Launches the activity that an intent of the app names, as the device would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T lanzar(Intent intent) throws Exception {
		Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(clase, intent).setup().get();
	}
}
