package com.landelia.zenkiu;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.landelia.zenkiu.negocio.Registry;

public class MenuOpciones {

	public static void CreateMenu(final Menu menu, final Activity context)
	{

		try
		{
			if (!LandeliaApp.getRegistry().getCurrentUser().Invitado)
			{
				MenuItem mnu1 = menu.add(0, 0, 0, "Mensajes");
				mnu1.setIcon(R.drawable.zenkiu_missatges);

				String url = 
						String.format("http://www.mobileapp.example/app/mostra_bustia.php?IdUsuari=%s&Visor=2&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().getCurrentUser().Signatura);

				Intent i = VistaWebActivity.getNavigatorIntent(url);
				mnu1.setIntent(i);


				MenuItem mnu32 = menu.add(0, 2, 2, "Radar");
				mnu32.setIcon(R.drawable.zenkiu_radar);

				LandeliaApp.getRegistry();
				i = VistaWebActivity.getNavigatorIntent(
						String.format("http://www.mobileapp.example/app/mostra_radar.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								Registry.getLastLocation().getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnu32.setIntent(i);


				MenuItem mnu31 = menu.add(0, 2, 2, "Guía");
				mnu31.setIcon(R.drawable.zenkiu_guia);
				i = VistaWebActivity.getNavigatorIntent(
						String.format("http://www.mobileapp.example/app/guia_gai.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnu31.setIntent(i);

				MenuItem mnuRastro = menu.add(0, 2, 2, "Recientes");
				mnuRastro.setIcon(R.drawable.zenki_perro);

				url = "http://www.mobileapp.example/app/mostra_recents.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2";

				i = VistaWebActivity.getNavigatorIntent(
						String.format(url,LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnuRastro.setIntent(i);


				MenuItem mnu34 = menu.add(0, 2, 2, "Mi perfil");
				mnu34.setIcon(R.drawable.zenkiu_id_card);
				i = VistaWebActivity.getNavigatorIntent(
						String.format("http://www.mobileapp.example/app/mostra_opcions.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnu34.setIntent(i);


				MenuItem mnu33 = menu.add(0, 2, 2, "Amigos");
				mnu33.setIcon(R.drawable.zenkiu_amics);
				url = "http://www.mobileapp.example/app/mostra_agenda.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2";

				
				i = VistaWebActivity.getNavigatorIntent(
						String.format(url,LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));
				mnu33.setIntent(i);				


				MenuItem mnu2 = menu.add(0, 2, 2, "Sugerencias");
				mnu2.setIcon(R.drawable.zenkiu_suggeriments);
				i = VistaWebActivity.getNavigatorIntent(
						String.format("http://www.mobileapp.example/app/mostra_nois_sugg.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2",
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura));

				mnu2.setIntent(i);

			}

			MenuItem mnu342 = menu.add(0, 2, 2, "Cambiar de usuario");
			mnu342.setIcon(R.drawable.zenkiu_changeuser);
			
			mnu342.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent i = new Intent();
					i.setClassName("com.landelia.zenkiu", "com.landelia.zenkiu.LoginActivity");
					context.startActivity(i);
					context.finish();
					return true;
				}
			});

			if (!LandeliaApp.getRegistry().getCurrentUser().Invitado)
			{
				MenuItem mnu35 = menu.add(0, 2, 2, "Ayuda");
				mnu35.setIcon(R.drawable.zenkiu_ajuda);

				String url = 
						String.format("http://www.mobileapp.example/app/mostra_ajuda.php?IdUsuari=%s&Lat=%s&Long=%s&Cinta=%s&AppPlataf=2", 
								LandeliaApp.getRegistry().getCurrentUser().IDUsuari,
								LandeliaApp.getRegistry().LastKnownLocation.getLatitude(),
								LandeliaApp.getRegistry().LastKnownLocation.getLongitude(),
								LandeliaApp.getRegistry().getCurrentUser().Signatura);

				Intent i = VistaWebActivity.getNavigatorIntent(
						String.format(url,LandeliaApp.getRegistry().getCurrentUser().IDUsuari));
				mnu35.setIntent(i);
			}
		}
		catch(Exception e)
		{

		}

	}

}
