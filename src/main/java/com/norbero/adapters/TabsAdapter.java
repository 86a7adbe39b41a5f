/*
 * Feeds the main screen's pager with DevicesFragment pages. With a single tab, position 0 is the
 * home devices page; otherwise it is the plain devices page and position 1 is the friends' devices
 * page. The page count is fixed at construction.
 */
package com.norbero.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norbero.cloud.DevicesFragment;
import com.norbero.cloud.MainActivity;

public class TabsAdapter extends FragmentPagerAdapter {
	private int count;
	private MainActivity mainActivity;
	
	public TabsAdapter(MainActivity mainActivity, FragmentManager fm, int numberOfTabs) {
		super(fm);
		this.count = numberOfTabs;
		this.mainActivity = mainActivity;
	}

    @Override
    public Fragment getItem(int position) {
    	DevicesFragment dev = null;
        switch (position) {
            case 0: // Fragment # 0
            	// The home variant is used only when the pager has exactly one tab.
            	if(count == 1){
					dev = new DevicesFragment().setActivity(mainActivity).setHome();
            	}else{
					dev = new DevicesFragment().setActivity(mainActivity);
            	}
                break;
            case 1: // Fragment # 1 - friends' devices
            	dev = new DevicesFragment().setActivity(mainActivity).setFriendsFragment();
                break;
        }
       
        // Any position other than 0 or 1 returns null.
        return dev;
    }

    @Override
    public int getCount() {
        return count;
        
    }

}
