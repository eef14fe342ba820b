/*
 * Runs the sign-up screen: it collects profile fields, a birth date, weight and height from slider
 * dialogs, and an optional profile photo from the camera or gallery, then registers the user in
 * the background. The image button opens a context menu. The picked picture comes back through
 * onActivityResult and is drawn downscaled by ReduceImage, and the rotate button redraws it with
 * the angle kept in rotacion. On submit, ProcesarRegistro checks the form, then
 * ProcesarRegistroTaskAsync signs up, logs in with the entered email and password, uploads the
 * photo path with its rotation and opens the mosaic screen on success. The chosen image path,
 * rotation, birth date and device phone number are fields shared by the UI handlers and the
 * background task.
 */
package com.landelia.zenkiu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.googlecode.android.widgets.DateSlider.AlternativeDateSlider;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.NumberSlider;
import com.landelia.framework.Dialogs;
import com.landelia.zenkiu.dto.ResultMessage;
import com.landelia.zenkiu.dto.UserValidation;
import com.landelia.zenkiu.negocio.Registry;
import com.landelia.zenkiu.negocio.Repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;

public class RegistroActivity extends Activity {
	EditText txtNick;
	EditText txtEmail;
	EditText txtPassword;
	EditText txtRepetirPassword;
	EditText txtTelefono;
	EditText txtFechaNacimiento;
	EditText txtEstatura;
	EditText txtPeso;
	EditText txtDescripcion;

	ImageButton btnGetImage;

	/**
	 * Birth date sent on sign-up; onCreate resets it to 18 years before now, and the date slider
	 * replaces it with the user's choice.
	 */
	Calendar m_FechaNacimiento = Calendar.getInstance();
	Button btnFechaNacimiento;

	Button btnAltura;

	Button btnPeso;

	Button btnRotar;

	Button btnRegistrarse;

	Spinner cmbColorOjos;
	Spinner cmbColorPelo;
	Spinner cmbComplexion;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog to pick which slider to build.
	 */
	static final int MONTHYEARDATESELECTOR_ID = 3;
	static final int PESOSELECTOR_ID = 4;
	static final int ALTURASELECTOR_ID = 5;

	static final String TAG = "com.landelia.zenkiu";

	// The number sliders carry the chosen value in the year of the calendar
	private final DateSlider.OnDateSetListener mEstaturaListener = new DateSlider.OnDateSetListener() {
		// Date.getYear returns the year minus 1900, so a slider year of 2170 becomes a height of
		// 170.
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			int estatura = selectedDate.getTime().getYear();
			txtEstatura.setText(String.format("%s", estatura));
		}
	};
	private final DateSlider.OnDateSetListener mMonthYearSetListener = new DateSlider.OnDateSetListener() {
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			// Keeps the whole Calendar so the sign-up task formats the same date that is shown in
			// the text field.
			m_FechaNacimiento = selectedDate;
			String fechaCadena = DateFormat.format("dd/MM/yyyy",
					m_FechaNacimiento.getTime()).toString();
			txtFechaNacimiento.setText(fechaCadena);
		}
	};
	private final DateSlider.OnDateSetListener mPesoListener = new DateSlider.OnDateSetListener() {
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			// A slider year of 1970 gives a weight of 70, the inverse of the +1900 offset applied
			// in onCreateDialog.
			int peso = selectedDate.getTime().getYear();
			txtPeso.setText(String.format("%s", peso));
		}
	};
	/**
	 * Phone number reported by the device, or "" when it reports none; "" makes the phone field
	 * visible and required.
	 */
	String numeroTelefono = null;

	/**
	 * Media store entry created by hacerFoto; the camera writes the photo into it and
	 * onActivityResult reads it back.
	 */
	private Uri imageUri;
	/**
	 * Looks up the file path behind a media store image Uri, returning null when the query yields
	 * no row. The cursor is closed in the finally block on every path, including when a column is
	 * missing and getColumnIndexOrThrow throws.
	 */
	public static File convertImageUriToFile ( Uri imageUri, Activity activity )  {
	    Cursor cursor = null;
	    try { 
	        String [] proj={
	          MediaStore.Images.Media.DATA,
	          MediaStore.Images.Media._ID,
	          MediaStore.Images.ImageColumns.ORIENTATION};
	        cursor = activity.getContentResolver().query( imageUri,proj, null, null, null);
	        int file_ColumnIndex = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA);
	        int orientation_ColumnIndex = cursor.getColumnIndexOrThrow(
	          MediaStore.Images.ImageColumns.ORIENTATION);
	        if( cursor.moveToFirst()){
	            cursor.getString(orientation_ColumnIndex);
	            return new File(cursor.getString(file_ColumnIndex));
	        }
	        return null;
	    } finally { 
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	/**
	 * Starts this screen from the application-wide context, so callers need no Activity of their
	 * own.
	 */
	public static void IniciarRegistro() {
		Intent i = new Intent();
		i.setClassName("com.landelia.zenkiu",
				"com.landelia.zenkiu.RegistroActivity");
		LandeliaApp.getContextInstance().startActivity(i);
	}


	/**
	 * Resolves a gallery Uri to a file path through an activity-managed cursor; it assumes at
	 * least one row, and the exception thrown otherwise is caught by onActivityResult.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Creates an empty media store entry first so the camera has a known Uri to save into through
	 * EXTRA_OUTPUT. Only launching the camera is guarded; a failure there shows a warning instead
	 * of crashing.
	 */
	private void hacerFoto() {
		String fileName = "foto-usuario.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Captura de la cámara");
		imageUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, TAKE_PHOTO);
		} catch (Exception e) {
			Dialogs.MostrarAvisoDelayed(this, "Problema con la cámara",
					"No se ha podido acceder a la cámara");
		}
	}
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int TAKE_PHOTO = 2;
	/**
	 * Path of the current profile image; null until one is picked, and a null path skips the
	 * upload after sign-up.
	 */
	String selectedImagePath = null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.gc();
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				try {
					Uri selectedImageUri = data.getData();
					selectedImagePath = getPath(selectedImageUri);
					Log.i(TAG, "Seleccionada imagen : " + selectedImagePath);
					// A new picture starts unrotated, so an angle left from the previous image is
					// not applied to it.
					rotacion = 0;
					ReduceImage(selectedImagePath, btnGetImage, rotacion);
				} catch (Exception ex) {
					Log.e(TAG, "Error recuperando imagen", ex);
					Dialogs.MostrarAvisoDelayed(this, "Aviso",
							"No se ha podido recuperar la imagen. Se recomienda usar la cámara o elegir desde la galería.");
				}
			}
			// The camera result carries no Uri of its own, so the path is looked up from the
			// imageUri saved before launching the camera.
			if ((requestCode == TAKE_PHOTO) && (resultCode == RESULT_OK)) {
				try {
					File file = convertImageUriToFile(imageUri, this);
					// When the lookup finds no row, file is null and the NullPointerException
					// lands in the catch below, which shows the warning.
					selectedImagePath = file.getAbsolutePath();
					rotacion = 0;
					ReduceImage(selectedImagePath, btnGetImage, rotacion);
				} catch (Exception ex) {
					Log.e(TAG, "Error recuperando la foto", ex);
					Dialogs.MostrarAvisoDelayed(this, "Aviso",
							"No se ha podido recuperar la imagen. Se recomienda usar la cámara o elegir desde la galería.");
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		Intent i = new Intent();
		i.setClassName("com.landelia.zenkiu",
				"com.landelia.zenkiu.LoginActivity");
		startActivity(i);
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handles the two entries of the image context menu; other ids return false so the default
		// handling goes on.
		switch (item.getItemId()) {
		case R.id.mnu_foto_camara:
			hacerFoto();
			return true;
		case R.id.mnu_foto_archivo:
			Intent intent = new Intent();
			// Any image type through a chooser; the result comes back under SELECT_PICTURE.
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent, "Select Picture"),
					SELECT_PICTURE);

			return true;
		default:
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registro);
		// Default birth date is 18 years ago, the same as the latest date the birth date slider
		// allows.
		m_FechaNacimiento = Calendar.getInstance();
		m_FechaNacimiento.add(Calendar.YEAR, -18);

		txtNick = (EditText) findViewById(R.id.txtNick);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtRepetirPassword = (EditText) findViewById(R.id.txtRepetirPassword);
		txtTelefono = (EditText) findViewById(R.id.txtTelefono);
		txtPeso = (EditText) findViewById(R.id.txtPeso);
		txtEstatura = (EditText) findViewById(R.id.txtEstatura);
		txtDescripcion = (EditText) findViewById(R.id.txtDescripcion);
		txtFechaNacimiento = (EditText) findViewById(R.id.txtFechaNacimiento);

		cmbColorOjos = (Spinner) findViewById(R.id.CmbColorOjos);
		cmbColorPelo = (Spinner) findViewById(R.id.CmbPelo);
		cmbComplexion = (Spinner) findViewById(R.id.CmbComplexion);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.lista_colores_ojos,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbColorOjos.setAdapter(adapter);

		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.lista_colores_pelo,
				android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbColorPelo.setAdapter(adapter2);

		ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(
				this, R.array.lista_complexiones,
				android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbComplexion.setAdapter(adapter3);


		btnFechaNacimiento = (Button) findViewById(R.id.btnFechaNacimiento);
		btnFechaNacimiento.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDialog(MONTHYEARDATESELECTOR_ID);
			}
		});
		btnPeso = (Button) findViewById(R.id.btnPeso);
		btnPeso.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDialog(PESOSELECTOR_ID);
			}
		});
		btnAltura = (Button) findViewById(R.id.btnEstatura);
		btnAltura.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDialog(ALTURASELECTOR_ID);
			}
		});

		btnRotar = (Button)findViewById(R.id.btnRotar);
		btnRotar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Steps through 0, 90, 180 and 270 degrees, then back to 0. With no image chosen
			    // yet, the decode in ReduceImage fails and is only logged.
			    rotacion = rotacion + 90;
			    if (rotacion == 360)
			    	rotacion = 0;
				ReduceImage(selectedImagePath,btnGetImage, rotacion);
			}
		});
		
		btnRegistrarse = (Button) findViewById(R.id.btnRegistrarse);
		btnRegistrarse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProcesarRegistro();
			}
		});

		btnGetImage = (ImageButton) findViewById(R.id.btnGetImage);
		// The button both owns a context menu and opens it on a plain click, so one tap shows the
		// camera and file options.
		registerForContextMenu(btnGetImage);
		btnGetImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.gc();
				openContextMenu(v);
			}
		});

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		// getLine1Number may return null; it is turned into "" so later checks can use equals
		// safely.
		numeroTelefono = tm.getLine1Number();
		if (numeroTelefono == null) {
			numeroTelefono = "";
		}


		// The phone field is only asked for when the device does not report its number
		if (!numeroTelefono.equals("")) {
			TextView lblTelefono = (TextView) findViewById(R.id.lblTelefono);
			lblTelefono.setVisibility(View.GONE);
			txtTelefono.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Obtener imagen");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_obtener_imagen, menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Both number sliders store their value in the year of a Calendar. Weight runs from 50 to
		// 130 and height from 150 to 240, the bounds minus 1900, with 70 and 170 as defaults.
		Calendar fechaMaxima;
		Calendar fechaMinima;
		Calendar fechaActual;
		Dialog dialog;
		if (id == MONTHYEARDATESELECTOR_ID) {
			fechaMaxima = Calendar.getInstance();
			// Birth dates range from 100 years ago up to 18 years ago.
			fechaMaxima.add(Calendar.YEAR, -18);
			fechaMinima = Calendar.getInstance();
			fechaMinima.add(Calendar.YEAR, -100);
			dialog = new AlternativeDateSlider(this, mMonthYearSetListener,
					m_FechaNacimiento, fechaMinima, fechaMaxima);
		} else if (id == PESOSELECTOR_ID) {
			fechaMaxima = Calendar.getInstance();
			fechaMaxima.set(2030, 1, 1);
			fechaMinima = Calendar.getInstance();
			fechaMinima.set(1950, 1, 1);
			fechaActual = Calendar.getInstance();
			fechaActual.set(1970, 1, 1);
			// An empty or non-numeric field keeps the default; a value of 82 starts the slider at
			// the year 1982.
			try {
				int peso = Integer.parseInt(txtPeso.getText().toString());
				fechaActual.set(peso + 1900, 1, 1);
			} catch (Exception ex) {

			}
			// Activity-managed dialogs are built once per id and reused, so the starting value
			// reads the field only the first time this dialog is shown.
			NumberSlider slider = new NumberSlider(this, mPesoListener,
					fechaActual, fechaMinima, fechaMaxima);
			slider.m_Title = "Tu peso";
			dialog = slider;
		} else if (id == ALTURASELECTOR_ID) {
			fechaMaxima = Calendar.getInstance();
			fechaMaxima.set(2140, 1, 1);
			fechaMinima = Calendar.getInstance();
			fechaMinima.set(2050, 1, 1);
			fechaActual = Calendar.getInstance();
			fechaActual.set(2070, 1, 1);
			try {
				int estatura = Integer.parseInt(txtEstatura.getText().toString());
				fechaActual.set(estatura + 1900, 1, 1);
			} catch (Exception ex) {

			}
			NumberSlider slider = new NumberSlider(this, mEstaturaListener,
					fechaActual, fechaMinima, fechaMaxima);
			slider.m_Title = "Tu estatura en cm.";
			dialog = slider;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Missing fields are reported before mismatched passwords; the network call starts only when
	 * both checks pass.
	 */
	private void ProcesarRegistro() {
		String pwd1 = txtPassword.getText().toString();
		String pwd2 = txtRepetirPassword.getText().toString();

		boolean camposInformados = VerificarCampos();
		boolean pwdCoinciden;
		if ((pwd1 == null) || (!pwd1.equals(pwd2))) {
			pwdCoinciden = false;
		} else {
			pwdCoinciden = true;
		}

		if (!camposInformados) {
			Dialogs.MostrarAviso(this, "Aviso",
					"Debe cubrir todos los campos para realizar el registro");
		} else if (!pwdCoinciden) {
			Dialogs.MostrarAviso(this, "Aviso", "Las contraseñas no son iguales.");
		} else {
			new ProcesarRegistroTaskAsync().execute((Void) null);
		}

	}

	/**
	 * Decodes the image at uri off the UI thread at a reduced size, rotates it by rotation degrees
	 * and sets it on btn. It first reads only the bounds, then decodes again with a power-of-two
	 * sample size. Failures are logged and leave the button's image unchanged.
	 */
	private void ReduceImage(final String uri, final ImageButton btn, final int rotation) {
		new AsyncTask<Void, Void, Void>() {
			Bitmap bm;
			@Override
			protected Void doInBackground(Void... params) {
				try {

					// With inJustDecodeBounds, decodeStream fills outWidth and outHeight without
					// building a bitmap, so this first read costs little memory.
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					FileInputStream entrada = new FileInputStream(uri);
					bm = BitmapFactory.decodeStream(entrada,
							null, o);
					entrada.close();

					// Halve the size until the image fits within the button, or is down to a pixel
					// while the button is not measured yet
					int scale = 1;
					int width_tmp = o.outWidth;
					int height_tmp = o.outHeight;
					int anchoboton = btnGetImage.getMeasuredWidth();
					int altoboton = btnGetImage.getMeasuredHeight();
					// Example: a 2000x1500 photo on a 200x150 button halves to 1000x750, 500x375,
					// 250x187, then 125x93, which is smaller on both sides, so scale ends at 16.
					while ((width_tmp >= anchoboton || height_tmp >= altoboton) && (width_tmp > 1 || height_tmp > 1)) {
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					}

					BitmapFactory.Options o2 = new BitmapFactory.Options();

					// The decoder uses this power-of-two factor to skip pixels while reading,
					// keeping the full-size image out of memory.
					o2.inSampleSize = scale;

					o2.inDither = false;
					o2.inPurgeable = true;
					o2.inInputShareable = true;
					o2.inTempStorage = new byte[32 * 1024];

					// The stream from the bounds pass is already consumed, so the file is opened
					// again for the real decode.
					entrada = new FileInputStream(uri);
					bm = BitmapFactory.decodeStream(entrada,
							null, o2);
					entrada.close();

					if (rotation > 0)
					{
						Matrix transform = new Matrix();
						transform.preRotate(rotation);
						// A new rotated bitmap replaces bm; if this throws, bm still holds the
						// unrotated image, and that image is shown.
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), transform, false);
					}
					
					return null;
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Fichero no encontrado: " + uri, e);
				} catch (Exception ex) {
					Log.e(TAG, "Error decodificando fichero: " + uri, ex);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// bm is shared between the background thread and this UI-thread callback; it is
				// null when the real decode never produced a bitmap.
				if (bm != null) {
					try {
						btn.setImageBitmap(bm);
					} catch (Exception ex) {
						Log.e(TAG, "Error asignando la imagen", ex);
					}
				}
			}
		}.execute((Void) null);
	}

	private boolean VerificarCampos() {
		// In debug mode every check is skipped. Otherwise nick, email, both passwords, height and
		// weight must be non-blank after trimming, and the phone field only when the device gave
		// no number. Description and spinners are not checked.
		return Registry.DEBUG_MODE ||
				(
				(!txtNick.getText().toString().trim().equals(""))
						&& (!txtEmail.getText().toString().trim().equals(""))
						&& (!txtPassword.getText().toString().trim().equals(""))
						&& (!txtRepetirPassword.getText().toString().trim()
								.equals(""))
						&& (!numeroTelefono.equals("") || (!txtTelefono
								.getText().toString().trim().equals("")))
						&& (!txtEstatura.getText().toString().trim()
								.equals("")) &&
						(!txtPeso.getText().toString().trim().equals("")));
	}
	/**
	 * Current preview angle in degrees, one of 0, 90, 180 or 270; it is sent with the image path
	 * on upload instead of a rotated file.
	 */
	int rotacion = 0;
	/**
	 * Runs sign-up, login and photo upload in order on a background thread, with a progress dialog
	 * shown from onPreExecute until onPostExecute.
	 */
	private class ProcesarRegistroTaskAsync extends
			AsyncTask<Void, Boolean, Void> {
		private ProgressDialog progressDialog;
		/**
		 * Starts as a fresh message object and is replaced by the sign-up result; onPostExecute
		 * reads it to choose between moving on and showing resultado.Message.
		 */
		ResultMessage resultado = new ResultMessage();

		@Override
		protected Void doInBackground(Void... params) {
			String fechaCadena = DateFormat.format("dd/MM/yyyy",
					m_FechaNacimiento.getTime()).toString();
			String telefono;
			// Uses the device number when known, else the typed one, matching the rule in
			// VerificarCampos.
			if (numeroTelefono.equals("")) {
				telefono = txtTelefono.getText().toString();
			} else {
				telefono = numeroTelefono;
			}
			// Spinner ids are 0-based, so +1 sends 1 for the first entry. Latitude and longitude
			// come from the last known location.
			resultado = Repository.signUpUser(txtNick.getText().toString(),
					txtEmail.getText().toString(), txtPassword.getText()
							.toString(), telefono, fechaCadena, txtEstatura
							.getText().toString(), txtPeso.getText()
							.toString(), (int)cmbColorPelo.getSelectedItemId()+1,
					(int)cmbColorOjos.getSelectedItemId()+1, (int)cmbComplexion
							.getSelectedItemId()+1, txtDescripcion.getText()
							.toString(),Registry.getLastLocation().getLatitude(),LandeliaApp.getRegistry().LastKnownLocation.getLongitude());
			// After a successful sign-up the user is logged in straight away so the next screen
			// has a current user.
			if (resultado.Success) {
				UserValidation validacionUsuario;
				if (Registry.DEBUG_MODE)
				{
					validacionUsuario = Repository.validateUser("usuario@correo.example","PASSWORD_PLACEHOLDER");
				}
				else
				{
					validacionUsuario = Repository.validateUser(txtEmail.getText().toString().trim(),txtPassword.getText().toString().trim());
				}
				// A failed login after a successful sign-up is reported as a failure, so the user
				// stays on this screen with the error message.
				if (validacionUsuario.Validado) {
					LandeliaApp.getRegistry().setCurrentUser(validacionUsuario.Usuario);
					if (selectedImagePath != null) {
						// The upload happens only after login, once a current user has been set.
						Repository.uploadImage(selectedImagePath,rotacion);
					}
				} else {
					resultado.Success = false;
					resultado.Message = "Se ha producido un error inesperado al realizar el alta. Por favor contacte con el administrador";
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// On success this screen is closed and the mosaic screen started, so going back does
			// not return to the form.
			if (resultado.Success) {
				finish();
				Intent i = new Intent();
				i.setClassName("com.landelia.zenkiu",
						"com.landelia.zenkiu.MosaicoActivity");
				startActivity(i);
			} else {
				Dialogs.MostrarAviso(RegistroActivity.this, "Aviso",
						resultado.Message);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(RegistroActivity.this, "",
					"Procesando...", true);
		}
	}
	
}
