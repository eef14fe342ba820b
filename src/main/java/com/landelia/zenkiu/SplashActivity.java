/*
 * Startup screen that waits for a location, validates the stored user and then opens the next
 * screen. onCreate puts the best location it can find into the registry, and every onResume calls
 * acceder. acceder either starts the validation task at once or asks the GPS and network providers
 * for updates and shows a waiting notice; the first fix received calls acceder again. The
 * background task checks the stored credentials and holds the splash until at least four seconds
 * after the activity was built. onPostExecute then opens the PIN, mosaic or login screen, or shows
 * a network error. Location updates are removed in onPause, on the first fix and before leaving.
 */
package com.landelia.zenkiu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landelia.framework.Dialogs;
import com.landelia.zenkiu.dto.UserValidation;
import com.landelia.zenkiu.negocio.Registry;
import com.landelia.zenkiu.negocio.Repository;

import java.util.Calendar;

public class SplashActivity extends Activity implements LocationListener{

	static String m_LocationProvider=LocationManager.GPS_PROVIDER;
	static String TAG = "com.landelia.zenkiu";
	
    /**
     * Created when the activity is constructed; onCreate moves it four seconds ahead, and the
     * background task sleeps until the clock passes it, so validation time counts towards the
     * minimum splash time.
     */
    final Calendar m_TiempoSplash = Calendar.getInstance();
    LinearLayout ventanaAviso;
    TextView lblTituloAviso;
    TextView lblMensajeAviso;
    Button btnDialogo;
    LocationManager m_LocationManager;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the UI thread.
     */
    UserValidation m_ResultadoValidacion;
    
	/**
	 * Runs on each resume and again from onLocationChanged, so the task starts as soon as the
	 * registry holds a location.
	 */
	private void acceder(){
		if(LandeliaApp.getRegistry().getLastLocation()!=null)
			iniciarSiguienteActividad();
		else
			esperarUbicacion();		
	}
	
    /**
     * Both providers are registered with the same listener, so whichever reports first wakes
     * onLocationChanged; the registrations are dropped in onPause and made again by the next
     * onResume while no location is known.
     */
    protected void esperarUbicacion() {
    	
        m_LocationManager.requestLocationUpdates(
        		LocationManager.GPS_PROVIDER, 
                6000, // 6-second interval.
                50, // 50 meters.
                this); // defined in listener below.
        
        m_LocationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 
                6000, // 6-second interval.
                50, // 50 meters.
                this); 
        
    	// Mostrar al usuario la ventana
    	mostrarAviso("Esperando","Determinando la ubicación. Esta aplicación requiere GPS para funcionar.",false);
	}

	/**
	 * Runs validation off the UI thread and then routes the user; iniciarSiguienteActividad keeps
	 * at most one instance pending or running.
	 */
	private class IniciarSiguienteActividadTask extends AsyncTask <Void, Void, Void> {
	      
		@Override
		protected Void doInBackground(Void... params) {
			// Por defecto: inválido
			m_ResultadoValidacion = new UserValidation();
			// The result starts as not validated, so when no previous user is stored no validation
			// call is made and onPostExecute takes one of the not-validated branches.
			m_ResultadoValidacion.Validado = false;
			
			// Intentar validar con el usuario previo
			if(Registry.getHayUsuarioPrevio()){
				
				String userName = Registry.getUsuarioPrevioEmail();
				String password = Registry.getUsuarioPrevioPassword();
				
				// DEBUG_MODE
				if(Registry.DEBUG_MODE){
					if(!userName.equals("")) {
					}
					
					if(!password.equals("")) {
					}
				}
				
				Log.d(TAG, "Splash: Validando usuario");
				
				// Network call made on the background thread; its result replaces the default.
				m_ResultadoValidacion = Repository.validateUser(userName,password);
			}
			try {	
				
				// Polls every 200 ms until the current time reaches m_TiempoSplash; for example,
				// if validation took 1.5 s the loop sleeps for about the remaining 2.5 s. An
				// interrupt ends the wait early without failing the task.
				while(Calendar.getInstance().compareTo(m_TiempoSplash) == -1)
				{
					Thread.sleep(200);
				}
			}
			catch(InterruptedException ex){
	    	}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Intent siguienteActividad = null;
			
			// Three outcomes: when validated, the current user's DemanarPIN flag picks the PIN or
			// mosaic screen; a network error shows a dialog whose button closes the splash; any
			// other failure goes to login.
			if(m_ResultadoValidacion.Validado){
				// 4.	Usuario correcto, comprobar si se le pide PIN:
				SplashActivity.this.finish();
				
				if(LandeliaApp.getRegistry().getCurrentUser().DemanarPIN) {
					// 4.a	Sí:  iniciar actividad de validación
					Log.w(TAG, "Splash: Iniciar actividad validación de pin");
					siguienteActividad = new Intent(SplashActivity.this,PinActivity.class);
				}
				else {
					// 4.b	No:  iniciar actividad Mosaico
					Log.w(TAG, "Splash: Iniciar actividad mosaico");
					siguienteActividad = new Intent(SplashActivity.this,MosaicoActivity.class);
				}
			}
			else {
				
				// siguienteActividad stays null here, so the block below is skipped and the
				// activity stays open behind the dialog until its button is pressed.
				if(m_ResultadoValidacion.ErrorDeRed) {
					Dialogs.MostrarAviso(SplashActivity.this, "Atención", m_ResultadoValidacion.Mensaje, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	SplashActivity.this.finish();
					    }
					});
				}
				else {
					
						Log.w(TAG, "Splash: Validación incorrecta,iniciar actividad login");
	
						siguienteActividad = new Intent(SplashActivity.this,LoginActivity.class);
				}
			}
			
	        // The listener is removed before finishing so no later fix can call acceder and start
	        // another task after navigation.
	        if(siguienteActividad != null){
	        	// Borrar listener del GPS
	        	m_LocationManager.removeUpdates(SplashActivity.this);
	        	
	        	// Finalizar esta actividad e iniciar la otra
	        	SplashActivity.this.finish();
		        SplashActivity.this.startActivity(siguienteActividad);
	        }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		LandeliaApp.getAplicacion().getService();
		
        // Adds four seconds to the construction time to get the earliest moment the splash may
        // close.
        m_TiempoSplash.add(Calendar.SECOND, 4);  // numero de segundos a añadir
		
	        lblTituloAviso= (TextView) findViewById(R.id.lblCabeceraAviso);
	        lblMensajeAviso= (TextView) findViewById(R.id.lblTxtAviso);
	        btnDialogo = (Button) findViewById(R.id.btnConfigurarGps);
	    
	        ventanaAviso= (LinearLayout) findViewById(R.id.dlgAviso);
	        
	        // The notice stays hidden until esperarUbicacion has to wait for a fix.
	        ventanaAviso.setVisibility(View.INVISIBLE);
	        
	        btnDialogo.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View v)
              {
            	  mostrarSettingsGps();
              }
            });
	        
	        m_LocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

	         // Fallback chain for the starting location: last GPS fix, else last network fix, else
	         // the location saved in Registry, else in debug mode a fixed coordinate; the result,
	         // possibly null, goes into the registry before the first onResume checks it.
	         Location loc = m_LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	         if(loc==null) loc = m_LocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	         
	         // Si se sigue sin tener una ubicación
	         if(loc==null){	         
				 loc = Registry.getLastLocation();
	         }

	         // Ubicación fija en modo depuración
	         if(loc==null && Registry.DEBUG_MODE){
	        	 loc = new Location(LocationManager.GPS_PROVIDER);
	        	 loc.setLatitude(41.3825);
	        	 loc.setLongitude(2.176944);
	         }
	         
	         LandeliaApp.getRegistry().LastKnownLocation = loc;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Accedemos a la ubicación la primera vez que se carga y de cada vez que se continua la pila de la App
		acceder();
	}
	
	@Override
	protected void onPause() {
		// onResume asks for the updates again while there is no location
		m_LocationManager.removeUpdates(this);
		super.onPause();
	}
	
	private IniciarSiguienteActividadTask m_Tarea;
	private void iniciarSiguienteActividad(){
		// onResume and onLocationChanged can both call this, so a pending or running task is left
		// alone; a finished task is replaced because an AsyncTask runs only once.
		if (m_Tarea != null && m_Tarea.getStatus() != AsyncTask.Status.FINISHED)
			return;
		m_Tarea = new IniciarSiguienteActividadTask();
		m_Tarea.execute((Void)null);
	}
	
	
	/**
	 * The settings button shows only when mostrarBoton is true.
	 */
	private void mostrarAviso(String header,String texto, boolean mostrarBoton)
	  {
	    this.lblTituloAviso.setText(header);
	    this.lblMensajeAviso.setText(texto);
	    this.ventanaAviso.setVisibility(View.VISIBLE);
	    // GONE rather than INVISIBLE, so the hidden button takes no space in the notice.
	    this.btnDialogo.setVisibility(mostrarBoton?View.VISIBLE:View.GONE);
	  }
	
	public void mostrarSettingsGps(){
		// Opens the system screen for location source settings.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		SplashActivity.this.startActivity(intent);
	}

	@Override
	public void onLocationChanged(Location location) {

		LandeliaApp.getRegistry().LastKnownLocation = location;

		// Only a non-null fix stops the updates and retries acceder; the registry field is set
		// even when the value is null.
		if(location!=null)
		{
			this.m_LocationManager.removeUpdates(this);
			acceder();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public synchronized void  onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
