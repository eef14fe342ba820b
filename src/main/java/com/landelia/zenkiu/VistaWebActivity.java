/*
 * Shows a web page in a WebView inside the app, with a panel for changing an image that appears
 * only on certain pages. The page comes from the "url" extra set by getNavigatorIntent or, without
 * it, from the registry's WebViewUrl; the first onStart loads it and later starts reload it. The
 * WebViewClient toggles the image panel as each page starts and finishes and closes the loading
 * dialog. When the activity was opened with the "desdeMensaje" extra, it also clears all
 * notifications. Back steps through the page history before leaving the activity.
 */
package com.landelia.zenkiu;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.landelia.framework.Dialogs;

public class VistaWebActivity extends Activity {
	private static final String TAG = "com.landelia.zenkiu";
	
	WebView viewer;
	/**
	 * Set on the first onStart so later starts reload instead of loading the first address again.
	 */
	private boolean loaded = false;

	/**
	 * Builds an explicit intent by package and class name, carrying the page address in the "url"
	 * extra that onStart reads.
	 */
	public static Intent getNavigatorIntent(String url){
		Intent i = new Intent();
		i.setClassName("com.landelia.zenkiu", "com.landelia.zenkiu.VistaWebActivity");
		i.putExtra("url", url);
		return i;
	}
	
    private ProgressDialog progressDialog;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vistaweb);
        
        Button btnCambiarImagen = (Button)findViewById(R.id.btnMostrarPanelImagen);
        btnCambiarImagen.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
    		Intent i = new Intent();
    		i.setClass(VistaWebActivity.this, CambiarImagenActivity.class);
    		startActivity(i);
          }
        });
        
        viewer = (WebView) findViewById(R.id.webView1);
        
        viewer.setWebViewClient(new WebViewClient() {

			public void ActivarCambioImagen(String url){
				// The panel is visible only for addresses containing "mostra_opcions.php" and
				// hidden for every other page.
				if(url.contains("mostra_opcions.php")){
					findViewById(R.id.panelCambiarImagen).setVisibility(View.VISIBLE);
					Log.i(TAG, "Mostrar cambio de imagen");
				}
				else {
					findViewById(R.id.panelCambiarImagen).setVisibility(View.GONE);
					Log.i(TAG, "Ocultar cambio de imagen");
				}
			}
        	
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, url);
                try {
                	// Only when the activity was opened with the "desdeMensaje" extra does a
                	// finished page cancel all of the app's notifications.
                	if(VistaWebActivity.this.getIntent().getExtras() != null &&  VistaWebActivity.this.getIntent().getExtras().containsKey("desdeMensaje")){
                    	NotificationManager m_notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    	m_notificationManager.cancelAll();
                    }
                	
                    // The dialog shown in onCreate is dismissed on the first finished page; later
                    // pages find it already hidden.
                    if (VistaWebActivity.this.progressDialog.isShowing()) {
                        VistaWebActivity.this.progressDialog.dismiss();
                    }
                    
                    ActivarCambioImagen(url);
                    
                } catch (Exception exception) {
                }
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Hides the panel as each load starts, then applies the same address check.
				findViewById(R.id.panelCambiarImagen).setVisibility(View.GONE);
            	Log.i(TAG, "Ocultar cambio de imagen");
				
				ActivarCambioImagen(url);
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){

                Dialogs.MostrarAvisoDelayed(VistaWebActivity.this, "Aviso", "No se ha podido mostrar la ficha, vuelve atrás e inténtalo de nuevo");
            }
        });
        
        
        // The true argument makes the dialog indeterminate, with no progress value.
        progressDialog = ProgressDialog.show(VistaWebActivity.this, 
                "", "Cargando...", true);
        progressDialog.show();
        

        WebSettings webSettings = viewer.getSettings();
        
        // Passwords and form data typed into pages are not saved by the WebView.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setSupportMultipleWindows(false);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// With a known location the full options menu is built, otherwise MenuIrAMosaico.
		if(LandeliaApp.getRegistry().getLastLocation() != null)
			MenuOpciones.CreateMenu(menu,VistaWebActivity.this);
		else
			MenuIrAMosaico.CreateMenu(menu,VistaWebActivity.this);
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back moves to the previous page while the WebView has history, and leaves the activity
	    // only from the first page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && viewer.canGoBack())
	    {
	        viewer.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The first start loads the address; later starts, such as on returning from
		// CambiarImagenActivity, reload the current page.
		if(!loaded){
			if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("url")){				
				String url = (String) getIntent().getExtras().get("url");
				
				viewer.loadUrl(url);
				
			}
			else
				viewer.loadUrl(LandeliaApp.getRegistry().WebViewUrl);
			
			loaded = true;
		}
		else
			viewer.reload();
	}
}
