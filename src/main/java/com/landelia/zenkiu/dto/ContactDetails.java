/*
 * Builds up one contact's nom and aniversari strings together with lists of ContactAddress,
 * ContactEmail, ContactIm and ContactPhone entries. Each Agregar method wraps its arguments in a
 * new entry object and appends it. The lists start empty rather than null, so callers can iterate
 * them without checks. Nothing removes duplicates: adding the same values twice gives two entries.
 */
package com.landelia.zenkiu.dto;

import com.landelia.framework.contacts.ContactIm;

import java.util.ArrayList;

public class ContactDetails {
	/**
	 * Both strings default to empty, not null.
	 */
	public String nom = ""; //$NON-NLS-1$
	public String aniversari = ""; //$NON-NLS-1$
	public ArrayList<ContactAddress> direccions = new ArrayList<ContactAddress>();
	/**
	 * @param cp
	 * @param pais
	 */
	public void AgregarDireccion(String etiqueta, String carrer, String ciutat, String estat, String cp, String pais) {
		// Arguments are copied into the entry as given, nulls included, so that entry's isInformed
		// can later report it as incomplete.
		ContactAddress l_direccion = new ContactAddress();
		
		l_direccion.etiqueta = etiqueta;
		l_direccion.carrer = carrer;
		l_direccion.estat = estat;
		l_direccion.ciutat = ciutat;
		l_direccion.cp = cp;
		l_direccion.pais = pais;
		
		this.direccions.add(l_direccion);
	}
	public ArrayList<ContactEmail> emails = new ArrayList<ContactEmail>();
	/**
	 * @param etiqueta
	 * @param email
	 */
	public void AgregarEmail(String etiqueta, String email) {
		ContactEmail l_email = new ContactEmail();
		
		l_email.email = email;
		l_email.etiqueta = etiqueta;
		
		this.emails.add(l_email);
	}
	public ArrayList<ContactIm> IMs = new ArrayList<ContactIm>();
	public void AgregarMensajeria(String etiqueta, String servei, String username) {
		// ContactIm comes from a different package; only its etiqueta, servei and username are set
		// here.
		ContactIm l_ContactIm = new ContactIm();
		
		l_ContactIm.etiqueta = etiqueta;
		l_ContactIm.servei = servei;
		l_ContactIm.username = username;
		
		this.IMs.add(l_ContactIm);
	}
	public ArrayList<ContactPhone> telefons = new ArrayList<ContactPhone>();
	/**
	 * @param etiqueta
	 * @param telefon
	 */
	public void AgregarTelefono(String etiqueta, String telefon) {
		ContactPhone l_ContactTelefon = new ContactPhone();
		
		l_ContactTelefon.etiqueta = etiqueta;
		l_ContactTelefon.telefon = telefon;
		
		this.telefons.add(l_ContactTelefon);
	}
}
