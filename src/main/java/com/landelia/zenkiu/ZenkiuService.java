/*
 * Long-running service that listens for GPS and network location updates, keeps the best fix in
 * the registry, announces it by broadcast and sends it to the server. onCreate registers the
 * listeners, publishes the service to the application object and loads the user. Each incoming fix
 * must pass esMejorUbicacion before it replaces the stored one. Server sends run on short-lived
 * threads that share a lock and a counter, so a burst of fixes ends in one send of the latest
 * location. One notification shows either a pushed alert or a GPS-off warning, and in-process
 * clients reach the service through LocalBinder.
 */
package com.landelia.zenkiu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.landelia.zenkiu.dto.EventoGps;
import com.landelia.zenkiu.negocio.Registry;
import com.landelia.zenkiu.negocio.Repository;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class ZenkiuService extends Service implements LocationListener {
	/**
	 * Two minutes in milliseconds, the age gap beyond which a fix is judged by time alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	public static final String BROADCAST_GPS_EVENT = "com.landelia.zenkiu.UPDATED_LOCATION";
	
    private static final String TAG = "com.landelia.zenkiu";

    static String locationProvider = LocationManager.GPS_PROVIDER;

    /**
     * Makes server sends run one at a time.
     */
    ReentrantLock bloqueoNotificacionPosicion = new ReentrantLock();
    /**
     * Number of send threads that have started but not yet taken their turn under the lock.
     */
    AtomicInteger contador = new AtomicInteger();
    /**
     * Keeps iniciarEscucha from registering twice; detenerEscucha clears it so listening can start
     * again.
     */
    private boolean EscuchandoUbicacion = false;
    
    /**
     * Sends the event through the application context with action BROADCAST_GPS_EVENT; provider
     * on/off changes pass a null location.
     */
    public void BroadCastLocation(boolean gpsActivado,Location location)
    {
    	Intent i = new Intent(BROADCAST_GPS_EVENT);
    	
    	EventoGps evento = new EventoGps(gpsActivado, location);
    	
    	i.putExtra("Evento", evento);
    	getApplicationContext().sendBroadcast(i);
    }
    
    public void detenerEscucha(){
    	EscuchandoUbicacion = false;
        m_LocationManager.removeUpdates(this);
    }
    
    /**
     * Judges by time first, then by accuracy and movement. A fix more than two minutes newer
     * always wins and one more than two minutes older always loses. Otherwise it must lie more
     * than 10 m from the current one and then be more than 10 m more accurate, or newer and at
     * least as accurate, or newer and from the same provider. In that last case it may be at most
     * 100 m less accurate and must lie farther away than its own accuracy radius.
     */
    protected boolean esMejorUbicacion(Location ubicacionPropuesta, Location ubicacionActual) {
	    if (ubicacionActual == null) {
	        // Si no hay ubicación actual, la propuesta siempre será mejor
	        return true;
	    }

	    // Comprobamos la significancia primero
	    long diferenciaDeTiempo = ubicacionPropuesta.getTime() - ubicacionActual.getTime();
	    boolean masSignificativamenteActual = diferenciaDeTiempo > TWO_MINUTES;
	    boolean masSignificativamenteAntiguo = diferenciaDeTiempo < -TWO_MINUTES;
	    boolean esMasActual = diferenciaDeTiempo > 0;

	    if (masSignificativamenteActual) {
			Log.w(TAG, String.format("- Es significativamente más actual, ACEPTAR (%s ms).", diferenciaDeTiempo));
	        return true;
	    } 
	    else if (masSignificativamenteAntiguo) {
			Log.w(TAG, "- Es significativamente más antigua, DESCARTAR.");
	        return false;
	    }

	    // En caso contrario, hemos de distiguir la precisión
	    int diferenciaPrecision = (int) (ubicacionPropuesta.getAccuracy() - ubicacionActual.getAccuracy());
	    boolean esMenosPreciso = diferenciaPrecision >= 0;
	    boolean esPrecisoPropuesta = diferenciaPrecision < 0;
	    boolean esSignificativamenteMenosPreciso = diferenciaPrecision > 100;

	    // Comprobar el proveedor
	    boolean mismoProveedor = isSameProvider(ubicacionPropuesta.getProvider(), ubicacionActual.getProvider());
	    float distanciasEntrePuntos = ubicacionPropuesta.distanceTo(ubicacionActual);
	    
	    // True when the current point lies inside the proposed fix's accuracy radius.
	    boolean estaDentroDeZonaDeError = distanciasEntrePuntos < ubicacionPropuesta.getAccuracy();
	    
	    // Example: current fix 30 m accuracy, newer GPS fix 50 m accuracy and 60 m away:
	    // difference 20, so the first two tests fail and the third passes; 60 is outside the 50 m
	    // radius, so it is accepted. At 30 m away it would be rejected as inside the error zone.
	    // Any move of 10 m or less is rejected.
	    if(distanciasEntrePuntos > 10)
	    {
		    // Combinamos precisión y actualidad en un solo criterio.
		    if (esPrecisoPropuesta && diferenciaPrecision < -10) {
				Log.w(TAG, 
						String.format("- Es más precisa. ACEPTAR. Variación = %s metros (precisión %s)", 
								distanciasEntrePuntos, ubicacionPropuesta.getAccuracy()));
		        return true;
		    } 
		    else if (esMasActual && !esMenosPreciso) {
				Log.w(TAG, 
						String.format("- Es más nueva y no es menos precisa. ACEPTAR. Variación = %s metros (precisión %s)", 
								distanciasEntrePuntos, ubicacionPropuesta.getAccuracy()));
		        return true;
		    } 
		    else if (esMasActual && !esSignificativamenteMenosPreciso && mismoProveedor) {
		        
		    	if(estaDentroDeZonaDeError){
		    		Log.w(TAG, 
							String.format("- El punto anterior está en la zona de error. RECHAZAR. Variación = %s metros (precisión %s)", 
									distanciasEntrePuntos, ubicacionPropuesta.getAccuracy()));
		    			return false;
		    	}
		    	
		    	Log.w(TAG, 
		    			String.format("- Es más nueva, hay distancia suficiente y del mismo proveedor. ACEPTAR. Variación = %s metros (precisión %s)", 
								distanciasEntrePuntos, ubicacionPropuesta.getAccuracy()));
		        return true;
		    }
	    }

		Log.w(TAG, 
				String.format("- Rechazar. Variación = %s metros (precisión %s)", 
						distanciasEntrePuntos, ubicacionPropuesta.getAccuracy()));

		return false;
	}
    
    public void iniciarEscucha()
    {
    	if(EscuchandoUbicacion)
    		return;
    	
    	EscuchandoUbicacion = true;

        // GPS uses a minimum interval of 60 s and network one of 160 s, both with a minimum
        // distance of 10 m.
        String m_LocationProvider = LocationManager.GPS_PROVIDER;

        m_LocationManager.isProviderEnabled(m_LocationProvider);
        m_LocationManager.requestLocationUpdates(m_LocationProvider, 60000, 10, this);

        m_LocationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 
                160000, // 160-second interval.
                10, // 10 meters.
                this); 
    }
    /** Determina si el proveedor de la antigua y la nueva ubicación es el mismo. */
    private boolean isSameProvider(String proveedor1, String proveedor2) {
	    // Two null providers count as the same.
	    if (proveedor1 == null) {
	      return proveedor2 == null;
	    }
	    return proveedor1.equals(proveedor2);
	}	
    public void LimpiarMensajeRecibido(){
        // With no message the notification falls back to the GPS-off warning, or is removed while
        // GPS is enabled.
        showNotification(null);
    	
    }
    
    /**
     * Chooses the text: a given message first, else nothing while GPS is enabled, else the GPS-off
     * warning. Every notification is cancelled before a new one is posted, so at most one from
     * here remains; with null text only the cancel happens.
     */
    synchronized void showNotification(String message) {
    	int icon;
    	CharSequence text = null;
    	
    	// Notificamos lo que sea
    	if(message != null){
    		icon = R.drawable.zenkiu_notification;
    		text = message;
    	}
    	else if(m_LocationManager.isProviderEnabled(locationProvider)){
    		icon = R.drawable.zenkiu_notification;
    		text = null;
    	}
    	else{
    		icon = R.drawable.zenkiu_notification;
    		text = "El GPS está desconectado";
    	}
    	
    	mNM.cancelAll();

    	if(text != null){
	    	// Set the icon, scrolling text and timestamp
	        Notification notification = new Notification(icon, text, System.currentTimeMillis());
	
	        // The PendingIntent to launch our activity if the user selects this notification
	        PendingIntent contentIntent = PendingIntent.getActivity(LandeliaApp.getContextInstance(), 0,
	                new Intent(this, MosaicoActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	
	        // Set the info for the views that show in the notification panel.
	        notification.setLatestEventInfo(LandeliaApp.getContextInstance(), "Zenkiu", text,
	                       contentIntent);
	
	        // Zero shows no event count on the notification.
	        notification.number = 0;
	        
	        // Send the notification.
	        // We use a resource id because it is a unique number.
	        mNM.notify(NOTIFICATION, notification);
        
    	}
	}
    
	
	/**
	 * Obtained in onCreate; showNotification and onDestroy depend on it.
	 */
	private NotificationManager mNM;

    // Unique Identification Number for the Notification.
    private final int NOTIFICATION = R.string.zenkiu_iniciado;

    /**
     * Obtained in onCreate before iniciarEscucha, which needs it.
     */
    public LocationManager m_LocationManager;
    
    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Gives clients bound in the same process a direct reference to this service.
    	 */
    	ZenkiuService getService() {
            return ZenkiuService.this;
        }
    }

    @Override
    public void onCreate() {
    	super.onCreate();	    	
    	
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        m_LocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        // Both managers above must be set before this call.
        iniciarEscucha();
        
        // Also done in onStart, so the application object refers to this instance on either entry
        // path.
        LandeliaApp.getAplicacion().setService(this);

		// se está creando el servicio, determinar quien es el usuario
		Registry.loadUser();
        Log.w(TAG, "Servicio creado");
    }

    @Override
    public void onDestroy() {
    	
    	// Cancel the persistent notifications.
    	mNM.cancelAll();
        detenerEscucha();
        
        // Tell the user we stopped.
        Toast.makeText(this, "Zenkiu ha finalizado", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart(Intent intent, int startid) {
    	LandeliaApp.getAplicacion().setService(this);
        
        // Uses the same id that showNotification posts under.
        startForeground(R.string.zenkiu_iniciado, null);
        
        Log.w(TAG, "Servicio iniciado");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // A sticky restart can deliver a null intent, so the check avoids reading extras from it;
        // an "alert" extra becomes the notification text.
        if (intent != null && intent.getStringExtra("alert") != null)
        	showNotification(intent.getStringExtra("alert"));
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();
    
	/**
	 * Synchronized so fixes are compared and stored one at a time against the registry's last
	 * location.
	 */
	@Override
	public synchronized void onLocationChanged(Location location) {
		Log.d(TAG,String.format("El servicio recibió una nueva ubicación (%s: %s, %s - %sm)", 
				location.getProvider(), 
				location.getLongitude(),
				location.getLatitude(),
				location.getAccuracy()
				));
		
		// Se acepta la nueva ubicación?
		if(esMejorUbicacion(location, LandeliaApp.getRegistry().getLastLocation())){
			LandeliaApp.getRegistry().setLastLocation(location);

        	// Notificar el evento
			BroadCastLocation(true,location);
			
	        // Enviar la última ubicación al servidor
	        new Thread(){
				public void run(){
					// Each thread increments, then waits for the lock, and only the thread that
					// brings the counter back to zero sends the registry's latest location.
					// Example: while thread A sends, B and C start (counter 2); B gets the lock
					// and leaves 1 without sending, C leaves 0 and sends, so one send covers both
					// fixes.
					contador.incrementAndGet();
					
					try{		
					    bloqueoNotificacionPosicion.lock();
					
					    LandeliaApp.getRegistry().getCurrentUser();
					    
					    if(contador.decrementAndGet() == 0)
					    	Repository.notifyPosition(Registry.getLastLocation());
					}
					finally{
						bloqueoNotificacionPosicion.unlock();
					}
				}
			}.start();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
    	// Null names and every provider other than GPS are ignored; the registry flag,
    	// notification and broadcast follow the GPS state only.
    	if(provider == null)
    	    return;
    	
    	if(provider.equals(LocationManager.GPS_PROVIDER))
    	{
    		LandeliaApp.getRegistry().GpsActivado = false;
    		
 	        // With GPS off this replaces any alert message with the GPS-off warning.
 	        showNotification(null);
			BroadCastLocation(false,null);
    	}
    	
	}
	
	@Override
	public void onProviderEnabled(String provider) {
    	if(provider == null)
    	    return;
    	
    	if(provider.equals(LocationManager.GPS_PROVIDER))
    	{
    		LandeliaApp.getRegistry().GpsActivado = true;
    		
 	        // With GPS on, showNotification(null) cancels every notification, an alert message
 	        // included.
 	        showNotification(null);
			BroadCastLocation(true,null);
    	}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
