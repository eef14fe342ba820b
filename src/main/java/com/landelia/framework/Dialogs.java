package com.landelia.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Notices with a single "Aceptar" button.
 */
public class Dialogs {

	public static void MostrarAviso(Context p_Contexto, String p_Titulo, String p_Mensaje) {
		MostrarAviso(p_Contexto, p_Titulo, p_Mensaje, null);
	}

	/**
	 * With a listener the notice can only be closed through its button, which runs the listener.
	 */
	public static void MostrarAviso(Context p_Contexto, String p_Titulo, String p_Mensaje, DialogInterface.OnClickListener p_Listener) {
		new AlertDialog.Builder(p_Contexto)
				.setTitle(p_Titulo)
				.setMessage(p_Mensaje)
				.setCancelable(p_Listener == null)
				.setPositiveButton("Aceptar", p_Listener)
				.show();
	}

	/**
	 * Shows the notice once the current callback (a WebViewClient or onActivityResult) has
	 * returned.
	 */
	public static void MostrarAvisoDelayed(final Activity p_Actividad, final String p_Titulo, final String p_Mensaje) {
		new Handler(p_Actividad.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!p_Actividad.isFinishing())
					MostrarAviso(p_Actividad, p_Titulo, p_Mensaje);
			}
		});
	}
}
