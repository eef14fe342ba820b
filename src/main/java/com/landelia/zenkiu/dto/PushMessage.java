/*
 * Public-field record of one push message; only alert sits behind a getter and setter.
 */
package com.landelia.zenkiu.dto;

public class PushMessage {
	
	private String alert;
	public String getAlert() {
		return alert;
	}
	public void setAlert(String alert) {
		this.alert = alert;
	}
	public int badge;
	public String sound;
	public String tipus;
	public String referencia;
	public String accio;
}
