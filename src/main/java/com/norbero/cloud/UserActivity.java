/*
 * Lets the signed-in user view and change the account mail and password. onCreate builds the form
 * and calls loadUser, which fetches the current mail on a background task through the
 * application's shared WebCloudClient and keeps it in oldMail; a failed fetch closes the screen.
 * updateUser checks that the two password fields match, then on a background task sends a mail
 * update only if the mail differs from oldMail and a password update only if a password field is
 * filled. Flags set in the background are read in onPostExecute to pick a message or finish, and
 * the progress dialog covers each task.
 */
package com.norbero.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

public class UserActivity extends AppCompatActivity {

	private ActionBar actionBar;
	private EditText userMail;
	private EditText userNewPassword;
	private EditText userConfirmNewPassword;
	private String oldMail;
	private ProgressDialog dialog;
	private MyApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.lockScreenRotation(this);

		setContentView(R.layout.activity_user);
		
		//servono per la condivisione di memoria tra le activity
		myApp = (MyApplication)getApplication();

		//toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_user_activity));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);	
		// Shows the username stored under "LoginActivity", or nothing if none was saved.
		actionBar.setSubtitle(getSharedPreferences("LoginActivity", MODE_PRIVATE).getString("username", ""));

		userMail = (EditText) findViewById(R.id.editTextUserMail);
		userNewPassword = (EditText) findViewById(R.id.editTextUserPassword);
		userConfirmNewPassword = (EditText) findViewById(R.id.editTextUserConfirmPassword);

		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.please_wait));

		loadUser();
	}

	@Override
	public void onDestroy() {
		if (dialog != null)
			dialog.dismiss();
		// Nulled so a task that completes after destroy skips its dismiss through the null checks
		// in onPostExecute.
		dialog = null;
		super.onDestroy();
	}

	public void loadUser() {
		dialog.show();
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Stays null when the call throws; onPostExecute treats null as a failure, shows a
				// toast and finishes.
				String mail=null;
				try {
					//prendo il client https attivo (deve essere unico)
					WebCloudClient myClient = myApp.getHttpsClient();
					mail = myClient.cloudGetUserInfo();
				} catch (Exception e) {
				}
				return mail;
			}

			protected void onPostExecute(String mail) {
				if (dialog != null) dialog.dismiss();
				
				if (mail!=null) {
					oldMail = mail;
					userMail.setText(oldMail);
				} else {
					Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}.execute();
	}

	public void updateUser(View v) {
		// Both fields empty means no password change; a mismatch marks the confirmation field and
		// sends nothing.
		if (userNewPassword.getText().toString().length() > 0 || userConfirmNewPassword.getText().toString().length() > 0) {
			// cambio password
			if (!userNewPassword.getText().toString().equals(userConfirmNewPassword.getText().toString())) {
				userConfirmNewPassword.setError(Html.fromHtml("<font color='red'>" + getString(R.string.password_repeat_wrong) + "</font>"));
				return;
			}
		}
		
		dialog.show();
		new AsyncTask<String, Integer, Void>() {
			boolean error=false;
			boolean mailAlreadyExists;
			boolean mailError, passwordError;
			@Override
			protected Void doInBackground(String... params) {
				int res; 
				
				// An unchanged address sends no mail request at all.
				if (!userMail.getText().toString().equals(oldMail)) {
					//prendo il client https attivo (deve essere unico)
					res = -255;
					try {
						WebCloudClient myClient = myApp.getHttpsClient();
						res = myClient.cloudUpdateUser("0x02", userMail.getText().toString());
					} catch (Exception e) {}
					if (res == -1) mailAlreadyExists=true;
					else if (res == -2 || res == -255) {
						mailError=true;
						error=true;
					}
				}
				// The password update runs whatever the mail request returned.
				if (userNewPassword.getText().toString().length() > 0 || userConfirmNewPassword.getText().toString().length() > 0) {
					if (!userNewPassword.getText().toString().equals(userConfirmNewPassword.getText().toString())) {
						error=true;
					}else{ //adesso posso cambiare la password
						//prendo il client https attivo (deve essere unico)
						res = -255;
						try {
							WebCloudClient myClient = myApp.getHttpsClient();
							res = myClient.cloudUpdateUser("0x01", userNewPassword.getText().toString());
						} catch (Exception e) {}
						if (res == -2 || res == -255) {
							passwordError=true;
							error=true;
						}
					}
				}
				return null;
			}

			protected void onPostExecute(Void param) {
				if (dialog != null) dialog.dismiss();
				// The fields are views, so they are reset here on the UI thread.
				if (mailError) userMail.setText(oldMail);
				if (passwordError) {
					userNewPassword.setText("");
					userConfirmNewPassword.setText("");
				}
				// A connection error wins over the mail-exists message; the activity closes only
				// when neither is set, so a mail update returning -1 keeps the screen open.
				if (error) {
					Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
				} else if (mailAlreadyExists) {
					Toast.makeText(myApp, getString(R.string.mail_already_exists), Toast.LENGTH_LONG).show();
				} else {
					finish();
				}
			}
		}.execute();
	}
	
	// this tells what the back button does
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
