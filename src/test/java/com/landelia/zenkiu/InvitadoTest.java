/*
 * Tests guest use. Entering as a guest opens the nearby grid with the current user marked
 * Invitado, and tapping a photo asks the guest to register instead of opening a profile. The
 * options menu holds only "Cambiar de usuario". A MosaicoActivity opened straight from an intent
 * with no saved user also gets that one-item menu.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class InvitadoTest extends PruebaZenkiu {

	@Test
	public void invitadoVeLaCuadriculaPeroNoLosPerfiles() throws Exception {
		alta("bea", LAT + 0.01, LON);
		alta("carla", LAT + 0.02, LON);
		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnInvitado).performClick();

		MosaicoActivity mosaico = siguiente(login);
		assertTrue(LandeliaApp.getRegistry().getCurrentUser().Invitado);
		GridView rejilla = mosaico.m_List;
		// Two other users were added near the fix, so exactly two cells are expected once the
		// adapter is set.
		esperar(() -> rejilla.getAdapter() != null && rejilla.getChildCount() == 2);
		rejilla.getChildAt(0).findViewById(R.id.foto).performClick();
		assertEquals("Regístrate en Zenkiu", aviso());

		RoboMenu menu = new RoboMenu(mosaico);
		mosaico.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals("Cambiar de usuario", menu.getItem(0).getTitle());
	}

	@Test
	public void sinUsuarioGuardadoElMosaicoDeLaNotificacionEsDeInvitado() throws Exception {
		gps().simulateLocation(fix(LAT, LON, 20, System.currentTimeMillis()));
		// Opening the grid with no login at all must still treat the user as a guest, as when it
		// is reached from a notification.
		MosaicoActivity mosaico = lanzar(new Intent(app, MosaicoActivity.class));
		RoboMenu menu = new RoboMenu(mosaico);
		mosaico.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
	}
}
