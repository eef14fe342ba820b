/*
 * Tests the nearby-users grid. It loads a first page with distances, online badges, photos and a
 * header count. A pull at the end loads more, and a pull at the top with Neteja set reloads from
 * the start, brings a newcomer first and raises the rate dialog. Tapping a photo opens the profile
 * page. It also covers a disabled GPS provider, a missing location and a stopped server.
 */
package com.landelia.zenkiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.landelia.zenkiu.dto.EventoGps;
import com.landelia.zenkiu.dto.User;
import com.landelia.zenkiu.negocio.Repository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MosaicoTest extends PruebaZenkiu {

	private static MosaicoAdapter adaptador(MosaicoActivity mosaico) {
		return (MosaicoAdapter) mosaico.m_List.getAdapter();
	}

	/** A finger pull on the grid from one height to another. */
	private static void tirar(PullToRefreshGridView rejilla, float desde, float hasta) {
		// Sends a down event, ten moves 10 ms apart and an up event. From 400 to 100 the moves
		// pass 370, 340 and so on down to 100, an upward drag that pulls from the bottom; from 50
		// to 350 the drag is downward and pulls from the top.
		long t = SystemClock.uptimeMillis();
		rejilla.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, desde, 0));
		for (int i = 1; i <= 10; i++)
			rejilla.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, desde + (hasta - desde) * i / 10, 0));
		rejilla.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, hasta, 0));
	}

	/** Waits for every shown cell's photo and checks that it has the size that the server serves. */
	private static void fotosServidas(GridView rejilla, int[] servida) {
		for (int i = 0; i < rejilla.getChildCount(); i++) {
			ImageView foto = (ImageView) rejilla.getChildAt(i).findViewById(R.id.foto);
			// Each cell's photo is loaded in the background, so the test polls until a drawable is
			// set before checking the bitmap size.
			esperar(() -> foto.getDrawable() != null);
			Bitmap bitmap = ((BitmapDrawable) foto.getDrawable()).getBitmap();
			assertArrayEquals(servida, new int[] { bitmap.getWidth(), bitmap.getHeight() });
		}
	}

	@Test
	public void cercanosConFotosInsigniasRecargaYMas() throws Exception {
		alta("ana", LAT, LON);
		for (int i = 1; i <= 29; i++)
			alta("vecino" + i, LAT + i * 0.001, LON);
		// All of them keep the default photo: the cells load one key at once
		int[] servida = tamanoFoto("vecino1");
		User ana = entrar("ana");
		MosaicoActivity mosaico = Robolectric.buildActivity(MosaicoActivity.class).setup().get();
		GridView rejilla = mosaico.m_List;
		esperar(() -> adaptador(mosaico) != null && rejilla.getChildCount() > 0);

		// The first page holds 28 of the 29 neighbours; the 29th only comes with the pull at the
		// end.
		assertEquals(28, adaptador(mosaico).getCount());
		assertEquals("vecino1", adaptador(mosaico).data.get(0).Nick);
		// vecino1 lies 0.001 degrees of latitude away, which is about 111.2 km per degree times
		// 0.001, and is shown as "111 m".
		assertEquals("111 m", adaptador(mosaico).data.get(0).Distancia);
		fotosServidas(rejilla, servida);
		View celda = rejilla.getChildAt(0);
		assertEquals(View.VISIBLE, celda.findViewById(R.id.online).getVisibility());
		assertEquals(View.GONE, celda.findViewById(R.id.pendingmessages).getVisibility());
		// All 28 users on the page are counted as connected.
		assertEquals("28 conectados", texto(mosaico, R.id.lbl0));
		assertEquals(R.drawable.ico_sts_recent,
				shadowOf(((ImageView) mosaico.findViewById(R.id.ico0)).getDrawable()).getCreatedFromResId());

		// The pull only loads more once the last item is on screen, so the test scrolls there
		// first and waits.
		rejilla.setSelection(27);
		esperar(() -> mosaico.pullGrid.isLastItemVisible());
		tirar(mosaico.pullGrid, 400, 100);
		esperar(() -> adaptador(mosaico).getCount() == 29);

		// The newcomer is only 0.0001 degrees of longitude from the user, closer than vecino1, so
		// after the reload it must come first.
		alta("recien", LAT, LON + 0.0001);
		rejilla.setSelection(0);
		esperar(() -> rejilla.getFirstVisiblePosition() == 0);
		// Setting Neteja on the current user makes the next top pull a full reload, which then
		// picks up the newcomer.
		ana.Neteja = true;
		tirar(mosaico.pullGrid, 50, 350);
		esperar(() -> adaptador(mosaico).data.get(0).Nick.equals("recien"));
		fotosServidas(rejilla, servida);
		// After the reload the rate dialog is showing, and its positive button must open the
		// Market page.
		assertEquals("Valora Zenkiu", aviso());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar(() -> shadowOf(mosaico).peekNextStartedActivity() != null);
		assertEquals("market://details?id=com.landelia.zenkiu", shadowOf(mosaico).getNextStartedActivity().getDataString());

		esperar(() -> rejilla.getChildAt(0) != null);
		rejilla.getChildAt(0).findViewById(R.id.foto).performClick();
		Intent perfil = shadowOf(mosaico).getNextStartedActivity();
		assertEquals(VistaWebActivity.class.getName(), perfil.getComponent().getClassName());
		// The profile URL carries the tapped user's ID as Referencia and the viewer's id and
		// signature.
		assertTrue(perfil.getStringExtra("url").contains("/app/mostra.php?Referencia=" + adaptador(mosaico).data.get(0).ID
				+ "&Visor=" + ana.IDUsuari + "&Cinta=" + ana.Signatura));
	}

	@Test
	public void sinGpsAvisaYUnaUbicacionDelServicioLaRecarga() {
		alta("ana", LAT, LON);
		alta("bea", LAT + 0.01, LON);
		entrar("ana");
		// With the GPS provider off before creation, the grid stays hidden under the "Se necesita
		// GPS" header.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MosaicoActivity mosaico = Robolectric.buildActivity(MosaicoActivity.class).setup().get();
		assertEquals("Se necesita GPS", texto(mosaico, R.id.lblCabeceraAviso));
		assertEquals(View.GONE, mosaico.pullGrid.getVisibility());

		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A GPS event broadcast from ZenkiuService with a fix is enough to load the grid; bea is
		// the single other user near it.
		app.sendBroadcast(new Intent(ZenkiuService.BROADCAST_GPS_EVENT).putExtra("Evento",
				new EventoGps(true, fix(LAT, LON, 10, System.currentTimeMillis()))));
		esperar(() -> adaptador(mosaico) != null && adaptador(mosaico).getCount() == 1);
		assertEquals(View.VISIBLE, mosaico.pullGrid.getVisibility());
	}

	@Test
	public void sinUbicacionEsperaAQueLlegueUna() {
		alta("ana", LAT, LON);
		// validateUser sets the current user, but no fix has been given, so the grid waits for a
		// location instead of asking the server.
		assertTrue(Repository.validateUser("ana", "clave").Validado);
		MosaicoActivity mosaico = Robolectric.buildActivity(MosaicoActivity.class).setup().get();
		assertEquals("Esperando", texto(mosaico, R.id.lblCabeceraAviso));
		assertEquals(View.GONE, mosaico.pullGrid.getVisibility());
	}

	@Test
	public void sinServidorAvisaYAtrasPideConfirmacion() {
		alta("ana", LAT, LON);
		entrar("ana");
		servidor.stop();
		MosaicoActivity mosaico = Robolectric.buildActivity(MosaicoActivity.class).setup().get();
		// Without the server, the failed friend request is reported as a toast, not a dialog.
		esperar(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se ha podido conectar"));

		mosaico.onBackPressed();
		AlertDialog confirmacion = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirmacion).getMessage().toString().contains("¿Estás seguro?"));
		// Confirming the exit finishes the grid and stops ZenkiuService as well.
		confirmacion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar(() -> mosaico.isFinishing());
		assertEquals(ZenkiuService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
