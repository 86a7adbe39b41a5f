/*
 * Shows the channel list of one NVR chosen by device index and hosts the navigation drawer.
 * onCreate resolves the index from the intent, falling back to the application's last index,
 * finishes at once if no device is there, and records the index as the last used. onResume closes
 * the screen unless the NVR is READY, otherwise it builds the channel adapter. Drawer choices
 * other than the mosaic store a section number and close this screen, and confirming the relogin
 * dialog closes it with RESULT_OK.
 */
package com.norbero.nvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.adapters.ChannelListAdapter;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloud.UserActivity;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.utils.Utils;
import com.norbero.view.MyNavigationView;

public class NvrChannelsActivity extends AppCompatActivity {
    private MyApplication myApp;
    private MyNavigationView drawer;
    private DrawerLayout drawerLayout;
    /**
     * Same object as this, used as the Context inside anonymous listeners, where this means the
     * listener.
     */
    private NvrChannelsActivity activity;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private ListView listView;
    private ChannelListAdapter adapter;
    private Nvr nvr;
    private int devIndex;
    private AlertDialog reloginDialog;
    private ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nvr_channels);
        Utils.lockScreenRotation(NvrChannelsActivity.this);

        myApp = (MyApplication) getApplication();
        this.activity = this;
        Intent intent = getIntent();
        // A missing extra and any negative value both end up as the last index, e.g. -1 becomes
        // myApp.getLastIndex().
        devIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", myApp.getLastIndex());

        if (devIndex < 0)
            devIndex = myApp.getLastIndex();

        // The device at this index must be an Nvr; any other type makes the cast throw
        // ClassCastException.
        nvr =  (Nvr) myApp.getDevice(devIndex);
        if (nvr == null) {
            finish();
            return;
        }

        myApp.setLastIndex(devIndex);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setSubtitle(nvr.getName() + " - " + getString(R.string.nvr));

        drawerLayout = findViewById(R.id.drawerNvrChannelsLayout);
        drawer = findViewById(R.id.drawer);
        listView = findViewById(R.id.listViewChannels);

        LayoutInflater linflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View emptyView = linflater.inflate(R.layout.list_empty_element, ((ViewGroup)listView.getParent()), false);
        TextView emptyText = emptyView.findViewById(R.id.textViewEmptyList);
        emptyText.setText(getString(R.string.empty_channel_list));
        ((ViewGroup)listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);


        // Created once and given its message and buttons again on each connection click.
        reloginDialog = new AlertDialog.Builder(this).create();

        // Offline, drawer entries 1 and 3 are disabled and entries 0 and 2 retitled with the home
        // strings.
        if (myApp.isOffline())
        {
            drawer.setEnabled(1, false);
            drawer.changeTitle(0, getString(R.string.tlc_home));
            drawer.setEnabled(3, false);
            drawer.changeTitle(2, getString(R.string.nvr_home));
        }

        drawer.init(R.layout.drawer_header, myApp.getAppName(), myApp.getUsername(), myApp.isOffline());
        drawer.setOnConnectionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(drawer);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only the positive button ends the screen with RESULT_OK; cancel just
                        // dismisses the dialog.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            setResult(RESULT_OK);

                            finish();
                        }
                    }
                };

                reloginDialog.setMessage(getString(R.string.relogin_confirm));
                reloginDialog.setCancelable(true);
                reloginDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), dialogClickListener);
                reloginDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), dialogClickListener);
                reloginDialog.show();
            }
        });

        drawer.setOnUserClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, tapping the user header does nothing.
                if(!myApp.isOffline()) {
                    drawerLayout.closeDrawer(drawer);
                    Intent intent = new Intent(activity, UserActivity.class);
                    startActivity(intent);
                }
            }
        });

        drawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.navigation_item_mosaic:
                        drawerLayout.closeDrawer(drawer);
                        // The mosaic entry opens the player on top and returns early, so this
                        // screen stays open and the item is not checked.
                        Intent intent = new Intent(activity, NvrPlayerActivity.class);
                        startActivity(intent);
                        return true;
                    case R.id.navigation_item_mine:
                        // The numbers 0 to 3 stored here are what drawer.setChecked reads back
                        // through getLastSection when a screen is created.
                        myApp.setLastSection(0);
                        break;

                    case R.id.navigation_item_friends:
                        myApp.setLastSection(1);
                        break;

                    case R.id.navigation_item_my_nvr:
                        myApp.setLastSection(2);
                        break;

                    case R.id.navigation_item_friends_nvr:
                        myApp.setLastSection(3);
                        break;
                }

                // Any other item, including one with no case above, closes the drawer, is checked
                // and ends the screen.
                drawerLayout.closeDrawer(drawer);

                menuItem.setChecked(true);
                finish();
                return true;
            }
        });

        drawer.setChecked(myApp.getLastSection());

        waitDialog = new ProgressDialog(this);
        waitDialog.setCancelable(false);
        waitDialog.setMessage(getString(R.string.please_wait));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first display and on every return, so the screen closes whenever the NVR is not
        // READY.
        if(nvr.getState() != Device.State.READY) {
            finish();
            return;
        }

        // The array holds getChannels() null elements, e.g. eight for an eight-channel NVR, and
        // devIndex is passed with it.
        adapter = new ChannelListAdapter(this, R.layout.list_nvr_channel, new Object[nvr.getChannels()], devIndex);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back closes an open drawer and is consumed; with the drawer closed it gets the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (drawerLayout.isDrawerVisible(drawer)) {
                drawerLayout.closeDrawer(drawer);

                handled = true;
            }
        }
        if(!handled) {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Both dialog methods are public and null-guarded; the dialog can't be cancelled by the user,
     * so each show needs a matching hideDialog.
     */
    public void showDialog() {
        if(waitDialog != null)
            waitDialog.show();
    }

    public void hideDialog() {
        if(waitDialog != null)
            waitDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The up arrow finishes without setting a result.
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
