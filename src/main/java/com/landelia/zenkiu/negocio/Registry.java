/*
 * Holds app-wide settings and state: static server URL templates, plus a per-instance current user
 * and last location that are cached in memory and mirrored to a private SharedPreferences file.
 * The static methods read and write preferences through LandeliaApp.getContextInstance(). Those
 * that touch cached state go through LandeliaApp.getRegistry(), so the application object must be
 * set up before any of them run. Every setter ends with commit, which writes synchronously.
 * loadUser and getLastLocation fill their caches on first use, and getLastLocation also asks the
 * system LocationManager.
 */
package com.landelia.zenkiu.negocio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.landelia.zenkiu.LandeliaApp;
import com.landelia.zenkiu.dto.User;

public class Registry {
	
	/**
	 * Name of the preferences file every read and write here uses; changing it leaves values
	 * already stored under the old name unread.
	 */
	private final static String PREFERENCES_FILE = "ZenkiuPreferences"; //$NON-NLS-1$
	public String WebViewUrl;
	public static Boolean DEBUG_MODE = false;
	public static boolean USE_NETWORK_PROVIDER = false;
	public static String SERVER_BASE_URL = "http://www.app-server.example"; //$NON-NLS-1$
	public static String CLIENT_VERSION = "2.0"; //$NON-NLS-1$
	public static String CLIENT_PLATFORM = "2"; //$NON-NLS-1$
	public static String PUSH_SENDER = "sender@push.example"; //$NON-NLS-1$
	public static String Precision = "2"; //$NON-NLS-1$
	/**
	 * The templates are built once during class initialization, so assigning SERVER_BASE_URL or
	 * CLIENT_VERSION later leaves them holding the old values. Each %s is filled by position; this
	 * one takes Usuari, then Clau.
	 */
	public static String SERVER_LOGIN_URL =  SERVER_BASE_URL + "/app/acces.php?Usuari=%s&Clau=%s&AppVer=" + CLIENT_VERSION;
	/**
	 * Seven slots in order: Usuari, AppDispositiu, Token, Cinta, AppLat, AppLong, AppPrec. This is
	 * the only template that uses CLIENT_PLATFORM; the others that send AppPlataf embed 2
	 * literally.
	 */
	public static String SERVER_IDENTIFY_CLIENT_CT =  SERVER_BASE_URL + "/app/notif_entrada.php?Usuari=%s&AppVer=" + CLIENT_VERSION + "&AppPlataf=" + CLIENT_PLATFORM + "&AppDispositiu=%s&Token=%s&Cinta=%s&AppLat=%s&AppLong=%s&AppPrec=%s";
	/**
	 * Slots in order: Lat, Long, Reg, IdUsuari; the radius is fixed at 50.
	 */
	public static String SERVER_GET_FRIENDS =  SERVER_BASE_URL + "/app/llista.php?Lat=%s&Long=%s&Rad=50&Reg=%s&IdUsuari=%s&AppPlataf=2&AppVer=" + CLIENT_VERSION;
	public static String SERVER_FRIEND_PAGE_C =  SERVER_BASE_URL + "/app/mostra.php?Referencia=%s&Visor=%s&Cinta=%s&AppPlataf=2&AppVer=" + CLIENT_VERSION ;
	/**
	 * Longitude comes before latitude here, unlike the other templates, so arguments must be
	 * passed in that order.
	 */
	public static String SERVER_NOTIFY_POSITION_C =  SERVER_BASE_URL + "/app/notif_gps.php?Usuari=%s&AppLong=%s&AppLat=%s&AppPrec=%s&Cinta=%s";
	/**
	 * Thirteen slots, Nick through CaixaParaules, in the order they appear. This uses Modalitat=3,
	 * while SERVER_CHECK_NICK_NAME calls the same script with Modalitat=1 and only Nick.
	 */
	public static String SERVER_SIGN_UP_USER =  SERVER_BASE_URL + "/app/creaalta.php?Modalitat=3&Nick=%s&Correu=%s&Clau1=%s&AppMobil=%s&CaixaNaixement=%s&FisicEstatura=%s&FisicPes=%s&FisicCabell=%s&FisicUlls=%s&FisicComplexio=%s&AppLat=%s&AppLong=%s&CaixaParaules=%s";	
	public static String SERVER_CHECK_NICK_NAME =  SERVER_BASE_URL + "/app/creaalta.php?Modalitat=1&Nick=%s";	
	/**
	 * The three valida_mobil templates differ by Mode. Mode 2 here takes Usuari, Telefon and
	 * Cinta; Mode 1 takes Usuari and Cinta; Mode 3 adds PIN after Cinta.
	 */
	public static String SERVER_CHECK_EMAIL_C  =  SERVER_BASE_URL + "/app/valida_mobil.php?Usuari=%s&Telefon=%s&Mode=2&Cinta=%s";
	public static String SERVER_ASK_FOR_PHONE_C  =  SERVER_BASE_URL + "/app/valida_mobil.php?Usuari=%s&Mode=1&Cinta=%s";
	public static String SERVER_CONFIRM_PHONE_C  =  SERVER_BASE_URL + "/app/valida_mobil.php?Usuari=%s&Telefon=%s&Mode=3&Cinta=%s&PIN=%s";
	/**
	 * Has no slots and no query string.
	 */
	public static String SERVER_SEND_DIRECTORY  =  SERVER_BASE_URL + "/app/cercle_amics.php";
	public static String SERVER_GET_MESSAGES_C  =  SERVER_BASE_URL + "/app/bustia.php?Usuari=%s&Cinta=%s";
	public static String SERVER_PUSH_VIEWER =  SERVER_BASE_URL + "/app/puix.php?Ref=%s&Tipus=%s&Cinta=%s&Visor=%s&AppPlataf=2";
	/**
	 * The reply variant adds MsgID and Conversa between EnviaSMS and Cinta; SERVER_SEND_MESSAGE_C
	 * is the same call without them.
	 */
	public static String SERVER_SEND_MESSAGE_REPLY =  SERVER_BASE_URL + "/app/envia_missatge.php?Idioma=1&IDDestinatari=%s&IDRemitent=%s&Enganxat=0&EditorValue=%s&EnviaSMS=%s&MsgID=%s&Conversa=%s&Cinta=%s";
	public static String SERVER_SEND_MESSAGE_C =  SERVER_BASE_URL + "/app/envia_missatge.php?Idioma=1&IDDestinatari=%s&IDRemitent=%s&Enganxat=0&EditorValue=%s&EnviaSMS=%s&Cinta=%s";
	public static String SERVER_UPLOAD_IMAGE =  SERVER_BASE_URL + "/app/novafoto.php?IDUsuari=%s";
	public static String SERVER_UPDATE_IMAGE =  SERVER_BASE_URL + "/app/actualitzafoto.php?IDUsuari=%s&Cinta=%s";
	/**
	 * Cached user, read and written by loadUser, getCurrentUser and setCurrentUser.
	 */
	private User CurrentUser = null;
	public boolean GpsActivado = false;
	/**
	 * In-memory location cache, filled by getLastLocation or setLastLocation; only setLastLocation
	 * writes it to preferences.
	 */
	public Location LastKnownLocation;
	
	static public Boolean getHayUsuarioPrevio() {
		Context l_Ctxt = LandeliaApp.getContextInstance();
		SharedPreferences pref = l_Ctxt.getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
			
		// Defaults to false when the flag was never written.
		return pref.getBoolean("HAY_USUARIO_PREVIO", false);
	}

	/**
	 * Locks the Registry class object, which is a different monitor from the instance lock that
	 * setLastLocation holds.
	 */
	static public synchronized Location getLastLocation() {
		// A cached location is returned as is, so once the cache is set, neither the system nor
		// preferences is queried again.
		if (LandeliaApp.getRegistry().LastKnownLocation != null)
			return LandeliaApp.getRegistry().LastKnownLocation;
		else {
			LocationManager m_LocationManager = (LocationManager) LandeliaApp.getAplicacion().getSystemService(Context.LOCATION_SERVICE);
			// Prefers the GPS provider's last fix, then the network provider's; neither call waits
			// for a new fix.
			if (m_LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)!=null)
				LandeliaApp.getRegistry().LastKnownLocation = m_LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			else if (m_LocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!=null)
				LandeliaApp.getRegistry().LastKnownLocation = m_LocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			else {				
				// With no system fix, falls back to the values setLastLocation last stored.
				SharedPreferences pref = LandeliaApp.getContextInstance().getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
				float l_Latitud = pref.getFloat("LATITUDE",0);
				float l_Longitud = pref.getFloat("LONGITUDE",0);
				float l_Precision = pref.getFloat("ACCURACY",0);
				String l_Provider = pref.getString("LOCATIONPROVIDER",LocationManager.GPS_PROVIDER);
				
				// A stored pair of 0, 0, which is also what is read when nothing was saved, counts
				// as no location. The cache and the result then stay null.
				if (l_Latitud != 0 || l_Longitud !=0) {
					// The rebuilt Location restores only provider, accuracy, latitude and
					// longitude; its time and other fields are not restored.
					LandeliaApp.getRegistry().LastKnownLocation = new Location(l_Provider);
					LandeliaApp.getRegistry().LastKnownLocation.setAccuracy(l_Precision);
					LandeliaApp.getRegistry().LastKnownLocation.setLatitude(l_Latitud);
					LandeliaApp.getRegistry().LastKnownLocation.setLongitude(l_Longitud);
				}
			}
					
			return LandeliaApp.getRegistry().LastKnownLocation;
		}
	}

	static public String getPin() 	{
		Context l_Ctxt = LandeliaApp.getContextInstance();
		SharedPreferences pref = l_Ctxt.getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
			
		// Returns null, not an empty string, when no PIN was stored.
		return pref.getString("PIN", null);
	}

	static public String getUsuarioPrevioEmail() 	{
		Context l_Ctxt = LandeliaApp.getContextInstance();
		SharedPreferences pref = l_Ctxt.getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
			
		// A missing user or password reads as the empty string.
		return pref.getString("USER", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	static public String getUsuarioPrevioPassword() 	{
		Context l_Ctxt = LandeliaApp.getContextInstance();
		SharedPreferences pref = l_Ctxt.getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
			
		return pref.getString("PASSWORD", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * On the first call, fills the registry's CurrentUser from preferences. Later calls return the
	 * cached object without reading preferences again.
	 */
	static public synchronized User loadUser() {
		User l_User = LandeliaApp.getRegistry().CurrentUser;
		if (l_User == null) {
			LandeliaApp.getRegistry().CurrentUser = new User();
			l_User = LandeliaApp.getRegistry().CurrentUser;
			SharedPreferences pref = LandeliaApp.getContextInstance().getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
			l_User.GPSFons = pref.getLong("GPSFONS", 0); //$NON-NLS-1$
			l_User.IDUsuari = pref.getLong("USERID", 0); //$NON-NLS-1$
			l_User.Signatura = pref.getString("CINTA", ""); //$NON-NLS-1$ //$NON-NLS-2$
			l_User.Foto = pref.getString("FOTO", ""); //$NON-NLS-1$ //$NON-NLS-2$
			l_User.FotoSector = pref.getString("FOTOSECTOR", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// A stored id of 0, which is also the value read when nothing was saved, marks a
			// guest.
			l_User.Invitado = l_User.IDUsuari == 0;
			
			// For a guest the method returns null, but the guest User stays cached in the
			// registry, so later calls return that guest object rather than null.
			if (l_User.IDUsuari == 0)
				l_User = null;

			// Loading the user also primes the location cache.
			LandeliaApp.getRegistry().LastKnownLocation = getLastLocation();
		}
		return l_User; 
	}
	
	/**
	 * Writes only five fields, and p_user must not be null. Invitado is not stored; loadUser
	 * recomputes it from USERID.
	 */
	static public void saveUser(User p_user) {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = LandeliaApp.getContextInstance().getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("CINTA", p_user.Signatura); //$NON-NLS-1$
		editor.putLong("GPSFONS", p_user.GPSFons); //$NON-NLS-1$
		editor.putLong("USERID", p_user.IDUsuari); //$NON-NLS-1$
		editor.putString("FOTO", p_user.Foto); //$NON-NLS-1$
		editor.putString("FOTOSECTOR", p_user.FotoSector); //$NON-NLS-1$
		
		// Commit the edits!
		editor.commit();	
	}

	static public void setHayUsuarioPrevio(Boolean p_Valor) {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = LandeliaApp.getContextInstance().getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// putBoolean unboxes p_Valor, so null throws NullPointerException.
		editor.putBoolean("HAY_USUARIO_PREVIO", p_Valor); //$NON-NLS-1$
		
		// Commit the edits!
		editor.commit();	
	}

	static public void setPin(String p_Pin) {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = LandeliaApp.getContextInstance().getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("PIN", p_Pin); //$NON-NLS-1$
		
		// Commit the edits!
		editor.commit();	
	}

	/** 
	 * @param p_user
	 */
	public static void setUsuarioPrevioEmail(String p_user) {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = LandeliaApp.getContextInstance().getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("USER", p_user); //$NON-NLS-1$
		
		// Commit the edits!
		editor.commit();	
	}

	/** 
	 * @param p_password
	 */
	public static void setUsuarioPrevioPassword(String p_password) {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = LandeliaApp.getContextInstance().getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("PASSWORD", p_password); //$NON-NLS-1$
		
		// Commit the edits!
		editor.commit();	
	}

	/**
	 * Calls the static loadUser, which fills the CurrentUser of the instance that
	 * LandeliaApp.getRegistry() returns, and then reads this.CurrentUser. When the stored id is 0,
	 * this returns the cached guest User even though loadUser itself returned null.
	 */
	public User getCurrentUser() {
		if (this.CurrentUser == null)
			this.loadUser();
		
		return this.CurrentUser;
	}

	public String GetRegistrationInfo() {
		Context l_Ctxt = LandeliaApp.getContextInstance();
		SharedPreferences pref = l_Ctxt.getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
			
		// Empty string when no push key was stored.
		return pref.getString("PUSH_KEY", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Caches before saving; p_user must not be null, because saveUser reads its fields.
	 */
	public void setCurrentUser(User p_user) {
		this.CurrentUser = p_user;
		saveUser(p_user);
	}
	
	/**
	 * p_Location must not be null: the field is assigned first, and then its getters run.
	 */
	public synchronized void setLastLocation(Location p_Location) {
		LastKnownLocation = p_Location;
		SharedPreferences settings = LandeliaApp.getContextInstance().getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("LOCATIONPROVIDER", p_Location.getProvider()); //$NON-NLS-1$
		// Latitude and longitude are narrowed from double to float. Near 40 degrees the float step
		// is about 4e-6 degrees, roughly 0.4 m, so a restored location can differ from the saved
		// one by that much.
		editor.putFloat("LATITUDE", (float) p_Location.getLatitude()); //$NON-NLS-1$
		editor.putFloat("LONGITUDE", (float) p_Location.getLongitude()); //$NON-NLS-1$
		editor.putFloat("ACCURACY", p_Location.getAccuracy()); //$NON-NLS-1$
		
		// Commit the edits!
		editor.commit();	
	}


	/**
	 * @param p_RegistrationInfo
	 */
	public void SetRegistrationInfo(String p_RegistrationInfo) {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = LandeliaApp.getContextInstance().getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Overwrites any key stored earlier.
		editor.putString("PUSH_KEY", p_RegistrationInfo); //$NON-NLS-1$
		
		// Commit the edits!
		editor.commit();	
	}

}
