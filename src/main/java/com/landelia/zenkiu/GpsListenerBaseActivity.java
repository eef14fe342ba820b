/*
 * Base for screens that need a GPS fix. Subclasses supply the layout and the show, hide and update
 * hooks, and this class switches between their content and a shared notice panel. onResume
 * registers a receiver for the service's GPS broadcast and checks the provider; onPause
 * unregisters it. Each broadcast maps onto a LocationListener callback: GPS off shows a notice
 * with a settings button, and a fix is stored in the registry and passed to posicionActualizada
 * through refrescarPosicion.
 */
package com.landelia.zenkiu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landelia.zenkiu.dto.EventoGps;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public abstract class GpsListenerBaseActivity extends Activity implements LocationListener {
	/**
	 * Set true when the provider is enabled or a location is stored, and false when the provider
	 * is disabled.
	 */
	public Boolean EscuchandoUbicacion = false;
	/**
	 * Number of onLocationChanged callers currently blocked on lock, used to drop all but the last
	 * of a burst.
	 */
	public int esperando = 0;
	ReentrantLock lock = new ReentrantLock();
	IntentFilter mIntentFilter;
	LinearLayout ventanaAviso;
	TextView lblTituloAviso, lblMensajeAviso;
	Button btnDialogo;

	public void iniciarEscucha() {
		EscuchandoUbicacion = true;
	}

	private void MostrarAviso(String header, String text, boolean mostrarBoton) {
		lblTituloAviso.setText(header);
		lblMensajeAviso.setText(text);
		if (mostrarBoton)
			btnDialogo.setVisibility(View.VISIBLE);
		else
			btnDialogo.setVisibility(View.GONE);
		ventanaAviso.setVisibility(View.VISIBLE);
		ocultarContenido();
	}

	protected void mostrarAvisoEsperandoUbicacion() {
		if (LandeliaApp.getRegistry().LastKnownLocation == null) {
			ocultarContenido();
			MostrarAviso("Esperando", "Esperando a recibir una ubicación del GPS.", false);
		} else
			refrescarPosicion();
	}

	protected void mostrarNoHayGps() {
		ocultarContenido();
		MostrarAviso("Se necesita GPS",
				"Zenkiu requiere que el GPS se encuentre activado para funcionar correctamente. Por favor activa el GPS.", true);
	}

	public void mostrarSettingsGps() {
		// muestra la ventana de config del GPS
		startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setView has to install a layout that contains the notice views before the findViewById
		// calls below.
		setView();
		ventanaAviso=(LinearLayout)findViewById(R.id.dlgAviso);
		lblTituloAviso=(TextView)findViewById(R.id.lblCabeceraAviso);
		lblMensajeAviso=(TextView)findViewById(R.id.lblTxtAviso);
		btnDialogo=(Button)findViewById(R.id.btnConfigurarGps);
		ventanaAviso.setVisibility(View.INVISIBLE);
		btnDialogo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mostrarSettingsGps();
			}
		});
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ZenkiuService.BROADCAST_GPS_EVENT);
	}

	/**
	 * Expects an EventoGps under the extra key "Evento".
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			EventoGps evt = bundle.getParcelable("Evento");
			// GPS off means disabled, GPS on without a fix means enabled-and-waiting, and
			// otherwise the event carries a new location.
			if (!evt.getGpsConectado())
				onProviderDisabled("");
			else if (evt.getLocation() == null) {
				onProviderEnabled("");
			} else {
				onLocationChanged(evt.getLocation());
			}
		}
	};

	@Override
	public void onLocationChanged(Location location) {
		try {
			// Example: while A holds the lock, B and C arrive and the counter reaches 2. Whichever
			// takes the lock next drops it to 1 and returns, and the last one drops it to 0 and
			// processes its location. The finally block unlocks on every path.
			esperando++;
			lock.lock();
			esperando--;
			// solo se procesa la última ubicación recibida mientras se esperaba el bloqueo
			if (esperando != 0)
				return;
			LandeliaApp.getRegistry().setLastLocation(location);
			if (LandeliaApp.getRegistry().LastKnownLocation != null)
				EscuchandoUbicacion = true;
			refrescarPosicion();
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected void onPause() {
		this.unregisterReceiver(this.mIntentReceiver);
		super.onPause();
	}

	@Override
	public void onProviderDisabled(String provider) {
		EscuchandoUbicacion = false;
		mostrarNoHayGps();
	}

	@Override
	public void onProviderEnabled(String provider) {
		EscuchandoUbicacion = true;
		refrescarPosicion();
	}

	@Override
	protected void onResume() {
		// Registered before the state check and paired with the unregister in onPause.
		registerReceiver(this.mIntentReceiver, mIntentFilter);
		LocationManager lm = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mostrarNoHayGps();
		} else {
			if(LandeliaApp.getRegistry().getLastLocation()==null)
				mostrarAvisoEsperandoUbicacion();
			else
				refrescarPosicion();
		}
		super.onResume();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Only shows content and pushes the stored location when the GPS provider is enabled;
	 * otherwise any visible notice stays.
	 */
	public synchronized void refrescarPosicion() {
		LocationManager lm = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mostrarContenido();
			posicionActualizada(LandeliaApp.getRegistry().getLastLocation());
		}
	}

	protected abstract void posicionActualizada(Location loc);

	protected abstract void mostrarContenido();
	
	protected abstract void ocultarContenido();

	protected abstract void setView();

	/**
	 * Reverse-geocodes args[0] and args[1] as latitude and longitude into "locality, country" and
	 * shows it as a toast. The text is empty when there is no match or the lookup throws
	 * IOException.
	 */
	private class getAddressTask extends AsyncTask<Double, Void, String> {
		@Override
		protected String doInBackground(Double... args) {
			Geocoder gcd = new Geocoder(GpsListenerBaseActivity.this, Locale.getDefault());
			List<Address> addresses;
			String finalText = "";
			try {
				addresses = gcd.getFromLocation(args[0], args[1], 1);
				if (addresses.size() > 0) {
					finalText = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return finalText;
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(GpsListenerBaseActivity.this, result, 5000).show();
		}
	}

}
