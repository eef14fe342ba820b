package com.landelia.zenkiu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landelia.framework.Dialogs;
import com.landelia.zenkiu.dto.ResultMessage;
import com.landelia.zenkiu.negocio.Registry;
import com.landelia.zenkiu.negocio.Repository;

public class PinActivity extends Activity {

	// Debugging
    private final String TAG = "com.landelia.zenkiu";
    
    
    Button btnConfirmar = null;
    Button btnSms = null;
    
    EditText txtPin = null;
    EditText txtTelefono = null;
    
   
    @Override
	public void onBackPressed() {		
    	Log.i(TAG, "Cerrar aplicación por petición del usuario");
		stopService(new Intent(getApplicationContext(), ZenkiuService.class));
		finish();
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		
		setContentView(R.layout.pin_activity);		
		
		txtTelefono = (EditText)findViewById(R.id.txtTelefono);		
		txtPin = (EditText)findViewById(R.id.txtPin);
		
		btnSms = (Button)findViewById(R.id.btnEnviarSms);
		btnConfirmar = (Button)findViewById(R.id.btnConfirmar);
		
		
		new RecuperarTelefono().execute((Void)null);		
		
		btnSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Cargar PIN desde el servidor y guardarlo en el registry
				
				new EnviarSMS().execute((Void)null);
			
			}
		});
		
		
		//Al pulsar el botón de continuar, se busca si el pin es válido y si lo es se entra directamente en la aplicación.
		btnConfirmar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String pin = txtPin.getText().toString();
				String m_Pin = Registry.getPin(); 
				
				if (m_Pin == null){
					//Si el pin es null se debe de indicar al usuario que use el botón "Solicitar SMS"
					Dialogs.MostrarAviso(PinActivity.this, "Solicita un PIN", 
							"Pulsa \"Solicitar SMS\" para obtener un PIN de validación e introdúcelo en la casilla correspondiente");
				}
				else if (m_Pin.equals(pin) == true){
					//El PIN es correcto, se puede ir al servidor a confirmarlo
					new EnviarPin().execute((Void)null);					
				}
				else{
					//El PIN no coincide, indicamos al usuario que compruebe que ha introducido un PIN correcto
					Dialogs.MostrarAviso(PinActivity.this, "PIN inválido", 
							"El PIN introducido no es válido. Por favor, inténtalo de nuevo o ponte en contacto con Zenkiu si tienes algún problema");
				}			
			}
		});		
	}
	
	public class EnviarPin extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private String telefono;
        private String pin;
        ResultMessage resultado;
        
        @Override
        protected Void doInBackground(Void... params) {
        	resultado = Repository.confirmPhone(LandeliaApp.getRegistry().getCurrentUser().IDUsuari, telefono, pin);
        	
        	return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	
        	if (progressDialog.isShowing()) {
    	         progressDialog.dismiss();
    	     }
        	
        	if (resultado.Success){
        		//El PIN se ha confirmado en servidor una vez lo hemos enviado, se puede entrar en la aplicación directamente
        		//El pin volvemos a poner a nulo
        		Registry.setPin(null);
        		
        		//Finalizamos y entramos en el mosaico
        		finish();
        		Intent i = new Intent();
				i.setClassName("com.landelia.zenkiu","com.landelia.zenkiu.MosaicoActivity");
	            
	            startActivity(i);
        	}
	         else{
	        	 //Se ha producido un error confirmando el pin
	        	 Dialogs.MostrarAviso(PinActivity.this, "Aviso", resultado.Message);
	         }
             
        	
        	super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
                progressDialog = ProgressDialog.show(PinActivity.this, "", "Confirmando PIN...",	true);
                telefono = txtTelefono.getText().toString();
                pin = txtPin.getText().toString();
        }
	}
	
	
	
	public class EnviarSMS extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private String telefono;
        private String pin;
        
        @Override
        protected Void doInBackground(Void... params) {
         
        	pin = Repository.sendSMSToCheckEmail(LandeliaApp.getRegistry().getCurrentUser().IDUsuari, telefono);
        	
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	
        	if (progressDialog.isShowing()) {
    	         progressDialog.dismiss();
    	     }
        	
        	//Una vez se ha pedido el PIN iremos a guardar el mensaje en el registry para poder borrarlo luego
        	if (pin != null && pin.length()>0) {
	        	
	        	 Registry.setPin(pin);	        	 
	        	 
	         }
        	else{
        		//Si ha habido error al recuperar el PIN, quitamos lo que hubiera guardado en el registry
        		//el pin habrá cambiado en servidor y guardaremos el nuevo
        		Registry.setPin(null);
        		
        		Dialogs.MostrarAviso(PinActivity.this, "Error en la solicitud", 
        				"Ha ocurrido un error solicitando el PIN. Inténtalo de nuevo pulsando \"Solicitar SMS\"");
        	}
        	
        	super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
                progressDialog = ProgressDialog.show(PinActivity.this, "", "Solicitando SMS...",	true);
                telefono = txtTelefono.getText().toString();
        }
	}
	
	
	public class RecuperarTelefono extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        
        String phone = "";
        
        @Override
        protected Void doInBackground(Void... params) {        	
        	phone = Repository.askForPhone();
        	return null;
        }

        @Override
        protected void onPostExecute(Void result) {        	
        	if (progressDialog.isShowing()) {
    	         progressDialog.dismiss();
    	     }
        	
        	
        	//Una vez se ha recuperado el teléfono, iremos a setearlo en la interfaz
	         
	        	txtTelefono.setText(phone);	        	 	         
        	
        	super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
                progressDialog = ProgressDialog.show(PinActivity.this, "", "Recuperando número de teléfono...",	true);
        }
	}
}
