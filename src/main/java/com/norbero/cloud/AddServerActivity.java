/*
 * Lets the user create, edit, delete or test an SMTP server entry on one camera taken from the
 * application's camera list. onCreate resolves the camera and decides from the intent extras
 * whether the entry is new or existing, then fills the form. delete, apply and test each run the
 * matching camera call on an AsyncTask while a non-cancelable progress dialog blocks the screen. A
 * successful delete or apply closes the activity through done, and a failure goes through
 * connectionError and keeps the form open. test only reports its outcome in a toast.
 */
package com.norbero.cloud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.EventServer;
import com.norbero.utils.Utils;

public class AddServerActivity extends AppCompatActivity
{
    /**
     * Intent extra keys through which a caller passes the entry to edit. Index and TLS are read as
     * int and boolean extras; all the others, the port included, are read with getStringExtra, so
     * the caller must put the port as a String.
     */
    public static final String EXTRA_SERVER_INDEX = "it.csp.urmetplayer.SERVER_INDEX_MESSAGE";
    public static final String EXTRA_SERVER_TYPE = "it.csp.urmetplayer.SERVER_TYPE_MESSAGE";
    public static final String EXTRA_SERVER_NAME = "it.csp.urmetplayer.SERVER_NAME_MESSAGE";
    public static final String EXTRA_SERVER_ADDRESS = "it.csp.urmetplayer.SERVER_ADDRESS_MESSAGE";
    public static final String EXTRA_SERVER_PORT = "it.csp.urmetplayer.SERVER_PORT_MESSAGE";
    public static final String EXTRA_SERVER_EMAIL = "it.csp.urmetplayer.SERVER_EMAIL_MESSAGE";
    public static final String EXTRA_SERVER_USERNAME = "it.csp.urmetplayer.SERVER_USERNAME_MESSAGE";
    public static final String EXTRA_SERVER_PASSWORD = "it.csp.urmetplayer.SERVER_PASSWORD_MESSAGE";
    public static final String EXTRA_SERVER_TLS = "it.csp.urmetplayer.SERVER_TLS_MESSAGE";

    private MyApplication myApp;
    private ActionBar actionBar;
    private Camera camera;
    /**
     * Index into MyApplication's camera list. It is also stored as the application's last used
     * index.
     */
    private int camIndex;
    private EventServer.ServerType serverType;
    private EditText editTextServerName;
    private EditText editTextServerAddress;
    private EditText editTextServerPort;
    private EditText editTextServerEmail;
    private EditText editTextServerUsername;
    private EditText editTextServerPassword;
    /**
     * Position of the entry on the camera, or -1 when the caller sends no index extra. It is
     * passed unchanged to setSmtpServer and deleteSmtpServer.
     */
    private int serverIndex;
    private CheckBox checkBoxServerTls;
    /**
     * One dialog shared by delete, apply and test. It is shown before each task starts and
     * dismissed once the task posts its result.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_server);
        Utils.lockScreenRotation(this);

        Intent intent = getIntent();
        // -1 marks a missing camera index extra.
        camIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);

        myApp = (MyApplication) this.getApplication();
        // With no index in the intent, the activity falls back to the last camera used; for
        // example, after camera 2 it reopens on 2. Storing the index again keeps later launches
        // without the extra on the same camera.
        if (camIndex < 0)
            camIndex = myApp.getLastIndex();
        camera = myApp.getCamera(camIndex);
        myApp.setLastIndex(camIndex);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_add_server_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false); //hide it
        actionBar.setDisplayHomeAsUpEnabled(true);  //show it
        actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));

        editTextServerName = (EditText) findViewById(R.id.editTextServerName);
        editTextServerAddress = (EditText) findViewById(R.id.editTextServerAddress);
        editTextServerPort = (EditText) findViewById(R.id.editTextServerPort);
        editTextServerEmail = (EditText) findViewById(R.id.editTextServerEmail);
        editTextServerUsername = (EditText) findViewById(R.id.editTextServerUsername);
        editTextServerPassword = (EditText) findViewById(R.id.editTextServerPassword);
        checkBoxServerTls = (CheckBox) findViewById(R.id.checkBoxServerTls);
        dialog = new ProgressDialog(this);
        // Not cancelable, so while a request runs the user cannot reach the buttons and start a
        // second one.
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));

        serverIndex = intent.getIntExtra(AddServerActivity.EXTRA_SERVER_INDEX, -1);
        // The type extra must be present. Only "smtp", in any letter case, sets serverType; with any
        // other type it stays null, and delete, apply and test do nothing.
        if (intent.getStringExtra(AddServerActivity.EXTRA_SERVER_TYPE).equalsIgnoreCase("smtp"))
            serverType = EventServer.ServerType.SMTP;

        // A name extra marks an existing entry, and every field is filled from the extras. Without
        // it the form stays empty for a new entry and the delete button is removed.
        if (intent.getStringExtra(AddServerActivity.EXTRA_SERVER_NAME) != null) {
            editTextServerName.setText(intent.getStringExtra(AddServerActivity.EXTRA_SERVER_NAME));
            editTextServerAddress.setText(intent.getStringExtra(AddServerActivity.EXTRA_SERVER_ADDRESS));
            editTextServerPort.setText(intent.getStringExtra(AddServerActivity.EXTRA_SERVER_PORT));
            editTextServerEmail.setText(intent.getStringExtra(AddServerActivity.EXTRA_SERVER_EMAIL));
            editTextServerUsername.setText(intent.getStringExtra(AddServerActivity.EXTRA_SERVER_USERNAME));
            editTextServerPassword.setText(intent.getStringExtra(AddServerActivity.EXTRA_SERVER_PASSWORD));
            checkBoxServerTls.setChecked(intent.getBooleanExtra(AddServerActivity.EXTRA_SERVER_TLS, false));
        } else {
            findViewById(R.id.buttonDeleteServer).setVisibility(View.GONE);
        }
    }

    /**
     * Closes the activity after a successful delete or apply, dismissing the dialog first.
     */
    private void done()
    {
        if (dialog != null)
            dialog.dismiss();
        finish();
    }

    /**
     * Keeps the activity open so the user can correct the fields and retry. The toast is built
     * with the application context.
     */
    private void connectionError()
    {
        if (dialog != null)
            dialog.dismiss();
        Toast.makeText(myApp, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
    }

    public void delete(View view)
    {
        if (serverType == null)
            return;
        switch (serverType) {
            case SMTP:
                dialog.show();
                // The camera call runs off the UI thread in doInBackground. onPostExecute runs
                // back on the UI thread, where the dialog and the activity can be touched.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return camera.deleteSmtpServer(serverIndex);
                    }

                    @Override
                    public void onPostExecute(final Boolean result) {
                        if (result)
                            done();
                        else
                            connectionError();
                    }
                }.execute();
                break;
            default:
                break;
        }
    }

    public void showHidePassword(View view)
    {
        // Checked shows the password as plain text; unchecked masks it again.
        CheckBox checkBox = (CheckBox) view;
        if (checkBox.isChecked())
            editTextServerPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        else
            editTextServerPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void apply(View view)
    {
        if (serverType == null)
            return;
        switch (serverType) {
            case SMTP:
                // The checks run in order, and && stops at the first one that fails. Only the
                // fields up to the first failing one are checked, and no request is sent until
                // every check passes.
                if (Utils.checkEditTextServerName(this, editTextServerName)
                        && Utils.checkEditTextServerUrl(this, editTextServerAddress)
                        && Utils.checkEditTextServerPort(this, editTextServerPort)
                        && Utils.checkEditTextServerMail(this, editTextServerEmail)
                        && Utils.checkEditTextServerUsername(this, editTextServerUsername)
                        && Utils.checkEditTextServerPassword(this, editTextServerPassword))
                {
                    dialog.show();
                    new AsyncTask<Void, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(Void... params)
                        {
                            // Integer.parseInt throws on text that is not an integer, and here it
                            // runs only after the port check has passed. The saved values are the
                            // ones shown in the form when the task runs.
                            return camera.setSmtpServer(serverIndex, editTextServerName.getText().toString(),
                                    editTextServerAddress.getText().toString(), Integer.parseInt(editTextServerPort.getText().toString()),
                                    editTextServerEmail.getText().toString(), editTextServerUsername.getText().toString(),
                                    editTextServerPassword.getText().toString(), checkBoxServerTls.isChecked());
                        }

                        @Override
                        public void onPostExecute(final Boolean result)
                        {
                            if (result)
                                done();
                            else
                                connectionError();
                        }
                    }.execute();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the form values to the camera for a trial connection without saving them. Neither the
     * name nor serverIndex is sent, and the activity stays open whatever the outcome.
     */
    public void test(View view)
    {
        if (serverType == null)
            return;
        switch (serverType) {
            case SMTP:
                if (Utils.checkEditTextServerName(this, editTextServerName)
                        && Utils.checkEditTextServerUrl(this, editTextServerAddress)
                        && Utils.checkEditTextServerPort(this, editTextServerPort)
                        && Utils.checkEditTextServerMail(this, editTextServerEmail)
                        && Utils.checkEditTextServerUsername(this, editTextServerUsername)
                        && Utils.checkEditTextServerPassword(this, editTextServerPassword))
                {
                    dialog.show();
                    new AsyncTask<Void, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(Void... params)
                        {
                            return camera.testSmtpServer(editTextServerAddress.getText().toString(),
                                    Integer.parseInt(editTextServerPort.getText().toString()), editTextServerEmail.getText().toString(),
                                    editTextServerUsername.getText().toString(), editTextServerPassword.getText().toString(),
                                    checkBoxServerTls.isChecked());
                        }

                        @Override
                        public void onPostExecute(final Boolean result)
                        {
                            // test does not go through done or connectionError, so it dismisses
                            // the dialog itself before showing the result toast.
                            if (dialog != null)
                                dialog.dismiss();
                            if (result)
                                Toast.makeText(myApp, getString(R.string.server_test_ok), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(myApp, getString(R.string.server_test_error), Toast.LENGTH_LONG).show();
                        }
                    }.execute();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        // The Up button closes the activity, and returning true marks the item as handled. Any
        // other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: //handle the onClick event for the Up button
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
