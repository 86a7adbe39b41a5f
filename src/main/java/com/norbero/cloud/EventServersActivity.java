/*
 * Lists a camera's SMTP event servers and starts adding a new one in the first free slot. onCreate
 * resolves the camera from the intent's index, or else from the application's last index, and sets
 * up the toolbar, the list and a non-cancelable progress dialog. Every onResume then calls load,
 * which fetches the servers off the UI thread and fills the list through EventServerAdapter. The
 * fetched array in smtpServers is shared with the add menu action, which needs a successful load
 * to find a free slot. onStop dismisses whichever dialogs are still open.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.norbero.adapters.EventServerAdapter;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.EventServer;
import com.norbero.cloudsdk.SmtpServer;
import com.norbero.utils.Utils;

public class EventServersActivity extends AppCompatActivity {
    private MyApplication myApp;
    private Camera camera;
    /**
     * Index of the camera in the application's list; it is also passed on to AddServerActivity.
     */
    private int camIndex;
    private ListView listView;
    private Toolbar toolbar;
    /**
     * Kept so the anonymous AsyncTask and the dialog builders can use the activity as a Context.
     */
    private EventServersActivity activity;
    private ActionBar actionBar;
    /**
     * Result of the last load: null until a load completes or when the camera read fails, and the
     * add menu action checks for that.
     */
    private SmtpServer[] smtpServers;
    private ProgressDialog dialog;
    /**
     * Last alert built, kept so onStop can dismiss it; it stays null until some alert has been
     * shown.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_servers);

        Utils.lockScreenRotation(this);

        // get extras (camera index)
        Intent myLocalIntent = getIntent();
        // A value of -1 marks a missing extra, which triggers the fallback to the last index
        // below.
        camIndex = myLocalIntent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);

        // take the Application instance
        myApp = (MyApplication) getApplication();
        activity = this;

        // if no index was passed, take the last session index
        if (camIndex < 0) {
            camIndex = myApp.getLastIndex();
        }

        // take the camera
        camera = myApp.getCamera(camIndex);
        // Storing the index lets a later start without the extra reopen the same camera.
        myApp.setLastIndex(camIndex);

        // set up title and sub-title of the activity
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_event_servers_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));

        // initialize the view components
        listView = (ListView) findViewById(R.id.listViewServers);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));
    }

    private void load() {
        dialog.show();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a worker thread because the camera call blocks; the result reaches
                // onPostExecute through the field.
                smtpServers = camera.getSmtpServers();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                EventServerAdapter adapter;
                // On failure an empty adapter is still set and an alert explains the read error,
                // so the list is replaced on every load even when the read fails.
                if(smtpServers != null) {
                    adapter = new EventServerAdapter(activity, R.layout.event_server_list_element, smtpServers);
                } else {
                    adapter = new EventServerAdapter(activity, R.layout.event_server_list_element, new EventServer[0]);
                    alertDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.dialog_OK, null).create();
                    alertDialog.setMessage(getString(R.string.get_settings_error));
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                }
                listView.setAdapter(adapter);
                // The dialog is dismissed only after the adapter is set, so the blocking dialog
                // covers the whole fetch.
                dialog.dismiss();
            }
        }.execute();

    }

    // inflate the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_event_servers, menu);
        return true;
    }

    @Override
    protected void onResume() {
        // Reloading on each resume refreshes the list after returning from AddServerActivity.
        load();
        super.onResume();
    }

    @Override
    protected void onStop() {
        if(dialog != null) {
            dialog.dismiss();
        }
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        int id = item.getItemId();
        if (id == R.id.action_add_event_server) {
            // Without a loaded server list no free slot can be chosen, so only an error toast is
            // shown.
            if(smtpServers != null) {
                Intent myLocalIntent = new Intent(this, AddServerActivity.class);
                myLocalIntent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", camIndex);
                int i;
                // pass the index of the first free server slot
                for(i=0; i < smtpServers.length; i++) {
                    if(smtpServers[i].isEmpty()) {
                        myLocalIntent.putExtra(AddServerActivity.EXTRA_SERVER_INDEX, i);
                        break;
                    }
                }
                if(i == smtpServers.length) {
                    alertDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.dialog_OK, null).create();
                    alertDialog.setMessage(getString(R.string.alert_max_smtp_server));
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                    return returnValue;
                }
                // Marks the request as an SMTP server for the activity being started.
                myLocalIntent.putExtra(AddServerActivity.EXTRA_SERVER_TYPE, "smtp");
                startActivity(myLocalIntent);
            } else {
                Toast.makeText(myApp, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
            }
        } else if(id == android.R.id.home) {
            finish();
        }else {
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Returns the index resolved in onCreate, after the fallback to the last index.
     */
    public int getCamIndex() {
        return camIndex;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean returnValue;
        // The hardware menu key toggles the toolbar's overflow menu and consumes the event; other
        // keys get the default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            if(toolbar.isOverflowMenuShowing()) {
                toolbar.hideOverflowMenu();
            } else {
                toolbar.showOverflowMenu();
            }
            returnValue = true;
        } else {
            returnValue = super.onKeyUp(keyCode, event);
        }
        return returnValue;
    }
}
