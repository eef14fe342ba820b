/*
 * Plain data holder with three public string fields and no behaviour.
 */
package com.landelia.framework.contacts;

public class ContactIm {
	public String etiqueta;
	public String servei;
	public String username;
}
