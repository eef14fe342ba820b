/*
 * Builds each server URL by URL-encoding every argument into a Registry format string. It then
 * sends a GET, or a POST of a raw file for images, with 30-second timeouts, reads the whole body
 * as UTF-8 and maps it with a Gson that skips Bitmap fields. ResultMessage calls go through
 * resultado, which turns any exception into a failed message with the connection text.
 * validateUser and getFriends build their own failure DTOs. Several calls take the id and
 * signature of the current user from the app's Registry, so a successful validateUser, which
 * stores that user, has to come first.
 */
package com.landelia.zenkiu.negocio;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.landelia.zenkiu.LandeliaApp;
import com.landelia.zenkiu.dto.FriendList;
import com.landelia.zenkiu.dto.ResultMessage;
import com.landelia.zenkiu.dto.User;
import com.landelia.zenkiu.dto.UserValidation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the Zenkiu server. The URLs come from Registry and the JSON answers are read into the
 * DTOs. No method throws: a failure comes back in the DTO's own fields.
 */
public class Repository {
	private static final String TAG = "com.landelia.zenkiu";
	/**
	 * The same text is returned for every kind of failure, from a timeout to a body that does not
	 * parse, and LoginTest and MosaicoTest match on its opening words.
	 */
	private static final String ERROR_RED = "No se ha podido conectar con el servidor de Zenkiu. Comprueba tu conexión e inténtalo de nuevo.";
	// Friend.Imagen is a Bitmap that the device fills: it is never part of an answer
	private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getDeclaredClass() == Bitmap.class;
		}

		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	public static UserValidation validateUser(String usuario, String clave) {
		UserValidation l_Resultado;
		try {
			// Any exception from the request or from parsing ends up here, and so does a failure
			// in setCurrentUser further down, because that call is outside this try.
			l_Resultado = gson.fromJson(get(Registry.SERVER_LOGIN_URL, usuario, clave), UserValidation.class);
		} catch (Exception ex) {
			Log.e(TAG, "Error validando usuario", ex);
			l_Resultado = new UserValidation();
			l_Resultado.ErrorDeRed = true;
			l_Resultado.Mensaje = ERROR_RED;
			return l_Resultado;
		}
		// Only a validated answer replaces the current user; a rejected one leaves the previous
		// user in place. Invitado is forced to false so that a real login never keeps guest mode.
		if (l_Resultado.Validado) {
			l_Resultado.Usuario.Invitado = false;
			LandeliaApp.getRegistry().setCurrentUser(l_Resultado.Usuario);
		}
		return l_Resultado;
	}

	public static FriendList getFriends(int cuantos, Location location) {
		try {
			// The arguments go in the order latitude, longitude, count, user id, and they must
			// match the placeholders of SERVER_GET_FRIENDS.
			return gson.fromJson(get(Registry.SERVER_GET_FRIENDS, location.getLatitude(), location.getLongitude(), cuantos,
					LandeliaApp.getRegistry().getCurrentUser().IDUsuari), FriendList.class);
		} catch (Exception ex) {
			Log.e(TAG, "Error recuperando la lista", ex);
			FriendList l_Lista = new FriendList();
			l_Lista.Validado = false;
			l_Lista.Mensaje = ERROR_RED;
			return l_Lista;
		}
	}

	public static void notifyPosition(Location location) {
		User l_User = LandeliaApp.getRegistry().getCurrentUser();
		// Here the order is id, longitude, latitude, accuracy, signature: longitude comes before
		// latitude, unlike getFriends.
		ResultMessage l_Resultado = resultado(Registry.SERVER_NOTIFY_POSITION_C, l_User.IDUsuari, location.getLongitude(),
				location.getLatitude(), location.getAccuracy(), l_User.Signatura);
		// A failed notice is only logged; the caller gets nothing back.
		if (!l_Resultado.Success)
			Log.w(TAG, "Posición no notificada: " + l_Resultado.Message);
	}

	public static String getFotoUrl(String sector, String foto) {
		// Both parts are encoded on their own, so a '/' inside foto becomes %2F and stays within
		// one path segment. A null part makes URLEncoder throw, codificar hands back null, and the
		// segment prints as "null".
		return String.format("%s/fotos/%s/%s", Registry.SERVER_BASE_URL, codificar(sector), codificar(foto));
	}

	public static String askForPhone() {
		User l_User = LandeliaApp.getRegistry().getCurrentUser();
		ResultMessage l_Resultado = resultado(Registry.SERVER_ASK_FOR_PHONE_C, l_User.IDUsuari, l_User.Signatura);
		// On failure this returns an empty string, while sendSMSToCheckEmail returns null; callers
		// have to test for each case in its own way.
		return l_Resultado.Success ? l_Resultado.Message : "";
	}

	/**
	 * The server sends the PIN by SMS to the phone and returns it, or null when it could not.
	 */
	public static String sendSMSToCheckEmail(long id, String telefono) {
		ResultMessage l_Resultado = resultado(Registry.SERVER_CHECK_EMAIL_C, id, telefono,
				LandeliaApp.getRegistry().getCurrentUser().Signatura);
		return l_Resultado.Success ? l_Resultado.Message : null;
	}

	public static ResultMessage confirmPhone(long id, String telefono, String pin) {
		return resultado(Registry.SERVER_CONFIRM_PHONE_C, id, telefono, LandeliaApp.getRegistry().getCurrentUser().Signatura, pin);
	}

	public static ResultMessage signUpUser(String nick, String correo, String clave, String telefono, String naixement,
			String estatura, String pes, int cabell, int ulls, int complexio, String paraules, double lat, double lon) {
		// paraules is sent last, after lat and lon, and not in its parameter position.
		return resultado(Registry.SERVER_SIGN_UP_USER, nick, correo, clave, telefono, naixement, estatura, pes, cabell, ulls,
				complexio, lat, lon, paraules);
	}

	public static ResultMessage uploadImage(String ruta, int rotacion) {
		return actualizarImage(ruta, rotacion, false);
	}

	/**
	 * Posts the image file and the angle it must be turned by: actualizar to replace the user's
	 * photo, otherwise as the first photo of a new user.
	 */
	public static ResultMessage actualizarImage(String ruta, int rotacion, boolean actualizar) {
		User l_User = LandeliaApp.getRegistry().getCurrentUser();
		try {
			// Replacing a photo also sends the signature, while the first upload only sends the
			// user id.
			String url = actualizar ? url(Registry.SERVER_UPDATE_IMAGE, l_User.IDUsuari, l_User.Signatura)
					: url(Registry.SERVER_UPLOAD_IMAGE, l_User.IDUsuari);
			// The rotation is appended after '&' without encoding, which assumes the formatted URL
			// already has a query part.
			HttpURLConnection conn = abrir(url + "&Rotacion=" + rotacion);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			InputStream is = new FileInputStream(new File(ruta));
			// setDoOutput and the POST method have to be set before getOutputStream. The body
			// stream is closed before leer asks for the response.
			OutputStream os = conn.getOutputStream();
			copiar(is, os);
			is.close();
			os.close();
			return gson.fromJson(leer(conn), ResultMessage.class);
		} catch (Exception ex) {
			Log.e(TAG, "Error enviando imagen", ex);
			return new ResultMessage(false, ERROR_RED);
		}
	}

	private static ResultMessage resultado(String formato, Object... valores) {
		try {
			return gson.fromJson(get(formato, valores), ResultMessage.class);
		} catch (Exception ex) {
			Log.e(TAG, "Error llamando al servidor", ex);
			return new ResultMessage(false, ERROR_RED);
		}
	}

	/**
	 * Every value becomes a string with String.valueOf and is then encoded, so the format may only
	 * use %s placeholders; a %d would fail on the string. For example, "a b&c" becomes "a+b%26c",
	 * the double 41.5 becomes "41.5", and a null value becomes "null".
	 */
	private static String url(String formato, Object... valores) {
		Object[] l_Codificados = new Object[valores.length];
		for (int i = 0; i < valores.length; i++)
			l_Codificados[i] = codificar(String.valueOf(valores[i]));
		return String.format(formato, l_Codificados);
	}

	/**
	 * Declared to throw, so each public caller wraps it and converts the failure into its DTO.
	 */
	private static String get(String formato, Object... valores) throws Exception {
		return leer(abrir(url(formato, valores)));
	}

	private static HttpURLConnection abrir(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		return conn;
	}

	private static String leer(HttpURLConnection conn) throws Exception {
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		copiar(is, os);
		is.close();
		// The whole body is buffered in memory before decoding, so a multi-byte UTF-8 character
		// split across reads is still decoded correctly.
		return os.toString("UTF-8");
	}

	/**
	 * Copies until read returns -1. The caller closes both streams.
	 */
	private static void copiar(InputStream is, OutputStream os) throws Exception {
		byte[] buffer = new byte[8192];
		int leidos;
		while ((leidos = is.read(buffer)) != -1)
			os.write(buffer, 0, leidos);
	}

	private static String codificar(String valor) {
		try {
			// UTF-8 is always available. The catch matters for a null value, where the value is
			// returned unchanged.
			return URLEncoder.encode(valor, "UTF-8");
		} catch (Exception ex) {
			return valor;
		}
	}
}
