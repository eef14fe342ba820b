/*
 * Public-field record of one user. Registry persists only IDUsuari, Signatura, GPSFons, Foto and
 * FotoSector, and Invitado starts true.
 */
package com.landelia.zenkiu.dto;

public class User {
	public long IDUsuari;
	public boolean Invitado = true;
	public boolean Neteja;
	public String Foto;
	public String FotoSector;
	public long Refresc;
	public long Nivell;
	public String Alies;
	public long GPSFons;
	public String Idioma;
	public long Orientacio;
	public String Stat;
	public Boolean DemanarPIN;
	public long EnviarContactes;
	public String Signatura;
	public String Naixement;
}
