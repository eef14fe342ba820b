/*
 * Stand-in for the DateSlider library's number picker: the number travels in the calendar's
 * year, one slider step a year, and the user sees and picks year - 1900 (as Date.getYear()
 * reads it back).
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class NumberSlider extends DateSlider {

	public NumberSlider(Context context, OnDateSetListener listener, Calendar inicial, Calendar minima, Calendar maxima) {
		super(context, listener, inicial, minima, maxima, Calendar.YEAR);
	}

	@Override
	protected String texto(Calendar valor) {
		return String.valueOf(valor.get(Calendar.YEAR) - 1900);
	}
}
