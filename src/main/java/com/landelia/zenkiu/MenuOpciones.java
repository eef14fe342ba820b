/*
 * Builds the app's options menu. For a non-guest user it adds web-page items: each one's intent
 * comes from VistaWebActivity.getNavigatorIntent, with a URL built from the user id, the Signatura
 * value and, for most pages, the last known latitude and longitude. Every user also gets "Cambiar
 * de usuario", which reopens LoginActivity and closes the calling activity. Because the whole
 * method sits in one try block, an exception midway leaves the items added up to that point and
 * drops the rest.
 */
package com.landelia.zenkiu;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.landelia.zenkiu.negocio.Registry;

public class MenuOpciones {

	public static void CreateMenu(final Menu menu, final Activity context)
	{

		// If any lookup throws, for example reading a location that is not set, the empty catch
		// below discards it without logging.
		try
		{
			if (!LandeliaApp.getRegistry().getCurrentUser().Invitado)
			{
				// Only Mensajes uses id 0 and order 0; every later item shares id 2 and order 2,
				// so the items cannot be told apart by id.
				MenuItem mnuMensajes = menu.add(0, 0, 0, "Mensajes");
				mnuMensajes.setIcon(R.drawable.zenkiu_missatges);

				// The mailbox URL carries only the user id and Signatura, with no coordinates.
				String url = 
						String.format("http://www.mobileapp.example/app/mostra_bustia.php?IdUsuari=%s&Visor=2&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().getCurrentUser().Signatura);

				Intent i = VistaWebActivity.getNavigatorIntent(url);
				mnuMensajes.setIntent(i);


				MenuItem mnuRadar = menu.add(0, 2, 2, "Radar");
				mnuRadar.setIcon(R.drawable.zenkiu_radar);

				// The latitude here comes from Registry.getLastLocation() while the longitude
				// comes from the LastKnownLocation field; the other pages read both from that
				// field.
				i = VistaWebActivity.getNavigatorIntent(
						String.format("http://www.mobileapp.example/app/mostra_radar.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								Registry.getLastLocation().getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnuRadar.setIntent(i);


				MenuItem mnuGuia = menu.add(0, 2, 2, "Guía");
				mnuGuia.setIcon(R.drawable.zenkiu_guia);
				i = VistaWebActivity.getNavigatorIntent(
						String.format("http://www.mobileapp.example/app/guia_gai.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnuGuia.setIntent(i);

				MenuItem mnuRastro = menu.add(0, 2, 2, "Recientes");
				mnuRastro.setIcon(R.drawable.zenki_perro);

				// The template goes into url first and is filled by String.format below with the
				// same four values, in order: id, latitude, longitude, Signatura.
				url = "http://www.mobileapp.example/app/mostra_recents.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2";

				i = VistaWebActivity.getNavigatorIntent(
						String.format(url,LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnuRastro.setIntent(i);


				MenuItem mnuPerfil = menu.add(0, 2, 2, "Mi perfil");
				mnuPerfil.setIcon(R.drawable.zenkiu_id_card);
				i = VistaWebActivity.getNavigatorIntent(
						String.format("http://www.mobileapp.example/app/mostra_opcions.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnuPerfil.setIntent(i);


				MenuItem mnuAmigos = menu.add(0, 2, 2, "Amigos");
				mnuAmigos.setIcon(R.drawable.zenkiu_amics);
				url = "http://www.mobileapp.example/app/mostra_agenda.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2";

				
				i = VistaWebActivity.getNavigatorIntent(
						String.format(url,LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));
				mnuAmigos.setIntent(i);				


				MenuItem mnuSugerencias = menu.add(0, 2, 2, "Sugerencias");
				mnuSugerencias.setIcon(R.drawable.zenkiu_suggeriments);
				i = VistaWebActivity.getNavigatorIntent(
						String.format("http://www.mobileapp.example/app/mostra_nois_sugg.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnuSugerencias.setIntent(i);

			}

			// Added outside the guest check, so guests see this item too, and only this one from
			// the method.
			MenuItem mnuCambiarUsuario = menu.add(0, 2, 2, "Cambiar de usuario");
			mnuCambiarUsuario.setIcon(R.drawable.zenkiu_changeuser);
			
			// Starting LoginActivity by explicit package and class name, then finishing the
			// caller, means Back from the login screen does not return to this activity; returning
			// true marks the click as handled.
			mnuCambiarUsuario.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent i = new Intent();
					i.setClassName("com.landelia.zenkiu", "com.landelia.zenkiu.LoginActivity");
					context.startActivity(i);
					context.finish();
					return true;
				}
			});

			// Help is checked again separately, so it appears after "Cambiar de usuario" and only
			// for non-guests.
			if (!LandeliaApp.getRegistry().getCurrentUser().Invitado)
			{
				MenuItem mnuAyuda = menu.add(0, 2, 2, "Ayuda");
				mnuAyuda.setIcon(R.drawable.zenkiu_ajuda);

				// The full URL, with all four values filled in, is built here before being passed
				// to the navigator intent.
				String url = 
						String.format("http://www.mobileapp.example/app/mostra_ajuda.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2", 
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura);

				Intent i = VistaWebActivity.getNavigatorIntent(
						String.format(url,LandeliaApp.getRegistry().getCurrentUser().IDUsuari));
				mnuAyuda.setIntent(i);
			}
		}
		catch(Exception e)
		{

		}

	}

}
