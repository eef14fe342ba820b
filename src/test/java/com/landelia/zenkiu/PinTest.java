/*
 * Drives the PIN screen against the server. From the splash with a stored user, sending the SMS
 * makes Registry.getPin() hold the code, which the test types back in. A correct PIN closes the
 * screen, opens MosaicoActivity and clears the held PIN, and a later splash skips the PIN because
 * the current user's DemanarPIN is false. Confirming without a request, or with a wrong code,
 * shows a notice and keeps the screen open.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.landelia.zenkiu.negocio.Registry;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PinTest extends PruebaZenkiu {

	private static void confirmar(PinActivity pin, String codigo) {
		((EditText) pin.findViewById(R.id.txtPin)).setText(codigo);
		pin.findViewById(R.id.btnConfirmar).performClick();
	}

	private static PinActivity conTelefono(PinActivity pin) {
		// Returns once the number that alta signs up with is shown, so the user's data has reached
		// the screen.
		esperar(() -> texto(pin, R.id.txtTelefono).equals("600100200"));
		return pin;
	}

	@Test
	public void alArrancarPideElPinYConElPinDelSmsEntraYNoLoVuelveAPedir() throws Exception {
		alta("ana", LAT, LON);
		// With a stored user the splash logs in by itself and goes on to the PIN screen.
		Registry.setHayUsuarioPrevio(true);
		Registry.setUsuarioPrevioEmail("ana@correo.example");
		Registry.setUsuarioPrevioPassword("clave");
		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		PinActivity pin = conTelefono(siguiente(Robolectric.buildActivity(SplashActivity.class).setup().get()));

		pin.findViewById(R.id.btnEnviarSms).performClick();
		esperar(() -> Registry.getPin() != null);
		confirmar(pin, Registry.getPin());
		esperar(pin::isFinishing);
		assertEquals(MosaicoActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
		assertNull(Registry.getPin());

		SplashActivity otraVez = Robolectric.buildActivity(SplashActivity.class).setup().get();
		esperar(() -> shadowOf(otraVez).peekNextStartedActivity() != null);
		assertEquals(MosaicoActivity.class.getName(), shadowOf(otraVez).getNextStartedActivity().getComponent().getClassName());
		assertFalse(LandeliaApp.getRegistry().getCurrentUser().DemanarPIN);
	}

	@Test
	public void sinPinSolicitadoOConPinErroneoAvisa() {
		alta("ana", LAT, LON);
		entrar("ana");
		PinActivity pin = conTelefono(Robolectric.buildActivity(PinActivity.class).setup().get());
		confirmar(pin, "1234");
		assertEquals("Solicita un PIN", aviso());

		pin.findViewById(R.id.btnEnviarSms).performClick();
		esperar(() -> Registry.getPin() != null);
		// Appending a digit always gives a code that differs from the real one, e.g. 4821 becomes
		// 48219.
		confirmar(pin, Registry.getPin() + "9");
		assertEquals("PIN inválido", aviso());
		assertFalse(pin.isFinishing());
	}
}
