/*
 * Lets the current user choose a new profile picture from the camera or a content chooser, shows a
 * preview on the image button and uploads it. Tapping the button opens a context menu. The chosen
 * item starts an activity for result, and onActivityResult turns the returned or pre-inserted Uri
 * into a file path kept in selectedImagePath. That path and the rotacion angle, which the rotate
 * button advances in 90-degree steps, feed both the background preview decode in ReduceImage and
 * the upload in ProcesarRegistroTaskAsync. A successful upload finishes the activity; otherwise
 * the returned message is shown.
 */
package com.landelia.zenkiu;

import android.app.Activity;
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.landelia.framework.Dialogs;
import com.landelia.framework.lazylist.ImageLoader;
import com.landelia.zenkiu.dto.ResultMessage;
import com.landelia.zenkiu.dto.User;
import com.landelia.zenkiu.negocio.Repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class CambiarImagenActivity extends Activity {
	TextView lblToque = null;
	Button btnRegistrarse;
	ImageButton btnGetImage;
	Button btnRotar;

	/**
	 * Angle in degrees used for the preview and sent with the upload. It only takes 0, 90, 180 or
	 * 270, and goes back to 0 whenever a new image arrives.
	 */
	private int rotacion = 0;

	/**
	 * Only created when the user has both Foto and FotoSector; otherwise it stays null, which is
	 * why onPreExecute checks it.
	 */
	private ImageLoader im;
	
	/**
	 * Stays empty until an image is chosen; new File("") does not exist, so rotate and save show a
	 * warning instead of acting.
	 */
	String selectedImagePath = "";

	static final String TAG = "com.landelia.zenkiu";

	private static final int SELECT_PICTURE = 1;

	private static final int TAKE_PHOTO = 2;

	// uri de la imagen elegida o de la foto realizada con la cámara
	private Uri imageUri;

	/**
	 * Queries the media provider for the Uri's file path column and wraps the first row's value in
	 * a File, or returns null when there are no rows. getColumnIndexOrThrow throws if a requested
	 * column is absent, and the finally block closes the cursor on every path.
	 */
	public static File convertImageUriToFile(Uri imageUri, Activity activity) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
					MediaStore.Images.ImageColumns.ORIENTATION };
			cursor = activity.getContentResolver().query(imageUri, proj, // Which columns to return
					null, // WHERE clause; which rows to return (all rows)
					null, // WHERE clause selection arguments (none)
					null); // Order-by clause (none)
			int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int orientation_ColumnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
			if (cursor.moveToFirst()) {
				String orientation = cursor.getString(orientation_ColumnIndex);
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
	 * Resolves a chooser Uri to a file path through an activity-managed cursor, reading only the
	 * first row.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Inserts an empty MediaStore image record first so the camera has a Uri to write into.
	 * imageUri keeps that Uri because onActivityResult reads the photo back from it, not from the
	 * result Intent.
	 */
	private void hacerFoto() {
		String nombreFichero = "foto-usuario.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, nombreFichero);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Captura de la cámara");
		imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, TAKE_PHOTO);
		} catch (Exception ex) {
			Dialogs.MostrarAvisoDelayed(this, "Problema con la cámara", "No se ha podido acceder a la cámara");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.gc();
		// A cancelled result leaves the previous image, path and rotation untouched.
		if (resultCode == RESULT_OK) {
			rotacion = 0;
			if (requestCode == SELECT_PICTURE) {
				try {
					Uri selectedImageUri = data.getData();
					imageUri = selectedImageUri; 
					selectedImagePath = getPath(selectedImageUri);
					Log.i(TAG, "Seleccionada imagen : " + selectedImagePath);
					rotacion = 0;
					lblToque.setVisibility(View.GONE);
					btnGetImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// A new image always starts unrotated in the preview.
					ReduceImage(selectedImagePath, btnGetImage,rotacion);
				} catch (Exception ex) {
					Log.e(TAG, "Error recuperando imagen", ex);
					Dialogs.MostrarAvisoDelayed(this, "Aviso", "No se ha podido recuperar la imagen. Se recomienda usar la cámara o elegir desde la galería.");
				}
			}
			// The camera path comes from the Uri stored by hacerFoto. If the lookup returns null,
			// getAbsolutePath throws and the catch shows the warning.
			if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
				rotacion=0;
				try {
					File f = convertImageUriToFile(imageUri, this);
					selectedImagePath=f.getAbsolutePath();
					lblToque.setVisibility(View.GONE);
					btnGetImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					ReduceImage(selectedImagePath, btnGetImage,rotacion);
				} catch (Exception ex) {
					Log.e(TAG, "Error recuperando la foto", ex);
					Dialogs.MostrarAvisoDelayed(this, "Aviso", "No se ha podido recuperar la imagen. Se recomienda usar la cámara o elegir desde la galería.");
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false for unknown items so the framework can keep handling them.
		boolean processed=true;
		switch (item.getItemId()) {
		case R.id.mnu_foto_camara:
			hacerFoto();
			break;
		case R.id.mnu_foto_archivo:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);			
			startActivityForResult(Intent.createChooser(intent, "Select Picture"),
			SELECT_PICTURE);
			break;
		default:
			processed=false;
			break;
		}
		return processed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cambio_imagen);
		btnGetImage = (ImageButton) findViewById(R.id.btnGetImage);
		lblToque = (TextView) findViewById(R.id.lblToqueParaContinuar); 
		// The hint text depends on whether the current photo still has this stored default name.
		if("foto_exemple.jpg".equals(LandeliaApp.getRegistry().getCurrentUser().Foto))
		{
			lblToque.setText("Toca para capturar una foto");
		}
		else
		{
			lblToque.setText("Toca para cambiar tu foto");
		}
		
		// Registering the button lets the click listener open its context menu with
		// openContextMenu on a plain tap.
		this.registerForContextMenu(btnGetImage);
		btnGetImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mostrar menu
				System.gc();
				openContextMenu(v);
			}
		});
		btnRegistrarse = (Button) findViewById(R.id.btnRegistrarse);
		btnRegistrarse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcesarRegistro();
			}
		});
		btnRotar = (Button) findViewById(R.id.btnRotar);
		btnRotar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = new File(selectedImagePath);
				if (!file.exists()) {
					Dialogs.MostrarAviso(CambiarImagenActivity.this,"Aviso","Añade o captura primero una foto.");
				} else {
					// The angle is absolute, and every press decodes the original file again, so a
					// full cycle 0, 90, 180, 270, 0 never compounds earlier rotations.
					rotacion += 90;
					if (rotacion == 360)
						rotacion = 0;
					ReduceImage(selectedImagePath, btnGetImage, rotacion);
				}
			}
		});
		
		// cargar imagen de usuario por defecto
		User user = LandeliaApp.getRegistry().getCurrentUser();
		// Both fields are needed to build the URL and the cache key for the current server photo.
		if(user.Foto!=null && user.FotoSector!=null)
		{
			String fotoDefecto = Repository.getFotoUrl(user.FotoSector, user.Foto);
			String keyMemoria = user.FotoSector+"-"+user.Foto;
			im = new ImageLoader(getApplicationContext(),150);
			im.DisplayImage(keyMemoria, fotoDefecto, btnGetImage);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Obtener imagen");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_obtener_imagen, menu);
	}

	/**
	 * Uploading only starts once the selected path exists on disk.
	 */
	private void ProcesarRegistro() {
		File file = new File(selectedImagePath);
		if (!file.exists()) {
			Dialogs.MostrarAviso(CambiarImagenActivity.this,"Aviso","Añade o captura primero una foto.");
		} else {
			new ProcesarRegistroTaskAsync().execute((Void) null);
		}
	}

	/**
	 * Uploads the selected image off the UI thread. onPreExecute evicts the cached photo and shows
	 * a spinner, doInBackground calls the repository, and onPostExecute closes the spinner and
	 * then either finishes or shows the message.
	 */
	private class ProcesarRegistroTaskAsync extends AsyncTask<Void, Boolean, Void> {
		private ProgressDialog progressDialog;

		ResultMessage resultado = new ResultMessage();

		@Override
		protected Void doInBackground(Void... emptyVoid) {
			// Starting from false makes a blank path end in the failure branch.
			resultado.Success = false;
			if (!"".equals(selectedImagePath) && selectedImagePath != null) {
				resultado = Repository.actualizarImage(selectedImagePath, rotacion,true);
				// Neteja is set once the upload call returns, whether or not it succeeded.
				LandeliaApp.getRegistry().getCurrentUser().Neteja=true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (resultado.Success) {
				finish();
			} else {
				Dialogs.MostrarAviso(CambiarImagenActivity.this,"Aviso",resultado.Message);
			}
		}

		@Override
		protected void onPreExecute() {
			// Built the same way as keyMemoria in onCreate, so the same cache entry is removed and
			// the next load fetches the new picture.
			String keyMemoria = LandeliaApp.getRegistry().getCurrentUser().FotoSector+"-"+LandeliaApp.getRegistry().getCurrentUser().Foto;
			if (im != null)
				im.remove(keyMemoria);
			progressDialog = ProgressDialog.show(CambiarImagenActivity.this, "", "Procesando...", true);
		}
	}

	/**
	 * Two-pass decode: the first pass reads only the bounds, and the second decodes with a
	 * power-of-two inSampleSize chosen so both sides fall below the button's measured size, or down
	 * to a pixel while the button is not measured yet.
	 * Example: a 2048x1536 image for a 300x300 button halves three times to 256x192, giving scale
	 * 8.
	 */
	private void ReduceImage(final String uri, final ImageButton btn, final int rotation) {
		// bm is written in doInBackground and read in onPostExecute on the UI thread.
		new AsyncTask<Void, Void, Void>() {
			Bitmap bm;
			@Override
			protected Void doInBackground(Void... params) {
				try {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					FileInputStream entrada = new FileInputStream(uri);
					// With inJustDecodeBounds set, decoding only fills outWidth and outHeight. The
					// stream is reopened for the second pass because this one consumed it.
					bm = BitmapFactory.decodeStream(entrada, null, o);
					entrada.close();
					// Find the correct scale value. It should be the power of 2.

					int scale = 1;
					int width_tmp = o.outWidth;
					int height_tmp = o.outHeight;
					int anchoboton = btnGetImage.getMeasuredWidth();
					int altoboton = btnGetImage.getMeasuredHeight(); 
					while (true) {
						// Example: an 800x600 image on a 300x300 button halves to 400x300, where
						// 300 is not below 300, then to 200x150, so scale is 4.
						if ((width_tmp < anchoboton && height_tmp < altoboton) || (width_tmp <= 1 && height_tmp <= 1)) {
							break;
						}
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					}
					// decodificar con inSampleSize
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = scale;
					o2.inDither = false;
					o2.inPurgeable = true;
					o2.inInputShareable = true;
					// Gives the decoder a 32 KB scratch buffer.
					o2.inTempStorage = new byte[32 * 1024];
					entrada = new FileInputStream(uri);
					bm = BitmapFactory.decodeStream(entrada, null, o2);
					entrada.close();
					// At rotation 0 the decoded bitmap is used as is.
					if (rotation > 0) {
						Matrix matrix = new Matrix();
						matrix.preRotate(rotation);
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Fichero no encontrado: " + uri, e);
				} catch (Exception e) {
					Log.e(TAG, "Error decodificando fichero: " + uri, e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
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

}
