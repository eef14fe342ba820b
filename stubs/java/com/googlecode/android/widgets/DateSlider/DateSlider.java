/*
 * Stand-in for the DateSlider widget library (com.googlecode.android.widgets.DateSlider), which
 * no registry serves. Written from its callers: a dialog with its title, a slider over the steps
 * between the minimum and the maximum calendar, starting at the given one, the chosen value,
 * and "Aceptar", which hands the chosen calendar to the listener, or "Cancelar".
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

public abstract class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private static final long DIA = 24L * 60 * 60 * 1000;

	public String m_Title;
	private final OnDateSetListener m_Listener;
	private final Calendar m_Minima, m_Maxima;
	private final int m_Unidad;
	private Calendar m_Tiempo;
	private TextView m_Valor;

	/** unidad: one step of the slider, Calendar.YEAR or Calendar.DAY_OF_MONTH. */
	protected DateSlider(Context context, OnDateSetListener listener, Calendar inicial, Calendar minima, Calendar maxima,
			int unidad) {
		super(context);
		m_Listener = listener;
		m_Minima = minima;
		m_Maxima = maxima;
		m_Unidad = unidad;
		m_Tiempo = (Calendar) inicial.clone();
	}

	/** The chosen value as the user reads it. */
	protected abstract String texto(Calendar valor);

	private int pasos(Calendar hasta) {
		if (m_Unidad == Calendar.YEAR)
			return hasta.get(Calendar.YEAR) - m_Minima.get(Calendar.YEAR);
		return (int) ((hasta.getTimeInMillis() - m_Minima.getTimeInMillis()) / DIA);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(m_Title);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		m_Valor = new TextView(getContext());
		m_Valor.setTextSize(24);
		m_Valor.setText(texto(m_Tiempo));
		layout.addView(m_Valor);

		SeekBar barra = new SeekBar(getContext());
		barra.setMax(pasos(m_Maxima));
		barra.setProgress(Math.max(0, Math.min(pasos(m_Maxima), pasos(m_Tiempo))));
		barra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				m_Tiempo = (Calendar) m_Minima.clone();
				m_Tiempo.add(m_Unidad, progress);
				m_Valor.setText(texto(m_Tiempo));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(barra);

		LinearLayout botones = new LinearLayout(getContext());
		Button aceptar = new Button(getContext());
		aceptar.setText("Aceptar");
		aceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_Listener.onDateSet(DateSlider.this, m_Tiempo);
				dismiss();
			}
		});
		Button cancelar = new Button(getContext());
		cancelar.setText("Cancelar");
		cancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		botones.addView(aceptar);
		botones.addView(cancelar);
		layout.addView(botones);
		setContentView(layout);
	}
}
