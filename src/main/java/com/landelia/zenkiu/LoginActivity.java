/*
 * Runs the login screen, which offers three ways forward: validate typed credentials, open
 * RegistroActivity to register, or continue as a guest. Validation runs on a background AsyncTask
 * that stores its answer in the activity field resultadoValidacion; onPostExecute then reads that
 * field on the UI thread. A successful login or a guest choice records state in the registry,
 * finishes this screen and opens MosaicoActivity.
 */
package com.landelia.zenkiu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.landelia.framework.Dialogs;
import com.landelia.zenkiu.dto.User;
import com.landelia.zenkiu.dto.UserValidation;
import com.landelia.zenkiu.negocio.Registry;
import com.landelia.zenkiu.negocio.Repository;

public class LoginActivity extends Activity {
	
	static String TAG = "com.landelia.zenkiu";
	
	EditText txtUser;
	EditText txtPassword;
	Button btnNuevoUsuario,btnInvitado,btnLogin;
	ProgressBar pb;
	
	UserValidation resultadoValidacion;
	
	/**
	 * Leaving the login screen with Back also stops ZenkiuService, not only this activity.
	 */
	public void onBackPressed() {
		Intent iServicio = new Intent(getApplicationContext(), ZenkiuService.class);
        stopService(iServicio);
		
		this.finish();
	}
			
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.login);
	    txtUser = (EditText) findViewById(R.id.txtUsername);
	    txtPassword = (EditText) findViewById(R.id.txtPassword);
	    pb = (ProgressBar) findViewById(R.id.barWaitProgress);
	    
	    btnInvitado = (Button) findViewById(R.id.btnInvitado);
		btnNuevoUsuario = (Button) findViewById(R.id.btnNuevoUsuario);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		
		btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				ValidarUsuario();
			}
		});
		btnNuevoUsuario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent();
				i.setClass(LoginActivity.this, RegistroActivity.class);
				LoginActivity.this.finish();
				startActivity(i);
				
			}
		});
		
		btnInvitado.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guest User has id 0 with the GPS and contact-sending flags off; the menu
				// builders check Invitado to hide member-only items.
				User usuarioInvitado = new User();
				
				usuarioInvitado.Invitado=true;
				usuarioInvitado.GPSFons=0;
				usuarioInvitado.EnviarContactes=0;
				usuarioInvitado.IDUsuari=0;
				
				LandeliaApp.getRegistry().setCurrentUser(usuarioInvitado);
				
				LoginActivity.this.finish();
				
				Intent i = new Intent();
				i.setClass(LoginActivity.this, MosaicoActivity.class);
				startActivity(i);
			}
		});
		
	  }
	  /**
	   * Reads both fields as typed, with no trimming or empty check, before handing them to the
	   * background task.
	   */
	  public void ValidarUsuario() {
			String userName = txtUser.getText().toString();
			String password = txtPassword.getText().toString();
			
			// Disabling all three buttons keeps a second validation or navigation from starting
			// while the task runs; onPostExecute re-enables them.
			btnLogin.setEnabled(false);
			btnNuevoUsuario.setEnabled(false);
			btnInvitado.setEnabled(false);
			pb.setVisibility(View.VISIBLE);
			
			new ValidarUsuarioTask().execute(userName, password);
								
		}
	  private class ValidarUsuarioTask extends AsyncTask<String, Void, Boolean> {
			private ProgressDialog progressDialog;
			String user,password;
			
			@Override
			protected Boolean doInBackground(String... args) {
				// Arguments arrive in the order passed to execute: user name first, then password.
				user = args[0];
				password = args[1];
				
				// The result goes into the shared activity field, not the return value, so this
				// method always returns true and onPostExecute ignores its parameter.
				resultadoValidacion=Repository.validateUser(user, password);
								
				return true;
			}
		
			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(LoginActivity.this, "", "Procesando...", true);
			}
		
			@Override
			protected void onPostExecute(Boolean result) {
				// Dismissing only while showing avoids acting on a dialog that is already gone.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
									
				pb.setVisibility(View.INVISIBLE);
				btnLogin.setEnabled(true);
				btnNuevoUsuario.setEnabled(true);
				btnInvitado.setEnabled(true);
				
				// On success, the email and password are saved in Registry so a previous user is
				// remembered, and an OK result with returnStatus SAVE is set before this screen
				// closes.
				if (resultadoValidacion.Validado)
				{
					Registry.setHayUsuarioPrevio(true);
					Registry.setUsuarioPrevioEmail(user);
					Registry.setUsuarioPrevioPassword(password);
					
					Bundle bundle = new Bundle();
					bundle.putString("returnStatus", "SAVE");
		            Intent mIntent = new Intent();
		            mIntent.putExtras(bundle);
		            
		            setResult(RESULT_OK, mIntent);
		            LoginActivity.this.finish();
		            
				    Intent i = new Intent(LoginActivity.this, MosaicoActivity.class);
				    startActivity(i);
				    
				}
				else
				{
					// On failure, the screen stays open and shows the server's message from the
					// validation result.
					Dialogs.MostrarAviso(LoginActivity.this, "Error de validación", resultadoValidacion.Mensaje);
				}
				
			}
		}

}
