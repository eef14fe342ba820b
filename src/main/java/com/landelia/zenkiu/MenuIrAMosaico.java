/*
 * Adds one "Amigos" item that opens MosaicoActivity to a menu, only when the current user is not a
 * guest.
 */
package com.landelia.zenkiu;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public class MenuIrAMosaico {
	
		public static void CreateMenu(final Menu menu, final Activity context)
		{

			// Any exception here is swallowed, so the menu is simply left without the item.
			try
			{
				if (!LandeliaApp.getRegistry().getCurrentUser().Invitado)
				{
					MenuItem mnuAmigos = menu.add(0, 2, 2, "Amigos");
					mnuAmigos.setIcon(R.drawable.zenkiu_amics);
					Intent i = new Intent(LandeliaApp.getAplicacion(),MosaicoActivity.class);
					mnuAmigos.setIntent(i);	
				}
			}
			catch(Exception e)
			{
				
			}			
		}

}
