/*
 * Pairs an etiqueta string with one email string for a contact's emails list.
 */
package com.landelia.zenkiu.dto;

public class ContactEmail {
	public String etiqueta;
	public String email;
}
