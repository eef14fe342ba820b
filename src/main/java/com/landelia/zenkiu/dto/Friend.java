/*
 * Public-field record for one entry of a FriendList, with an Imagen bitmap that starts null.
 */
package com.landelia.zenkiu.dto;

import android.graphics.Bitmap;

public class Friend {
	public long Connectat;
	public long Estat;
	public String FotoSector;
	public Bitmap Imagen = null;
	public long ID;
	public long Tipus;
	public String Quan;
	public String Foto;
	public String Distancia;
	
	public String Nick;
	public Long Missatges;
}
