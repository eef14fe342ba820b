/*
 * Tests the login screen against the server. Correct credentials are saved as the previous user,
 * set a non-guest current user with a positive id, and open the grid while the login screen
 * finishes. A wrong password shows the server's own message, saves nothing and starts no activity.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.landelia.zenkiu.negocio.Registry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends PruebaZenkiu {

	/**
	 * Fills both fields and presses the button on a freshly created screen, then returns it so the
	 * caller can check what it started or showed.
	 */
	private LoginActivity acceder(String usuario, String clave) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txtUsername)).setText(usuario);
		((EditText) login.findViewById(R.id.txtPassword)).setText(clave);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	@Test
	public void credencialesCorrectasSeGuardanYAbrenElMosaico() throws Exception {
		alta("ana", LAT, LON);
		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		// The login uses the e-mail address, and exactly what was typed is stored as the previous
		// user.
		LoginActivity login = acceder("ana@correo.example", "clave");

		MosaicoActivity mosaico = siguiente(login);
		assertTrue(login.isFinishing());
		assertTrue(Registry.getHayUsuarioPrevio());
		assertEquals("ana@correo.example", Registry.getUsuarioPrevioEmail());
		assertEquals("clave", Registry.getUsuarioPrevioPassword());
		assertFalse(LandeliaApp.getRegistry().getCurrentUser().Invitado);
		assertTrue(LandeliaApp.getRegistry().getCurrentUser().IDUsuari > 0);
		assertFalse(mosaico.isFinishing());
	}

	@Test
	public void claveErroneaMuestraElMensajeDelServidor() {
		alta("ana", LAT, LON);
		LoginActivity login = acceder("ana", "otra");

		assertEquals("Error de validación", aviso());
		assertEquals("El usuario o la contraseña no son correctos",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A rejected login must leave no previous user stored and start no screen.
		assertFalse(Registry.getHayUsuarioPrevio());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
