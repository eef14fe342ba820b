/*
 * Application subclass holding process-wide state: static references to itself and a Registry
 * created in onCreate. Static getters return null until onCreate has run. At startup it sends a
 * C2DM registration intent when no push token is stored. getService only starts ZenkiuService and
 * returns whatever setService last stored.
 */
package com.landelia.zenkiu;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landelia.zenkiu.negocio.Registry;

public class LandeliaApp extends Application {
	private static LandeliaApp aplicacion = null;
	private static Context instance = null;
	private Registry PublicRegistry;
	private static final String TAG = "com.landelia.zenkiu";

	public static LandeliaApp getAplicacion() {
		return aplicacion;
	}

	public static Context getContextInstance() {
		return instance;
	}

	public static Registry getRegistry() {
		return getAplicacion().PublicRegistry;
	}

	public void DesregistrarPush() {
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.setPackage("com.google.android.gsf");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		startService(unregIntent);
	}

	private ZenkiuService m_Service;

	/**
	 * startService is asynchronous, so a call made before setService returns null.
	 */
	public synchronized ZenkiuService getService() {
		if (m_Service == null)
			iniciarServicio();
		return m_Service;
	}

	private void iniciarServicio() {
		Intent i = new Intent(this, ZenkiuService.class);
		this.startService(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		aplicacion = this;
		PublicRegistry = new Registry();
		String token = getRegistry().GetRegistrationInfo();
		// A null or empty token triggers push registration.
		if (token == null || token.length() == 0)
			RegistrarPush();
		else
			Log.i(TAG, "Token push registrado");
	}

	public void RegistrarPush() {
		// Checks the token again, so a direct call also does nothing once a token is stored.
		if (getRegistry().GetRegistrationInfo() == null || getRegistry().GetRegistrationInfo().length() == 0) {
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
			registrationIntent.putExtra("sender", Registry.PUSH_SENDER);
			startService(registrationIntent);
		}
	}

	public void setService(ZenkiuService zenkiuService) {
		this.m_Service = zenkiuService;
	}

}
