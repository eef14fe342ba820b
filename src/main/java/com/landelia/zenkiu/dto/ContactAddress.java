/*
 * Holds the six string parts of one contact address.
 */
package com.landelia.zenkiu.dto;

public class ContactAddress {
	public String etiqueta;
	public String carrer;
	public String ciutat;
	public String estat;
	public String cp;
	public String pais;
	
	/**
	 * Returns true only when all six fields are non-null; empty strings still count as informed.
	 */
	public Boolean isInformed() {
		if ((this.etiqueta != null) && (this.carrer != null) && (this.ciutat != null) && (this.estat != null) && (this.cp != null) && (this.pais != null))
			return true;
		else
			return false;
	}
}
