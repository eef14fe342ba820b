/*
 * Shows a two-button dialog with the given text. The positive button opens the application's
 * Market details page through an ACTION_VIEW intent built from the package name, and the negative
 * button only closes the dialog.
 */
package com.landelia.zenkiu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the user to rate the application in the Market.
 */
public class AppRaterDialog {
	private final static String APP_PNAME = "com.landelia.zenkiu";

	public static void showRateDialog(final Activity p_Actividad, String p_Texto) {
		new AlertDialog.Builder(p_Actividad)
				.setTitle("Valora Zenkiu")
				.setMessage(p_Texto)
				.setPositiveButton("Valorar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						p_Actividad.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
						dialog.dismiss();
					}
				})
				.setNegativeButton("Ahora no", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}
}
