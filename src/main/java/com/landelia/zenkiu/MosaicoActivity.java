/*
 * Shows the user's friends as a pull-to-refresh photo grid, with three icon-and-label pairs above
 * it, and reloads the list from Repository.getFriends on location updates and on each pull. Every
 * load goes through cargarListaTask. Its onPreExecute claims the refrescando flag through
 * setRefrescando or cancels itself, doInBackground stores the result in the shared amigos field,
 * and onPostExecute fills the header and the MosaicoAdapter and then releases the flag. The grid
 * stays hidden until a list arrives while EscuchandoUbicacion is true, and a back press may stop
 * ZenkiuService and close the activity.
 */
package com.landelia.zenkiu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.landelia.zenkiu.dto.FriendList;
import com.landelia.zenkiu.dto.User;
import com.landelia.zenkiu.negocio.Registry;
import com.landelia.zenkiu.negocio.Repository;

import java.util.concurrent.locks.ReentrantLock;

public class MosaicoActivity extends GpsListenerBaseActivity {

	private final static String TAG = "com.landelia.zenkiu";
	
    ReentrantLock lockPosicion = new ReentrantLock();
	
    
	public MosaicoAdapter adapter;	
	GridView m_List;
	PullToRefreshGridView pullGrid;
	FriendList amigos;

	TextView lbl0, lbl1, lbl2;
	ImageView ico0, ico1, ico2;

	/**
	 * Value passed to Repository.getFriends. It starts at 28, grows by m_Incremento on each pull
	 * up (28, 44, 60…) and goes back to m_DescargaMinima on a pull down.
	 */
	int m_Descarga = 28;
	int m_DescargaMinima = 28;
	int m_Incremento = 16;
	int cellwidth; //Ancho de cada celda, se usará para dibujar los iconos con el tamaño correcto y poder mantener el formato cuadrado
	boolean mostradoRating  = false;//Indica si se ha mostrado el diálogo pidiendo el rating
	
	/**
	 * Cleared in onPostExecute, so once a load has finished, later loads run without the
	 * "Cargando..." progress dialog.
	 */
	protected boolean mostrarEspera = true;
	
	boolean refrescando = false;//Si ya se está refrescando, no se puede volver a intentar refrescar para que no se quede colgado
	
	
	@Override
	protected void posicionActualizada(Location actualiza) {
		
		// While the grid is still showing a pull refresh, a location update starts nothing.
		// Otherwise the warning view is hidden, scrolling is re-enabled and a new load begins.
		if (!pullGrid.isRefreshing()){
			//No se está recuperando la lista
			this.ventanaAviso.setVisibility(View.INVISIBLE);
			pullGrid.setDisableScrollingWhileRefreshing(false);
			pullGrid.setRefreshing(false);
			descargarAmigos();
		}
	}
	
	@Override 
	protected void setView() {
		setContentView(R.layout.mosaico);
	}
	
	/**
	 * Sincroniza la solicitud de refresco de la lista, sólo se podrá hacer un 
	 * refresco cada vez y hasta que termine no se podrá hacer nuevo intento.
	 * 
	 * @param nuevoRefrescando Para informar el cambio de estado
	 * @return false si ya estaba refrescando; si no, el nuevo estado
	 */
	private boolean setRefrescando(boolean nuevoRefrescando){
		// Works as a test-and-set. With the flag clear, setRefrescando(true) sets it and returns
		// true; with the flag already set it returns false, so the caller knows another load owns
		// it. Passing false always clears the flag and returns false.
		if (this.refrescando) { refrescando = nuevoRefrescando; return false; }
		else return (refrescando = nuevoRefrescando); 		
	}
	
	
	@Override
	protected void mostrarContenido() {
		pullGrid.setVisibility(View.VISIBLE);	
	}
	
	@Override
	protected void ocultarContenido() {
		pullGrid.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onBackPressed() {		
		// With GPSFons == 1 the back press is swallowed: the activity is neither finished nor
		// passed to super. Guests close at once and ZenkiuService is stopped, while other users
		// must first confirm in a dialog that cannot be cancelled.
		if (LandeliaApp.getRegistry().getCurrentUser().GPSFons == 1)
			Log.i(TAG, "Cerrar mosaico, GPSfons = 1, no se cierra la aplicación");			
		else if (LandeliaApp.getRegistry().getCurrentUser().Invitado){
			Log.i(TAG, "Cerrar aplicación por petición del usuario INVITADO");
			stopService(new Intent(getApplicationContext(), ZenkiuService.class));
			finish();
		}
		else {
			Log.i(TAG, "Cerrar mosaico, GPSfons = 0, pidiendo confirmación");
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage("Si cierras Zenkiu no actualizarás tu ubicación. ¿Estás seguro?")
			           .setCancelable(false)
			           .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {			          
			            	  
			            	   Log.i(TAG, "Cerrar aplicación por petición del usuario");
			    				stopService(new Intent(getApplicationContext(), ZenkiuService.class));
			    				finish();
			               }
			           })
			           .setNegativeButton("No", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   Log.i(TAG, "NO cerrar la aplicación por petición del usuario");
			                    dialog.cancel();				                    
			               }
			           });
			    AlertDialog alert = builder.create();
			    alert.show();
		}
	}
	
	public void onBackPressedOld() {		
		if (LandeliaApp.getRegistry().getCurrentUser().GPSFons == 1)
			Log.i(TAG, "Cerrar mosaico, GPSfons = 1, no se cierra la aplicación");			
		else if (LandeliaApp.getRegistry().getCurrentUser().Invitado){
			Log.i(TAG, "Cerrar aplicación por petición del usuario INVITADO");
			stopService(new Intent(getApplicationContext(), ZenkiuService.class));
			finish();
		}
		else {
			Log.i(TAG, "Cerrar mosaico, GPSfons = 0, pidiendo confirmación");
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage("Si cierras Zenkiu no actualizarás tu ubicación. ¿Estás seguro?")
			           .setCancelable(false)
			           .setPositiveButton("S\u00ED", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {			          
			            	  
			            	   Log.i(TAG, "Cerrar aplicación por petición del usuario");
			    				stopService(new Intent(getApplicationContext(), ZenkiuService.class));
			    				finish();
			               }
			           })
			           .setNegativeButton("No", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   Log.i(TAG, "NO cerrar la aplicación por petición del usuario");
			                    dialog.cancel();				                    
			               }
			           });
			    AlertDialog alert = builder.create();
			    alert.show();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Log.i(TAG, "Actividad mosaico creada");
	
		LandeliaApp.getAplicacion().getService();
		
		lbl0 = (TextView)findViewById(R.id.lbl0);
		lbl1 = (TextView)findViewById(R.id.lbl1);
		lbl2 = (TextView)findViewById(R.id.lbl2);
		ico0 = (ImageView)findViewById(R.id.ico0);
		ico1 = (ImageView)findViewById(R.id.ico1);
		ico2 = (ImageView)findViewById(R.id.ico2);
		
		pullGrid = (PullToRefreshGridView)findViewById(R.id.list);
		m_List = pullGrid.getRefreshableView();
					
		pullGrid.setReleaseTopLabel("Recargar...");
		pullGrid.setReleaseFooterLabel("Obtener más...");
		pullGrid.setPullTopLabel("Tira para recargar...");
		pullGrid.setPullFooterLabel("Tira para obtener más...");
		pullGrid.setDisableScrollingWhileRefreshing(true);
		// OnRefreshListener2 gives separate callbacks for pulling down at the top and pulling up
		// at the bottom of the grid.
		pullGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			
			@Override
			public void onPullDownToRefresh() {							
				pullGrid.setDisableScrollingWhileRefreshing(true);				
				m_List.setTranscriptMode(GridView.TRANSCRIPT_MODE_DISABLED);
				// A pull down reloads from the smallest size, setting m_Descarga back to 28.
				m_Descarga = m_DescargaMinima;
				descargarAmigos();
				m_List.setTag(null);//Reseteando el tag del listview
			}

			@Override
			public void onPullUpToRefresh() {
				pullGrid.setDisableScrollingWhileRefreshing(true);				
				// A pull up asks for 16 more than the previous load, for example 28 then 44.
				m_Descarga += m_Incremento;
				m_List.setTag("");
				descargarAmigos();
			}
		});

		// The grid stays hidden until onPostExecute makes it visible for a list loaded while
		// location listening is on.
		this.ocultarContenido();
		
		//Obteniendo el ancho máximo de cada celda
		  Display display = getWindowManager().getDefaultDisplay(); 
		  int width = display.getWidth(); // deprecated 
		  
		  // Takes the width of four columns from 95% of the screen width, and falls back to three
		  // columns when a cell would be under 200 px. For example, 1080 px gives 256, but 720 px
		  // gives 171, so 228 is used instead. MosaicoAdapter passes this width to its
		  // ImageLoader.
		  cellwidth = (int)(width * 0.95 / 4);
		  if (cellwidth<200)
			  cellwidth = (int)(width * 0.95 / 3);
		
		btnDialogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 mostrarSettingsGps();		
			}
		}); 
	    
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuOpciones.CreateMenu(menu, this);
		return true;
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		LandeliaApp.getRegistry().getCurrentUser();
		
		try {
			// A failure here is only logged, so onResume still completes.
			LandeliaApp.getAplicacion().getService().LimpiarMensajeRecibido();
		} catch (Exception e) {
			Log.e(TAG, "Error limpiando el mensaje recibido al retomar la actividad");
		}
		
		Log.d(TAG, "Resume actividad mosaico");
	
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		
		this.iniciarEscucha();		
		
		Log.d(TAG, "Start activity Mosaico");
		// Reset on each start, so the rating dialog can appear once per start when the loaded list
		// asks for it.
		this.mostradoRating = false;
		
	}

	
	
	/**
	 * Runs one friend-list load. The result travels through the activity's amigos field, which is
	 * written on the background thread and read in onPostExecute on the UI thread.
	 */
	private class cargarListaTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;
		private boolean obtenidaLista = false;
		boolean visibleUltimo = false;
	
		@Override
		protected Boolean doInBackground(String... args) {
			
			try {
				
				// Uses the m_Descarga value current at run time and the last stored location.
				// obtenidaLista follows the list's Validado flag, not just the absence of an
				// exception.
				amigos = Repository.getFriends(m_Descarga, Registry.getLastLocation());
				obtenidaLista = amigos.Validado;
			
				return true;
			} catch (Exception e) {				 
				Log.e(TAG,"Error recuperando amigos",e);
				obtenidaLista = false;
				// On any exception, amigos is replaced by an empty FriendList that carries a user
				// message. onPostExecute then shows that message in a toast instead of reading a
				// stale or null list.
				amigos = new FriendList();
				amigos.Mensaje = "No se ha podido recuperar la lista. Inténtalo de nuevo.";
				return false;
			}
		}
		
		public void mostrarImage(ImageView img, String icono) {
	    	// getIdentifier returns 0 when no drawable has that name, so an unknown icon name
	    	// shows ico_sts_none.
	    	int resID = getResources().getIdentifier(icono, "drawable", getPackageName()); 
	    	
	    	if (resID == 0)  
	    		resID = R.drawable.ico_sts_none;
	    	
	    	img.setImageResource(resID);		
		}
		
		public void mostrarLabel(TextView lbl, String icono){
			lbl.setText(icono);
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog!= null && progressDialog.isShowing()) progressDialog.dismiss();
			mostrarEspera = false;
			
			// The rating dialog appears at most once between starts of the activity, and only when
			// the loaded list asks for it.
			if (amigos.mostraRating && !mostradoRating) {
				mostradoRating = true;
				AppRaterDialog.showRateDialog(MosaicoActivity.this, amigos.textoRating);
			}
			
			if (!this.obtenidaLista){
				//No se ha podido obtener la lista mostrando el aviso correspondiente
			    
				if (amigos.Mensaje != null)
					Toast.makeText(MosaicoActivity.this, amigos.Mensaje, Toast.LENGTH_LONG).show();
				
			}
			else{
				try{
					
					//Sólo se muestra el mosaico si se está escuchando la ubicación
					Log.w(TAG, String.format("Lista recuperada, escuchandoubicacion = %s ", EscuchandoUbicacion));
					// Without location listening, a valid list is fetched but neither shown nor
					// given to the adapter.
					if (EscuchandoUbicacion){
						pullGrid.setVisibility(View.VISIBLE);	
						if (amigos.Validado) {
							mostrarImage(ico0, amigos.Ico0);
							mostrarImage(ico1, amigos.Ico1);
							mostrarImage(ico2, amigos.Ico2);
							mostrarLabel(lbl0,amigos.Label0);
							mostrarLabel(lbl1,amigos.Label1);
							mostrarLabel(lbl2,amigos.Label2);
						
							// The first valid list creates the adapter. Later lists swap its data
							// and call notifyDataSetChanged, which keeps the same adapter and its
							// ImageLoader cache.
							adapter = (MosaicoAdapter)m_List.getAdapter();
							if(adapter==null){
								adapter = new MosaicoAdapter(MosaicoActivity.this,amigos.Friends,cellwidth);
								m_List.setAdapter(adapter);
							}
							else{					
								adapter.data = amigos.Friends;
								adapter.notifyDataSetChanged();
							}
							
							//Comprobando si se ha solicitado la limpieza de la caché
							User u = LandeliaApp.getRegistry().getCurrentUser();
							// Neteja is a one-shot request on the current user: it is cleared here
							// as the image cache is emptied, so the cache is cleared once per
							// request.
							if (u.Neteja) {
								u.Neteja = false;
								adapter.imageLoader.clearCache();
							}
						}
					}	
					
					refrescando = false;
					
					// When the last cell was visible before the load started, the grid scrolls by
					// 10 dp, for example 20 px at density 2.0.
					if (visibleUltimo){
						Log.i(TAG, "Visible el último");
						float scale = getResources().getDisplayMetrics().density;
						int pixels = (int) (10 * scale);//Desplazamos 10dp
						m_List.smoothScrollBy(pixels,0);
					}
				}
				catch(Exception ex){
					Log.e(TAG,"Error actualizando mosaico",ex);
				}				
			}
			
			// Runs after success and after failure alike, so the pull header always closes and the
			// flag is released for the next load.
			pullGrid.onRefreshComplete();
			MosaicoActivity.this.setRefrescando(false);
		}

		@Override
		protected void onPreExecute() {
			// Only the task that wins the flag continues. A load started while another is running
			// is cancelled here. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
			// so it cannot clear the running task's flag.
			if (MosaicoActivity.this.setRefrescando(true)){
				
				// Read before loading, because onPostExecute changes the grid's contents.
				visibleUltimo = m_List.getAdapter()!=null && pullGrid.isLastItemVisible();//El Listado tiene elementos
				
				if (mostrarEspera) //iniciamos progressdialog
					progressDialog = ProgressDialog.show(MosaicoActivity.this, "", "Cargando...", true);
			}
			else
				cancel(true);
		}
	}
	
	
	
	private void descargarAmigos(){
		// Creates a new task each time, since an AsyncTask instance can run only once.
		new cargarListaTask().execute();
	}
}
