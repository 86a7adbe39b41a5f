/*
 * Shows a list of cloud devices taken from MainActivity and keeps it current. reloadDevices copies
 * the activity's device list and compares it with four parallel cached lists: devices, states,
 * thumbnail file times and alarm flags. When anything differs it rebuilds them, and fillAdapter
 * then copies the devices into the adapter. The UpdateUI thread repeats that check in a sleep loop
 * between onResume and onPause and posts adapter refills to the UI thread, while
 * notifyDataSetChanged lets callers run the same check. The set* builders pick the list kind
 * before the view is built, and onSaveInstanceState keeps those flags across recreation.
 */
package com.norbero.cloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.adapters.DeviceListAdapter;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DevicesFragment extends Fragment {

    /**
     * Parallel lists: index i of states, thumbsFileLastModify and alarms describes devices.get(i).
     * reloadDevices clears and refills all four together, so the indexes stay aligned.
     */
    private ArrayList<CloudDevice> devices = new ArrayList<>();
    private ArrayList<Device.State> states = new ArrayList<>();
    private ArrayList<Long> thumbsFileLastModify = new ArrayList<>();
	private ArrayList<Boolean> alarms = new ArrayList<>();
	
    /**
     * Flags chosen by the set* builders; they select the empty-list text, the adapter mode and the
     * scroll slot read in onResume.
     */
    private boolean friendsCamera = false;
    private boolean home = true;
    private boolean nvr = false;

    private DeviceListAdapter adapter;
    private ListView listView;
    
    private UpdateUI updateUI;

    private MainActivity mainActivity;
    private SwipeRefreshLayout pullToRefresh;

    public DevicesFragment setFriendsFragment() {
        friendsCamera = true;
        return this;
    }

    public DevicesFragment setActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        return this;
    }

    public DevicesFragment setHome() {
        this.home = true;
        return this;
    }

    public DevicesFragment setNVRFragment() {
        nvr = true;
        return this;
    } 

    /**
     * Returns true only when the cache was rebuilt. A NullPointerException from the device lookup,
     * as with no activity set, returns false and leaves the cache as is. It is synchronized with
     * fillAdapter so the adapter never copies a half-rebuilt list. Example: with an empty cache
     * and two devices the size test fails, the loop is skipped and both devices are loaded; with
     * both lists empty nothing changes and false is returned.
     */
    private synchronized boolean reloadDevices() {
        List<CloudDevice> devs;
        try {
            devs = new ArrayList<>(mainActivity.getDevices());
        } catch (NullPointerException e) {
            return false;
        }
        
        boolean equals = (devices.size() == devs.size());
        CloudDevice dev;
		for (int i = 0; equals && i < devs.size(); i++) {
            dev = devs.get(i);
            File thumbs = null;
            long lastModify = 0;
            try {
                // File.lastModified gives 0 for a missing thumbnail. A null context or cache
                // directory throws here and also leaves 0, so a thumbnail that appears later
                // changes the time and forces a rebuild.
                thumbs = new File(getContext().getExternalCacheDir().getAbsolutePath() + "/" + dev.getUID() + ".jpg");
                lastModify = thumbs.lastModified();
            } catch (NullPointerException e) {
            }
            // One difference in identity, state, thumbnail time or alarm flag marks the whole list
            // as changed, and the loop stops at the first one.
            if (!devices.get(i).equals(dev) || states.get(i) != dev.getState() ||
                (thumbsFileLastModify.get(i) == null && lastModify != 0) ||
                (thumbsFileLastModify.get(i) != null && thumbsFileLastModify.get(i) != lastModify) ||
				alarms.get(i) != dev.testAlarm()){
                equals = false;
            }
        }
        // The rebuild reads the thumbnail times again because the comparison loop may have stopped
        // early.
        if (!equals) {
            devices.clear();
            states.clear();
            thumbsFileLastModify.clear();
			alarms.clear();
			for(int i = 0; i < devs.size(); i++) {
                dev = devs.get(i);
                File thumbs = null;
                long lastModify = 0;
                try {
                    thumbs = new File(getContext().getExternalCacheDir().getAbsolutePath() + "/" + dev.getUID() + ".jpg");
                    lastModify = thumbs.lastModified();
                } catch (NullPointerException e) {
                }
                devices.add(dev);
                states.add(dev.getState());
                thumbsFileLastModify.add(lastModify);
				alarms.add(dev.testAlarm());
			} //for
        } //if (!equals) {
        return !equals;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The restored flags come first: the empty text and the adapter below read them.
        if (savedInstanceState != null) {
            friendsCamera = savedInstanceState.getBoolean("isFriendsCamera");
            home = savedInstanceState.getBoolean("isHome");
            nvr = savedInstanceState.getBoolean("isNvr");
        }
        View rootView = inflater.inflate(R.layout.fragment_device_list, container, false);

        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        // Posted so the refresh indicator is set once the layout is attached, showing whether the
        // activity is still loading.
        pullToRefresh.post(new Runnable() {
            @Override public void run() {
            	if(mainActivity != null)
                    pullToRefresh.setRefreshing(mainActivity.isWaiting());
            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	mainActivity.actionReload();
            }
        });
        pullToRefresh.setColorSchemeResources(R.color.accentColor, R.color.primaryColor, R.color.primaryColorDark);

        listView = (ListView) rootView.findViewById(R.id.cameraListView);

        // The empty view is added beside the list in the list's parent, so it can take the list's
        // place when the adapter has no rows.
        View emptyView = inflater.inflate(R.layout.list_empty_element, container, false);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);

        // Home lists get the "found" texts, non-home NVR lists get the NVR text, and any other
        // case keeps the layout's default text.
        if (home) {
        	if(nvr)
                ((TextView) emptyView.findViewById(R.id.textViewEmptyList)).setText(R.string.empty_found_nvr_list);
        	else
                ((TextView) emptyView.findViewById(R.id.textViewEmptyList)).setText(R.string.empty_found_list);
        } else if(nvr)
            ((TextView) emptyView.findViewById(R.id.textViewEmptyList)).setText(R.string.empty_nvr_list);

        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The cache is filled first so the adapter starts with the current devices; the adapter
        // receives its own list, not the cache.
        reloadDevices();

        adapter = new DeviceListAdapter(getActivity(), R.layout.list_camera_element, new ArrayList<CloudDevice>(), friendsCamera, nvr);
        for (CloudDevice dev : devices) adapter.add(dev);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
    	if(mainActivity != null)
            listView.setSelection(mainActivity.getIndexToScrollTo(friendsCamera ? (nvr ? 3 : 1) : (nvr ? 2 : 0)));
        super.onResume();
        // A Thread can be started only once, so a new UpdateUI is made whenever onPause has
        // cleared the old one.
        if(updateUI == null) 
        	updateUI = new UpdateUI();
        updateUI.start();
    }

    @Override public void onPause() {
    	if(updateUI != null) 
    		updateUI.stopThread();
    	// stopThread wakes the old thread and waits for it to end, so the next resume's thread is
    	// the only one.
    	updateUI = null;
    	super.onPause();
    }

    @Override public void onDestroyView() {
    	if(updateUI != null) 
    		updateUI.stopThread();
    	updateUI = null;
        super.onDestroyView();
    }

    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isFriendsCamera", friendsCamera);
        savedInstanceState.putBoolean("isHome", home);
        savedInstanceState.putBoolean("isNvr", nvr);
    }

    public void notifyDataSetChanged() {
        // Refills the adapter only when the cache changed. The adapter is changed on the calling
        // thread, unlike in UpdateUI, which posts the refill.
        if (reloadDevices()) {
            fillAdapter();
        } //if
    }

    /**
     * The adapter keeps a list of its own: devices added or removed reach it only here.
     */
    private synchronized void fillAdapter() {
        if (adapter != null) {
            adapter.clear();
            for (int i = 0; i < devices.size(); i++) {
                adapter.add(devices.get(i));
            }
        } //if
    }
	
    private class UpdateUI extends Thread {
		
    	/**
    	 * Cleared by stopThread; run tests it once per pass, so a pass already past the test still
    	 * finishes its reload.
    	 */
    	private boolean loop = true;
		
        public UpdateUI() {
        }
    	
    	/**
    	 * Interrupting cuts the sleep short, and join blocks the caller until run returns, so the
    	 * caller waits at most for one reload.
    	 */
    	public void stopThread() {
    		loop = false;
    		interrupt();
    		try { join(); } catch (InterruptedException e) {}
    	}
    	
		public void run() {
        	while (loop) {
				//Richiesta di aggiornamento ogni 300ms
				try { sleep(300); } catch(InterruptedException e) {}
				if(reloadDevices()) {
		            // Reached only when reloadDevices returned true, which needs mainActivity to
		            // be set. The refill is posted so the adapter changes on the UI thread.
		            mainActivity.runOnUiThread(new Runnable() {
		                public void run() {	
		                	fillAdapter();
		    	        }
		            });
				}
        	} //while
		} //run
    
    } //private class UpdateUI extends Thread {
	
}
