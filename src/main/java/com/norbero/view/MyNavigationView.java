/*
 * Wraps a navigation drawer whose header shows the app name, the user name and a connection icon,
 * and adds helpers that address menu items by position. init must run before the listener setters,
 * because it looks up the header views they use. It inflates the header only once and records
 * isOffline, which decides whether setOnConnectionClickListener attaches anything. The menu
 * helpers ignore a missing menu or an out-of-range position instead of throwing.
 */
package com.norbero.view;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.cloud.R;

public class MyNavigationView extends NavigationView {
    private boolean isOffline;
    private View header;
    private TextView user;
    private ImageView userImage;
    private ImageButton connection;

    public MyNavigationView(Context context) {
        super(context);
    }

    public MyNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(int headerLayout, String appName, String username, boolean isOffline) {
        // Later init calls reuse this header instead of inflating another one.
        if(header == null) header = inflateHeaderView(headerLayout);
        TextView name = (TextView) header.findViewById(R.id.appName);
        name.setText(appName);

        userImage = (ImageView) header.findViewById(R.id.userImage);
        user = (TextView) header.findViewById(R.id.username);
        user.setText(username);

        connection = (ImageButton) header.findViewById(R.id.connectionImage);
        connection.setScaleType(ImageView.ScaleType.FIT_XY);

        // Offline shows the LAN icon and leaves the button for setOnConnectionClickListener;
        // online shows the world icon with its click handler cleared and a transparent background.
        if(isOffline) connection.setImageResource(R.drawable.connection_lan);
        else {
            connection.setImageResource(R.drawable.connection_world);
            connection.setOnClickListener(null);
            connection.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        this.isOffline = isOffline;
    }

    public void setOnUserClickListener(final OnClickListener l) {
        userImage.setOnClickListener(l);
        user.setOnClickListener(l);
    }

    public void setOnConnectionClickListener(OnClickListener l) {
        // Does nothing unless the last init call was offline, so an online header stays
        // unclickable.
        if(isOffline) {
            connection.setBackgroundResource(R.drawable.layout_selector);
            connection.setOnClickListener(l);
        }
    }

    /**
     * A missing menu or an out-of-range position is silently ignored, as in the setters below.
     */
    public void setChecked(int position) {
        try {
            getMenu().getItem(position).setChecked(true);
        } catch (NullPointerException | IndexOutOfBoundsException e) {}
    }

    public void setEnabled(int position, boolean enabled) {
        try {
            getMenu().getItem(position).setEnabled(enabled);
        } catch (NullPointerException | IndexOutOfBoundsException e) {}
    }

    public void setVisible(int position, boolean visible) {
        try {
            getMenu().getItem(position).setVisible(visible);
        } catch (NullPointerException | IndexOutOfBoundsException e) {}
    }

    /**
     * Returns null when the item or its title is missing.
     */
    public String getTitle(int position) {
        String title = null;
        try {
            title = getMenu().getItem(position).getTitle().toString();
        } catch (NullPointerException | IndexOutOfBoundsException e) {}

        return title;
    }

    public void changeTitle(int position, String title) {
        try {
            getMenu().getItem(position).setTitle(title);
        } catch (NullPointerException | IndexOutOfBoundsException e) {}
    }
}
