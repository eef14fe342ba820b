/*
 * Stand-in for the DateSlider library's date picker: one slider step a day between the minimum
 * and the maximum date.
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlternativeDateSlider extends DateSlider {

	public AlternativeDateSlider(Context context, OnDateSetListener listener, Calendar inicial, Calendar minima,
			Calendar maxima) {
		super(context, listener, inicial, minima, maxima, Calendar.DAY_OF_MONTH);
		m_Title = "Fecha de nacimiento";
	}

	@Override
	protected String texto(Calendar valor) {
		return new SimpleDateFormat("dd/MM/yyyy").format(valor.getTime());
	}
}
