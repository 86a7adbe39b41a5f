/*
 * Screen where a new user fills in a sign-up form, picks a country and sends the registration to
 * the cloud service. onCreate finds the form widgets, builds the terms and privacy links, and sets
 * the country button to the device's local country. The country dialog changes the shared
 * selectedCountry field. register checks the form, runs WebCloudClient.cloudRegister on a
 * background AsyncTask, and maps its integer result to a message in a non-cancelable dialog. That
 * dialog's button comes back to onClick, which closes the screen only after a successful
 * registration.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norbero.net.WebCloudClient;
import com.norbero.utils.Country;
import com.norbero.utils.Utils;
import com.norbero.view.PickCountryView;

public class RegisterActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

	/**
	 * Holds this activity so that anonymous listeners and the AsyncTask can pass it as the dialog
	 * click listener and the dialog context.
	 */
	private RegisterActivity activity;

	private MyApplication myApp;

	private ActionBar actionBar;

	/**
	 * Built once in onCreate and reused for every registration attempt. It is non-cancelable, so
	 * the user cannot leave the wait state while the request is running.
	 */
	private ProgressDialog waitDialog;
	/**
	 * A new dialog is created on each register call, so every attempt shows a fresh message and
	 * button.
	 */
	private AlertDialog registerResultDialog;
	private AppCompatDialog countryDialog;

	private EditText name;
	private EditText surname;
	private EditText mail;
	private EditText username;
	private EditText password;
	private EditText confirmPassword;

	private CheckBox checkBoxAgreeTerms;
	private CheckBox checkBoxPrivacyTerms;

	private Button buttonCountry;
	/**
	 * Starts as the local country and is replaced only by a pick in the country dialog. Its code
	 * is sent with the registration.
	 */
	private Country selectedCountry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		activity = this;

		myApp = (MyApplication) getApplication();

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The actionbar reference is non-null here because setSupportActionBar was just given the
		// toolbar.
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_register_activity));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// The later call wins, so the up arrow is shown. Tapping it is handled as the home item in
		// onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);

		waitDialog = new ProgressDialog(this);
		waitDialog.setCancelable(false);
		waitDialog.setMessage(getString(R.string.please_wait));

		name = findViewById(R.id.editNameRegister);
		surname = findViewById(R.id.editSurnameRegister);
		mail = findViewById(R.id.editMailRegister);
		username = findViewById(R.id.editUsernameRegister);
		password = findViewById(R.id.editPasswordRegister);
		confirmPassword = findViewById(R.id.editConfirmPasswordRegister);

		checkBoxAgreeTerms = findViewById(R.id.checkBoxRegisterAgree);
		checkBoxPrivacyTerms = findViewById(R.id.checkBoxPrivacyAgree);

		String termsLink = "";

    // Chooses the terms-of-use target by build flavour. Most flavours use an in-app URI scheme,
    // one uses a web page, and any other flavour gets a placeholder string.
    switch (myApp.getFlavour()){
      case NORBERO_CLOUD_FULL:
        termsLink = "urmetcloudfull://terms/of/use";
        break;
      case NORBERO_CLOUD_NET:
        termsLink = "urmetcloudnet://terms/of/use";
        break;
      case NORBERO_CLOUD_LITE:
        termsLink="urmetcloudlite://terms/of/use";
        break;
		  case ELKRON_CLOUD:
				termsLink="elkroncloud://terms/of/use";
				break;
			case BITRONVIDEO_CLOUD:
				termsLink="https://b-home.bitronvideo.eu/in-app/imprint.htm";
				break;
      default:
        termsLink = "dummy";
        break;

    }

		((TextView) findViewById(R.id.textViewRegisterAgreeClickable)).setText(Html.fromHtml(
				getString(R.string.agree_terms_0)+" <a href='"+termsLink+"'>"+getString(R.string.agree_terms_1)+"</a> "+getString(R.string.agree_terms_2)));
		((TextView) findViewById(R.id.textViewRegisterAgreeClickable)).setMovementMethod(LinkMovementMethod.getInstance());

		((TextView) findViewById(R.id.textViewPrivacyAgreeClickable)).setText(Html.fromHtml(
				getString(R.string.privacy_terms_0)+" <a href='"+getString(R.string.privacy_terms_1)+"'>"+getString(R.string.privacy_terms_1)+"</a>"));
		((TextView) findViewById(R.id.textViewPrivacyAgreeClickable)).setMovementMethod(LinkMovementMethod.getInstance());

		// The button label and the dialog's starting scroll position both depend on this being set
		// before the button is created.
		selectedCountry = Country.getLocalCountry();

		buttonCountry = findViewById(R.id.buttonPickCountry);
		buttonCountry.setText(selectedCountry.getName());
		buttonCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCountryDialog();
			}
		});
	}

  public void openCountryDialog(){
    // A new dialog is built on every click, so it always opens scrolled to the current
    // selectedCountry.
    countryDialog = new AppCompatDialog(activity);
    countryDialog.setContentView(R.layout.pick_country_dialog);
    countryDialog.setTitle(getString(R.string.country));

    PickCountryView pickView = countryDialog.findViewById(R.id.pickCountry);
    pickView.scrollToCountry(selectedCountry);
    // A pick closes the dialog, then updates both the stored country and the button label so they
    // stay in step.
    pickView.setOnCountrySelected(new PickCountryView.OnCountrySelectedListener() {
      @Override
      public void onCountrySelected(Country country) {
        countryDialog.dismiss();
        selectedCountry=country;
        buttonCountry.setText(selectedCountry.getName());
      }
    });
    // Cancelling by back or an outside tap leaves selectedCountry unchanged.
    countryDialog.setCancelable(true);
    // full-screen dialog
    WindowManager.LayoutParams lp= new WindowManager.LayoutParams();
    // The current window attributes are copied first so that only width and height change. Every
    // other window setting stays as it was.
    lp.copyFrom(countryDialog.getWindow().getAttributes());
    lp.width= WindowManager.LayoutParams.MATCH_PARENT;
    lp.height= WindowManager.LayoutParams.MATCH_PARENT;
    countryDialog.getWindow().setAttributes(lp);
    countryDialog.show();
  }

	/**
	 * Both consent boxes must be ticked before any field is checked. Without them, only the
	 * must-accept message is shown.
	 */
	public void register(View view) {
		registerResultDialog = new AlertDialog.Builder(this).create();
		registerResultDialog.setCancelable(false);

		boolean ok = true;
		if(checkBoxAgreeTerms.isChecked() && checkBoxPrivacyTerms.isChecked()) {
			// Every check runs even after an earlier one fails, so all invalid fields are reported
			// in one pass, not just the first.
			if (!Utils.checkEditTextName(this, name))
				ok = false;
			if (!Utils.checkEditTextName(this, surname))
				ok = false;
			if (!Utils.checkEditTextMail(this, mail))
				ok = false;
			if (!Utils.checkEditTextPassword(this, password))
				ok = false;
			if (!Utils.checkEditText(this, confirmPassword))
				ok = false;
			// The password check runs independently of the check on confirmPassword, so a mismatch
			// is flagged even when both fields passed their own checks.
			if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
				confirmPassword.setError(
						Html.fromHtml("<font color='red'>" + getString(R.string.password_repeat_wrong) + "</font>"));
				ok = false;
			}

			if (ok) {
				Utils.lockScreenRotation(this);
				waitDialog.show();

				// The texts are copied into final strings on the UI thread, because the background
				// task must not read the views.
				final String nameStr = name.getText().toString();
				final String surnameStr = surname.getText().toString();
				final String mailStr = mail.getText().toString();
				// the mail address is used as username
				final String userStr = mail.getText().toString();
				final String passStr = password.getText().toString();

				new AsyncTask<Object, Object, Integer>() {

					@Override
					protected Integer doInBackground(Object... params) {
						Integer exitCode;
						try {
              WebCloudClient myClient = new WebCloudClient(myApp);
              // The locale is sent as language and country joined by a dash; for example, "en" and
              // "GB" give "en-GB". The chosen country code is upper-cased, so "it" becomes "IT".
              exitCode = myClient.cloudRegister(nameStr, surnameStr,
                  mailStr, userStr, passStr,
                  myApp.getLanguage() + "-" + myApp.getCountry(),
                  selectedCountry.getCode().toUpperCase());
            } catch (Exception e) {
							// Any failure inside the client, including a network error, is turned
							// into -255, which then shows the connection-error message.
							exitCode = -255;
						}
						return exitCode;
					}

					@Override
					protected void onPostExecute(Integer result) {

						// The wait dialog is dismissed before the result is examined, so it closes
						// whatever code comes back.
						waitDialog.dismiss();

						switch (result) {
							// Only success uses the positive button, which onClick treats as the
							// signal to finish the activity. Every other outcome uses the neutral
							// button, which only closes the dialog so the user can fix the form.
							case 0: {
								registerResultDialog.setMessage(getString(R.string.almost_there_register));
								registerResultDialog.setButton(DialogInterface.BUTTON_POSITIVE,
										getString(R.string.dialog_OK), activity);
								break;
							}
							case 1: {
								// The e-mail already exists
								registerResultDialog.setMessage(getString(R.string.mail_already_exists));
								registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
										getString(R.string.dialog_OK), activity);
								break;
							}
							case 2: {
								registerResultDialog.setMessage(getString(R.string.registr_str));
								registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
										getString(R.string.dialog_OK), activity);
								break;
							}

							// The client's -2 and the local exception code -255 share the same
							// connection-error message.
							case -2:
							case -255: {
								registerResultDialog.setMessage(getString(R.string.connection_error_check_and_retry));
								registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
										getString(R.string.dialog_OK), activity);
								break;
							}
							case -1: {
								registerResultDialog.setMessage(getString(R.string.toast_server_generic_error));
								registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
										getString(R.string.dialog_OK), activity);
								break;
							}
							default:
								break;
						}

						registerResultDialog.show();
					}

				}.execute();
			}
		}else{
			registerResultDialog.setMessage(getString(R.string.have_to_accept));
			registerResultDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), this);
			registerResultDialog.show();

		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog is dismissed before finish, so it is not left attached to a closing activity.
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE)
			finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home item is the up arrow enabled in onCreate, and it closes the screen without
			// asking for confirmation.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
