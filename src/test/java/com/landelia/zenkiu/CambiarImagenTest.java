/*
 * Tests the change-photo screen for a logged-in user. The current photo loads, registering without
 * a photo warns, and a photo lost across recreation reports that it could not be retrieved. A
 * 40x20 gallery picture rotated once is uploaded.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CambiarImagenTest extends PruebaZenkiu {

	@Test
	public void muestraLaFotoActualYSubeLaElegidaGirada() throws Exception {
		alta("ana", LAT, LON);
		entrar("ana");
		CambiarImagenActivity cambio = Robolectric.buildActivity(CambiarImagenActivity.class).setup().get();
		assertEquals("Toca para capturar una foto", texto(cambio, R.id.lblToqueParaContinuar));
		ImageButton foto = cambio.findViewById(R.id.btnGetImage);
		esperar(() -> foto.getDrawable() != null);

		cambio.findViewById(R.id.btnRegistrarse).performClick();
		assertEquals("Aviso", aviso());
		assertEquals("Añade o captura primero una foto.", mensaje());

		fotoTrasRecrear(cambio);
		esperar(() -> mensaje().startsWith("No se ha podido recuperar la imagen"));

		elegirDeGaleria(cambio, 40, 20);
		cambio.findViewById(R.id.btnRotar).performClick();
		cambio.findViewById(R.id.btnRegistrarse).performClick();
		esperar(cambio::isFinishing);
		// One rotation swaps the sides: the 40 wide by 20 high picture is stored on the server as
		// 20 by 40.
		assertArrayEquals(new int[] { 20, 40 }, tamanoFoto("ana"));
	}
}
