/*
 * Opens VistaWebActivity on the options page for a logged-in user and drives its WebViewClient by
 * hand, since Robolectric's WebView loads no pages itself. The photo panel shows on the options
 * page and hides on another page. The back key goes back in the page history while the activity
 * stays open, and the options menu holds only the way back to MosaicoActivity.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landelia.zenkiu.negocio.Repository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class VistaWebTest extends PruebaZenkiu {
	private static final String OPCIONES = "http://www.mobileapp.example/app/mostra_opcions.php?IdUsuari=1001";
	private static final String FICHA = "http://www.mobileapp.example/app/mostra.php?Referencia=1002";

	@Test
	public void cargaSuPaginaConPanelDeFotoSoloEnOpcionesYAtrasRecorreElHistorial() {
		alta("ana", LAT, LON);
		// Validating logs ana in, so the screen starts with a current user.
		assertTrue(Repository.validateUser("ana", "clave").Validado);
		VistaWebActivity web = Robolectric.buildActivity(VistaWebActivity.class, VistaWebActivity.getNavigatorIntent(OPCIONES))
				.setup().get();
		WebView visor = web.findViewById(R.id.webView1);
		assertEquals(OPCIONES, shadowOf(visor).getLastLoadedUrl());
		View panel = web.findViewById(R.id.panelCambiarImagen);
		WebViewClient cliente = shadowOf(visor).getWebViewClient();
		cliente.onPageStarted(visor, OPCIONES, null);
		cliente.onPageFinished(visor, OPCIONES);
		assertEquals(View.VISIBLE, panel.getVisibility());
		web.findViewById(R.id.btnMostrarPanelImagen).performClick();
		assertEquals(CambiarImagenActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

		// Two history entries give the view a page to go back to, so the back key is spent on
		// goBack and the activity does not finish.
		shadowOf(visor).pushEntryToHistory(OPCIONES);
		shadowOf(visor).pushEntryToHistory(FICHA);
		cliente.onPageStarted(visor, FICHA, null);
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(visor).getGoBackInvocations());
		assertFalse(web.isFinishing());

		// Without a location only the way back to the grid is offered
		RoboMenu menu = new RoboMenu(web);
		web.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals("Amigos", menu.getItem(0).getTitle());
		assertEquals(MosaicoActivity.class.getName(), menu.getItem(0).getIntent().getComponent().getClassName());
	}
}
