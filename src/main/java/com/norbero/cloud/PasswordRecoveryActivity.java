/*
 * Screen for requesting a password reset by mail. Once the mail field passes its check, a
 * background task builds a web cloud client and sends the reset request, publishing progress 20,
 * 40 and 100, where the first two also change the wait message. The returned code picks the result
 * dialog: 0 is success, -2 and -255 a connection error, 1 user not found, -1 a server error. The
 * activity itself handles the dialog buttons; only the success dialog's positive button closes the
 * screen.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

/**
 * Implements the click listener so the result dialog's buttons call back into onClick below.
 */
public class PasswordRecoveryActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

    private ActionBar actionBar;
    private PasswordRecoveryActivity activity;
    private AlertDialog recoveryResult;
    private ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);

        Utils.lockScreenRotation(this);
        //Toolbar stuff
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.actionBar = getSupportActionBar();
        this.actionBar.setTitle(getString(R.string.password_recovery));
        this.actionBar.setHomeButtonEnabled(false);
        this.actionBar.setDisplayHomeAsUpEnabled(false);
        this.actionBar.setDisplayHomeAsUpEnabled(true);

        this.activity = this;
        this.waitDialog = new ProgressDialog(this);
        this.waitDialog.setCancelable(false);
        this.waitDialog.setMessage(getString(R.string.please_wait));
        // Horizontal style so the published percentages show as a bar.
        this.waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }


    public void passwordRecovery(View view) {

        EditText mail = (EditText) findViewById(R.id.editTextRecoveryMail);
        // The request starts only when Utils.checkEditTextMail accepts the field.
        if (Utils.checkEditTextMail(this, mail)) {
            this.waitDialog.show();
            new AsyncTask<Void, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // Starting at -255 means an exception while building the client or sending the
                    // request ends in the connection error message.
                    int result = -255;
                    EditText mail = (EditText) findViewById(R.id.editTextRecoveryMail);
                    publishProgress(20);
                    try {
                        WebCloudClient myClient = new WebCloudClient((MyApplication) getApplication());
                        publishProgress(40);
                        result = myClient.cloudPswReset(mail.getText().toString());
                    } catch (Exception e) {
                    }
                    publishProgress(100);
                    return result;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Steps 20 and 40 also change the message; 100 only fills the bar.
                    if (values[0] == 20)
                        waitDialog.setMessage(getString(R.string.wait_authentication));
                    else if (values[0] == 40)
                        waitDialog.setMessage(getString(R.string.wait_send_recovery));
                    waitDialog.setProgress(values[0]);
                }

                protected void onPostExecute(Integer result) {
                    waitDialog.dismiss();
                    recoveryResult = new AlertDialog.Builder(activity).create();
                    switch (result) {
                        case 0:
                            // Not cancelable, so the user must press OK, which finishes the
                            // activity through onClick.
                            recoveryResult.setCancelable(false);
                            recoveryResult.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), activity);
                            recoveryResult.setMessage(getString(R.string.password_recovery_ok));
                            break;
                        case -2:
                        // -255 also covers any exception caught in doInBackground.
                        case -255:
                            recoveryResult.setCancelable(true);
                            recoveryResult.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), activity);
                            recoveryResult.setMessage(getString(R.string.connection_error_check_and_retry));
                            break;
                        case 1: //User not found
                            recoveryResult.setCancelable(true);
                            recoveryResult.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), activity);
                            recoveryResult.setMessage(getString(R.string.password_recovery_user_not_found));
                            break;
                        case -1: //Server communication error.
                            recoveryResult.setCancelable(true);
                            recoveryResult.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), activity);
                            recoveryResult.setMessage(getString(R.string.toast_server_generic_error));
                            break;
                        default:
                            // Any other code shows a dialog with no message and no button.
                            break;
                    }
                    recoveryResult.show();
                }
            }.execute();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the success dialog has a positive button, so the screen closes only after a sent
        // reset; the neutral buttons just dismiss so the user can retry.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            finish();
        } else {
            if (recoveryResult != null)
                recoveryResult.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;

        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                eventConsumed = true;
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
                break;
        }

        return eventConsumed;
    }
}
