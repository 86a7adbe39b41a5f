package com.norbero.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.adapters.ChannelGuestListAdapter;
import com.norbero.adapters.GuestListAdapter;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Nvr;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

/**
 * The guests of one owned device (CAM_INDEX_MESSAGE): lists them, invites a new one by username
 * and, for an NVR, edits a guest's channel ACL. The rows themselves switch and remove guests
 * (GuestListAdapter).
 */
public class GuestsActivity extends AppCompatActivity {
    private MyApplication myApp;
    private CloudDevice device;
    private ListView listView;
    private EditText username;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guests);
        Utils.lockScreenRotation(this);

        myApp = (MyApplication) getApplication();
        int devIndex = getIntent().getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
        if (devIndex < 0) {
            devIndex = myApp.getLastIndex();
        }
        device = myApp.getDevice(devIndex);
        if (device == null) {
            finish();
            return;
        }
        myApp.setLastIndex(devIndex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_guests_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(device.getName() + " - " + getString(device instanceof Nvr ? R.string.nvr : R.string.camera));

        listView = (ListView) findViewById(R.id.listViewGuests);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View emptyView = inflater.inflate(R.layout.list_empty_element, (ViewGroup) listView.getParent(), false);
        ((TextView) emptyView.findViewById(R.id.textViewEmptyList)).setText(getString(R.string.empty_guest_list));
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);

        username = (EditText) findViewById(R.id.editTextGuestUsername);
        findViewById(R.id.buttonInviteGuest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteGuest();
            }
        });

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));

        loadGuests();
    }

    @Override
    protected void onDestroy() {
        hideDialog();
        dialog = null;
        super.onDestroy();
    }

    /** The device whose guests are shown. */
    public CloudDevice getDevice() {
        return device;
    }

    public void showDialog() {
        if (dialog != null)
            dialog.show();
    }

    public void hideDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /** Shows the given guests, replacing the list. */
    public void refreshGuestList(Guest[] guests) {
        listView.setAdapter(new GuestListAdapter(this, R.layout.guests_list_element, guests));
    }

    /** Reads the guests from the cloud. A failure shows an empty list and a toast. */
    private void loadGuests() {
        showDialog();
        new AsyncTask<Void, Void, Guest[]>() {
            @Override
            protected Guest[] doInBackground(Void... params) {
                try {
                    return myApp.getHttpsClient().cloudGetCamGuests(device.getUID());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Guest[] guests) {
                hideDialog();
                if (guests == null) {
                    guests = new Guest[0];
                    Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                }
                refreshGuestList(guests);
            }
        }.execute();
    }

    /** Invites the username typed in the field, then reloads the list. */
    private void inviteGuest() {
        if (!Utils.checkEditTextMail(this, username)) {
            return;
        }
        final String user = username.getText().toString();
        showDialog();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    return myApp.getHttpsClient().cloudInviteFriend(user, device.getUID());
                } catch (Exception e) {
                    return WebCloudClient.CONNECTION_ERROR;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                hideDialog();
                switch (result) {
                    case 0:
                        username.setText("");
                        loadGuests();
                        break;
                    case WebCloudClient.CONNECTION_ERROR:
                    case -2:
                        Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(myApp, getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }.execute();
    }

    /**
     * Reads the guest's channel ACL ('1' = allowed, one character per channel; missing characters
     * count as denied) and shows one switch per channel. OK stores the edited ACL.
     */
    public void showChannelsDialog(final Guest guest) {
        final int channels = ((Nvr) device).getChannels();
        showDialog();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return myApp.getHttpsClient().cloudGetGuestAcl(device.getUID(), guest.username);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String acl) {
                hideDialog();
                if (acl == null) {
                    Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                    return;
                }
                Boolean[] perms = new Boolean[channels];
                for (int i = 0; i < channels; i++) {
                    perms[i] = i < acl.length() && acl.charAt(i) == '1';
                }
                final ChannelGuestListAdapter adapter = new ChannelGuestListAdapter(GuestsActivity.this, R.layout.channels_guest_element, perms, guest);
                ListView list = new ListView(GuestsActivity.this);
                list.setAdapter(adapter);
                new AlertDialog.Builder(GuestsActivity.this)
                        .setTitle(guest.username)
                        .setView(list)
                        .setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                StringBuilder newAcl = new StringBuilder();
                                for (Boolean p : adapter.getNewPermissions()) {
                                    newAcl.append(p ? '1' : '0');
                                }
                                setGuestAcl(guest, newAcl.toString());
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show();
            }
        }.execute();
    }

    private void setGuestAcl(final Guest guest, final String acl) {
        showDialog();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    return myApp.getHttpsClient().cloudSetGuestAcl(device.getUID(), guest.username, acl);
                } catch (Exception e) {
                    return WebCloudClient.CONNECTION_ERROR;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                hideDialog();
                if (result == WebCloudClient.CONNECTION_ERROR || result == -2) {
                    Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                } else if (result != 0) {
                    Toast.makeText(myApp, getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
