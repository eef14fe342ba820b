package com.landelia.zenkiu;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.landelia.zenkiu.dto.User;
import com.landelia.zenkiu.negocio.Repository;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

	/** Logs the user in as the app does, with a GPS fix at the test's position. */
	protected User entrar(String nick) {
		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		assertTrue(Repository.validateUser(nick, "clave").Validado);
		return LandeliaApp.getRegistry().getCurrentUser();
	}

	/** The title of the newest notice, once one is shown. */
	protected static String aviso() {
		esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	protected static String mensaje() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The device's gallery: one picture, whose file the picker's content URI resolves to. */
	public static class Galeria extends ContentProvider {
		String ruta;

		public Cursor query(Uri uri, String[] proyeccion, String seleccion, String[] args, String orden) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { ruta });
			return cursor;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues valores) {
			return null;
		}

		public int delete(Uri uri, String seleccion, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues valores, String seleccion, String[] args) {
			return 0;
		}
	}

	/** Picks a black JPEG of that size from the gallery, as the picker that the activity started would. */
	protected void elegirDeGaleria(Activity actividad, int ancho, int alto) throws Exception {
		File fichero = new File(app.getFilesDir(), "galeria.jpg");
		ImageIO.write(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB), "jpg", fichero);
		Robolectric.buildContentProvider(Galeria.class).create("galeria").get().ruta = fichero.getPath();
		actividad.onContextItemSelected(new RoboMenuItem(R.id.mnu_foto_archivo));
		shadowOf(actividad).receiveResult(shadowOf(actividad).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://galeria/imagen/1")));
	}

	/**
	 * Starts the camera from the screen; its OK reaches the screen that the system recreated
	 * meanwhile, before that one is laid out.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T fotoTrasRecrear(T actividad) {
		actividad.onContextItemSelected(new RoboMenuItem(R.id.mnu_foto_camara));
		int peticion = shadowOf(actividad).getNextStartedActivityForResult().requestCode;
		T recreada = (T) Robolectric.buildActivity(actividad.getClass()).create().start().get();
		shadowOf(recreada).callOnActivityResult(peticion, Activity.RESULT_OK, null);
		return recreada;
	}

	/** The size of the user's photo as the server serves it. */
	protected static int[] tamanoFoto(String usuario) throws Exception {
		User u = Repository.validateUser(usuario, "clave").Usuario;
		BufferedImage foto = ImageIO.read(new URL(Repository.getFotoUrl(u.FotoSector, u.Foto)));
		return new int[] { foto.getWidth(), foto.getHeight() };
	}

	protected static String texto(Activity actividad, int id) {
		return ((TextView) actividad.findViewById(id)).getText().toString();
	}

	/** Waits for the activity to start another one, then launches it. */
	protected static <T extends Activity> T siguiente(Activity actividad) throws Exception {
		esperar(() -> shadowOf(actividad).peekNextStartedActivity() != null);
		return lanzar(shadowOf(actividad).getNextStartedActivity());
	}

	/** Launches the activity that an intent of the app names, as the device would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T lanzar(Intent intent) throws Exception {
		Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(clase, intent).setup().get();
	}
}
