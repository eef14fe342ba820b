/*
 * Public-field record holding a list of Friend entries with display strings. Most strings start
 * empty; textoRating, Mensaje and Friends start null.
 */
package com.landelia.zenkiu.dto;

import java.util.ArrayList;

public class FriendList {
	public String Badge = "";
	public boolean mostraRating;
	public String textoRating;
	public String Ico0 = "";
	public String Ico1 = "";
	public String Label0 = "";
	public String Label1 = "";
	public String Ico2 = "";
	public String Label2 = "";
	public String Qualitat = "";
	public boolean Validado;
	public String Mensaje;
	public ArrayList<Friend> Friends;
}
