/*
 * Groups an idUsuari and a cinta string with a list of ContactDetails.
 */
package com.landelia.zenkiu.dto;

import java.util.ArrayList;

public class CercleAmics {
	public String idUsuari;
	public String cinta;
	public ArrayList<ContactDetails> cercles;
}
