/*
 * Wraps a User with Validado, ErrorDeRed and Mensaje result fields.
 */
package com.landelia.zenkiu.dto;

public class UserValidation {
	public User Usuario;
	public boolean Validado;
	public boolean ErrorDeRed = false;
	public String Mensaje;
}
