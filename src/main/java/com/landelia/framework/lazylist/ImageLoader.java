package com.landelia.framework.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread. Each image is kept by its key in memory and as a file in the
 * application's cache folder, scaled down to about m_Tamano pixels.
 */
public class ImageLoader {
	private static final String TAG = "com.landelia.zenkiu";

	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// The key each view waits for: a reused grid cell only shows its last request
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executorService = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;
	private final int m_Tamano;

	public ImageLoader(Context context, int tamano) {
		m_Tamano = tamano;
		cacheDir = new File(context.getCacheDir(), "imagenes");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String clave, final String url, final ImageView imageView) {
		imageViews.put(imageView, clave);
		Bitmap bitmap = memoryCache.get(clave);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(null);
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = getBitmap(clave, url);
				if (bmp != null)
					memoryCache.put(clave, bmp);
				handler.post(new Runnable() {
					public void run() {
						if (bmp != null && clave.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private File getFile(String clave) {
		return new File(cacheDir, String.valueOf(clave.hashCode()));
	}

	private Bitmap getBitmap(String clave, String url) {
		File f = getFile(clave);
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;
		// Each load downloads into its own file and then renames it: loads of one key never see a partial file
		File descarga = new File(cacheDir, f.getName() + "." + Thread.currentThread().getId());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(descarga);
			byte[] buffer = new byte[8192];
			int leidos;
			while ((leidos = is.read(buffer)) != -1)
				os.write(buffer, 0, leidos);
			os.close();
			is.close();
			descarga.renameTo(f);
			return decodeFile(f);
		} catch (Exception ex) {
			Log.e(TAG, "Error descargando imagen " + url, ex);
			descarga.delete();
			return null;
		}
	}

	/** Halves the image while both sides stay above the requested size. */
	private Bitmap decodeFile(File f) {
		if (!f.exists())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		int ancho = o.outWidth, alto = o.outHeight, scale = 1;
		while (ancho / 2 >= m_Tamano && alto / 2 >= m_Tamano) {
			ancho /= 2;
			alto /= 2;
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}

	public void remove(String clave) {
		memoryCache.remove(clave);
		getFile(clave).delete();
	}

	public void clearCache() {
		memoryCache.clear();
		File[] ficheros = cacheDir.listFiles();
		if (ficheros != null)
			for (File f : ficheros)
				f.delete();
	}
}
