/*
 * Pairs an etiqueta string with one telefon string for a contact's telefons list.
 */
package com.landelia.zenkiu.dto;

public class ContactPhone {
	public String etiqueta;
	public String telefon;
}
