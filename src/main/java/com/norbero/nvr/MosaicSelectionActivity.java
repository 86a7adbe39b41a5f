/*
 * Lets the user pick device channels for a mosaic from the application's device list, handing the
 * adapter the UIDs and channels already in use that the caller passed as intent extras. The
 * adapter reports each selection change through onSelectionChange, which stores it and enables the
 * add action only for a non-empty selection. Tapping add turns the stored selection into parallel
 * UID and channel arrays and returns them with RESULT_OK.
 */
package com.norbero.nvr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.adapters.MosaicSelectionListAdapter;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.utils.Utils;

import java.util.List;

public class MosaicSelectionActivity extends AppCompatActivity implements MosaicSelectionListAdapter.OnSelectionListener{
    private MyApplication myApp;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private ListView listView;
    private MosaicSelectionListAdapter adapter;
    private MosaicSelectionListAdapter.SelectedItem[] selectedItems;
    /**
     * Parallel arrays read from the launching intent; either is null when the caller omitted that
     * extra, and both go to the adapter unchanged.
     */
    private String[] alreadySelectedUIDs;
    private int[] alreadySelectedChannels;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mosaic_selection);

        Utils.lockScreenRotation(this);

        myApp = (MyApplication) getApplication();

        Intent intent = getIntent();
        alreadySelectedUIDs = intent.getStringArrayExtra("com.norbero.cloud.UID_USED");
        alreadySelectedChannels = intent.getIntArrayExtra("com.norbero.cloud.CHANNEL_USED");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.listViewDevices);

        LayoutInflater linflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The message is inflated into the list's parent and set as its empty view, so it shows
        // whenever the adapter holds no devices.
        View emptyView = linflater.inflate(R.layout.list_empty_element, ((ViewGroup)listView.getParent()), false);
        TextView emptyText = emptyView.findViewById(R.id.textViewEmptyList);
        emptyText.setText(getString(R.string.empty_mosaic_selection_list));
        ((ViewGroup)listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onResume() {
        super.onResume();
        List<CloudDevice> devices;
        devices = myApp.getDevices();

        // Rebuilt on every resume from the application's current device list, so changes made
        // while the screen was paused are shown.
        adapter = new MosaicSelectionListAdapter(this, R.layout.list_mosaic_selection_element, devices, alreadySelectedUIDs, alreadySelectedChannels);
        listView.setAdapter(adapter);

        adapter.setOnSelectionListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_mosaic_selection, menu);
        MenuItem item = menu.findItem(R.id.action_add);
        // The add icon starts at half alpha; onSelectionChange raises it to full once something is
        // selected.
        item.getIcon().setAlpha(128);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_add:
                addItems(selectedItems);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * A null selection, as before any change has been reported, does nothing and leaves the screen
     * open. Index i of both arrays describes the same item, e.g. two picks on channels 1 and 3
     * give two UIDs and [1, 3].
     */
    private void addItems(MosaicSelectionListAdapter.SelectedItem[] selectedItems) {
        if(selectedItems != null) {
            String[] selected_uids = new String[selectedItems.length];
            int[] selected_channels = new int[selectedItems.length];
            for (int i = 0; i < selectedItems.length; i++) {
                selected_uids[i] = selectedItems[i].getUid();
                selected_channels[i] = selectedItems[i].getChannel();
            }

            Intent intent = new Intent();
            intent.putExtra("com.norbero.cloud.UID_SELECTED", selected_uids);
            intent.putExtra("com.norbero.cloud.CHANNEL_SELECTED", selected_channels);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onSelectionChange(MosaicSelectionListAdapter.SelectedItem[] selectedItems) {
        boolean enabled = false;

        this.selectedItems = selectedItems;

        if(selectedItems != null && selectedItems.length != 0)
            enabled = true;

        MenuItem item = toolbar.getMenu().findItem(R.id.action_add);
        item.setEnabled(enabled);
        item.getIcon().setAlpha(enabled? 255 : 128);
    }
}
