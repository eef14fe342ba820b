/*
 * Fills the sign-up form on RegistroActivity and checks what it accepts. formulario sets a GPS fix
 * and the text fields. deslizar opens a slider by its button, then finds its SeekBar and Aceptar
 * button by walking the dialog's views with buscar. One test signs up with slider values and a
 * rotated gallery photo, one returns a camera result to a recreated screen, and one walks through
 * the notices for empty fields, different passwords and a nick already taken.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.landelia.zenkiu.negocio.Repository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class RegistroTest extends PruebaZenkiu {

	private RegistroActivity formulario(String nick, String clave, String repetida) {
		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		RegistroActivity registro = Robolectric.buildActivity(RegistroActivity.class).setup().get();
		escribir(registro, R.id.txtNick, nick);
		escribir(registro, R.id.txtEmail, nick + "@correo.example");
		escribir(registro, R.id.txtPassword, clave);
		escribir(registro, R.id.txtRepetirPassword, repetida);
		escribir(registro, R.id.txtTelefono, "600300400");
		return registro;
	}

	private static void escribir(Activity actividad, int id, String texto) {
		((EditText) actividad.findViewById(id)).setText(texto);
	}

	/** The first view of that class under the given one, or the button with that text. */
	private static <T extends View> T buscar(View vista, Class<T> clase, String texto) {
		// When a text is given the view is cast to Button, so texto must be null for any class
		// that is not a Button. The search goes depth first and returns the first match, or null
		// if there is none.
		if (clase.isInstance(vista) && (texto == null || texto.equals(((Button) vista).getText().toString())))
			return clase.cast(vista);
		if (vista instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				T encontrada = buscar(((ViewGroup) vista).getChildAt(i), clase, texto);
				if (encontrada != null)
					return encontrada;
			}
		return null;
	}

	/** Opens a slider with its button, moves it to that step and accepts. */
	private static void deslizar(Activity actividad, int boton, int paso) {
		actividad.findViewById(boton).performClick();
		View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		buscar(dialogo, SeekBar.class, null).setProgress(paso);
		buscar(dialogo, Button.class, "Aceptar").performClick();
	}

	@Test
	public void altaConDeslizadoresYFotoGiradaEntraYSubeLaFoto() throws Exception {
		RegistroActivity registro = formulario("dani", "clave", "clave");
		// By these asserts, weight step 25 reads 75 and height step 30 reads 180; date step 0 is
		// the slider's minimum, a hundred years before today.
		deslizar(registro, R.id.btnPeso, 25);
		deslizar(registro, R.id.btnEstatura, 30);
		deslizar(registro, R.id.btnFechaNacimiento, 0);
		assertEquals("75", texto(registro, R.id.txtPeso));
		assertEquals("180", texto(registro, R.id.txtEstatura));
		Calendar hace100 = Calendar.getInstance();
		hace100.add(Calendar.YEAR, -100);
		// Formatted as the screen shows the date, dd/MM/yyyy, so the two can be compared as text.
		String nacimiento = DateFormat.format("dd/MM/yyyy", hace100).toString();
		assertEquals(nacimiento, texto(registro, R.id.txtFechaNacimiento));

		elegirDeGaleria(registro, 40, 20);
		// Rotating the 40x20 picture before signing up is why the served photo measures 20 wide by
		// 40 high.
		registro.findViewById(R.id.btnRotar).performClick();
		registro.findViewById(R.id.btnRegistrarse).performClick();
		esperar(registro::isFinishing);
		assertEquals(MosaicoActivity.class.getName(), shadowOf(registro).getNextStartedActivity().getComponent().getClassName());
		assertEquals(nacimiento, Repository.validateUser("dani", "clave").Usuario.Naixement);
		assertArrayEquals(new int[] { 20, 40 }, tamanoFoto("dani"));
	}

	@Test
	public void recreadaTrasLaCamaraAvisaYLaFotoElegidaSeMuestra() throws Exception {
		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		// The camera result reaches a recreated screen, which shows an Aviso notice instead of a
		// photo; a gallery pick afterwards still sets the button's image.
		RegistroActivity registro = fotoTrasRecrear(Robolectric.buildActivity(RegistroActivity.class).setup().get());
		assertEquals("Aviso", aviso());
		assertTrue(mensaje().startsWith("No se ha podido recuperar la imagen"));

		elegirDeGaleria(registro, 40, 20);
		ImageButton foto = registro.findViewById(R.id.btnGetImage);
		esperar(() -> foto.getDrawable() != null);
	}

	@Test
	public void avisaDeCamposVaciosClavesDistintasYRechazoDelServidor() {
		// ana already exists on the server, so the last step meets the refusal for a nick in use.
		alta("ana", LAT, LON);
		RegistroActivity registro = formulario("ana", "clave", "otra");
		registro.findViewById(R.id.btnRegistrarse).performClick();
		assertEquals("Debe cubrir todos los campos para realizar el registro", mensaje());

		escribir(registro, R.id.txtPeso, "70");
		registro.findViewById(R.id.btnPeso).performClick();
		View pesos = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Weight 70 sits at step 20, as 25 reads 75 in the other test: weight steps count from 50.
		assertEquals(20, buscar(pesos, SeekBar.class, null).getProgress());
		buscar(pesos, Button.class, "Aceptar").performClick();
		assertEquals("70", texto(registro, R.id.txtPeso));
		escribir(registro, R.id.txtEstatura, "175");
		registro.findViewById(R.id.btnRegistrarse).performClick();
		assertEquals("Las contraseñas no son iguales.", mensaje());

		escribir(registro, R.id.txtRepetirPassword, "clave");
		registro.findViewById(R.id.btnRegistrarse).performClick();
		esperar(() -> mensaje().equals("El nick ya está en uso"));
		assertEquals(null, shadowOf(registro).getNextStartedActivity());
	}
}
