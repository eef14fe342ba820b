/*
 * Tests the grid's options menu for a logged-in user by clicking each item in turn. The titles and
 * their order are checked. "Cambiar de usuario" returns to LoginActivity and finishes the grid.
 * Every other item opens VistaWebActivity with a URL that carries the user's id and signature and,
 * except for the first item, the test location.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.landelia.zenkiu.dto.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuOpcionesTest extends PruebaZenkiu {

	@Test
	public void cadaOpcionAbreSuPaginaYCambiarDeUsuarioVuelveAlLogin() {
		alta("ana", LAT, LON);
		User ana = entrar("ana");
		MosaicoActivity mosaico = Robolectric.buildActivity(MosaicoActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(mosaico);
		mosaico.onCreateOptionsMenu(menu);

		List<String> titulos = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titulos.add(menu.getItem(i).getTitle().toString());
			((RoboMenuItem) menu.getItem(i)).click();
			// Each click must start exactly one activity, which is taken from the queue here so
			// the next item's check sees only its own.
			Intent pagina = shadowOf(mosaico).getNextStartedActivity();
			if (menu.getItem(i).getTitle().equals("Cambiar de usuario")) {
				assertEquals(LoginActivity.class.getName(), pagina.getComponent().getClassName());
				assertTrue(mosaico.isFinishing());
				continue;
			}
			String url = pagina.getStringExtra("url");
			assertEquals(VistaWebActivity.class.getName(), pagina.getComponent().getClassName());
			assertTrue(url, url.contains("IdUsuari=" + ana.IDUsuari) && url.contains("Cinta=" + ana.Signatura));
			// The first item, "Mensajes", is the only one whose URL is not required to carry Lat
			// and Long.
			assertTrue(url, i == 0 || url.contains("Lat=" + LAT + "&Long=" + LON));
		}
		assertEquals(Arrays.asList("Mensajes", "Radar", "Guía", "Recientes", "Mi perfil", "Amigos", "Sugerencias",
				"Cambiar de usuario", "Ayuda"), titulos);
	}
}
