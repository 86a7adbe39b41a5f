/*
 * Backs one section of the main device list. The fragment passes every device to add, which keeps
 * only those that inSection accepts for this adapter's friends and NVR flags and the application's
 * offline state. getView builds each row from scratch, working out its title, thumbnail, state
 * line and alarm badge, and wires click actions that open other screens with the device's index in
 * the application list as an extra. A row click picks its action in the same order as the state
 * line: invite, lite lock, ready, then password or port errors. Accepting an invite calls the
 * cloud off the UI thread, then asks the hosting MainActivity to reload.
 */
package com.norbero.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.cloud.ChangePinActivity;
import com.norbero.cloud.GuestsActivity;
import com.norbero.cloud.MainActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloud.RecordingsActivity;
import com.norbero.cloud.SimplifiedSettingsActivity;
import com.norbero.cloud.VideoActivity;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.nvr.NvrChannelsActivity;
import com.norbero.utils.DB;

import java.util.List;

/**
 * Rows of one section of the device list (own or friends' cameras or NVRs) with their state and
 * the actions of each device. Its context is the MainActivity that hosts the list.
 */
public class DeviceListAdapter extends ArrayAdapter<CloudDevice> {
    /**
     * Intent extra key for the device index. DateTimeActivity reads the same literal key and
     * treats a negative value as missing.
     */
    private static final String CAM_INDEX = "it.csp.urmetplayer.CAM_INDEX_MESSAGE";

    /**
     * Application object taken from the context; it supplies the offline flag, the flavour, the
     * device list and the HTTPS client used below.
     */
    private MyApplication myApp;
    /**
     * Picks the friends' section: online, inSection keeps devices whose isMine differs from this
     * flag.
     */
    private boolean friendsCamera;
    /**
     * True keeps only Nvr instances, false only devices that are not Nvr.
     */
    private boolean nvr;

    /**
     * The context is cast to Activity for startActivityForResult and to MainActivity for
     * actionReload, so it must be the hosting MainActivity. objects goes to ArrayAdapter as the
     * list's data.
     */
    public DeviceListAdapter(Context context, int resource, List<CloudDevice> objects, boolean friendsCamera, boolean nvr) {
        super(context, resource, objects);
        this.myApp = (MyApplication) context.getApplicationContext();
        this.friendsCamera = friendsCamera;
        this.nvr = nvr;
    }

    /**
     * True when the device belongs to the section. Offline, every device found on the LAN counts
     * as the user's own, since the friends' sections are then disabled.
     */
    public static boolean inSection(CloudDevice device, boolean friends, boolean nvr, boolean offline) {
        // Example: an own camera online, with isMine true, passes for friends=false and nvr=false,
        // because isMine != friends. Offline, that camera passes only a section with
        // friends=false, whatever isMine says. A DELETED device fails for every section.
        return device.getState() != Device.State.DELETED && (device instanceof Nvr) == nvr
                && (offline ? !friends : device.isMine() != friends);
    }

    /**
     * The fragment adds every device: only those of this section are kept.
     */
    @Override
    public void add(CloudDevice device) {
        // A rejected device is skipped without notice, so getCount covers only this section. The
        // offline flag is read at each add; devices already added are not checked again when the
        // mode changes.
        if (inSection(device, friendsCamera, nvr, myApp.isOffline()))
            super.add(device);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not used: each call inflates a new row, so views and listeners always
        // come from the device's current state.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.list_camera_element, parent, false);
        final CloudDevice device = getItem(position);
        final boolean isNvr = device instanceof Nvr;
        // Under the lite flavour, a device outside the lite set shows the over-max state, and its
        // row and recordings clicks only bring up the buy prompt.
        final boolean lockedInLite = myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE && !device.isInAppLite();

        // A null or empty name falls back to the UID.
        String name = device.getName();
        ((TextView) row.findViewById(R.id.firstLine)).setText(name == null || name.isEmpty() ? device.getUID() : name);
        ((TextView) row.findViewById(R.id.secondLine)).setText(device.getPosition());

        // NVR thumbnails are per channel, so an NVR shows its icon.
        ImageView icon = (ImageView) row.findViewById(R.id.deviceIcon);
        // The snapshot is read from <external cache dir>/<UID>.jpg. With no external cache dir, or
        // when decodeFile returns null, the generic NVR or camera drawable is used.
        Bitmap thumb = isNvr || getContext().getExternalCacheDir() == null ? null
                : BitmapFactory.decodeFile(getContext().getExternalCacheDir().getAbsolutePath() + "/" + device.getUID() + ".jpg");
        if (thumb != null) icon.setImageBitmap(thumb);
        else icon.setImageResource(isNvr ? R.drawable.nvr : R.drawable.tlc);

        // The first reason that applies is shown; a READY device without one shows nothing.
        String state = null;
        // Example: a friend's device that is not authorized shows camera_unauthorized even in
        // state READY. An invited device shows the invite text whatever its state. READY and
        // DELETED have no case, so they leave state null.
        if (device.isInvited())
            state = getContext().getString(R.string.device_invited);
        else if (!device.isMine() && !device.isAuthorized())
            state = getContext().getString(R.string.camera_unauthorized);
        else if (lockedInLite)
            state = getContext().getString(R.string.over_max_device_number);
        else switch (device.getState()) {
            case LOADING: state = getContext().getString(R.string.device_loading); break;
            case WRONG_PASSWORD: state = getContext().getString(R.string.camera_wrong_password); break;
            case WRONG_PORT: state = getContext().getString(R.string.device_wrong_port); break;
            // The device's error code is turned into text by MyApplication.strerror.
            case ERROR: state = MyApplication.strerror(getContext(), device.getErrorCode()); break;
            case UNAUTHORIZED: state = getContext().getString(R.string.camera_unauthorized); break;
            case DISCONNECTING:
            // Both disconnection states share one text.
            case DISCONNECTED: state = getContext().getString(R.string.camera_not_working); break;
        }
        TextView stateView = (TextView) row.findViewById(R.id.deviceState);
        stateView.setText(state);
        // GONE rather than INVISIBLE, so a row without a state takes no space for it.
        stateView.setVisibility(state == null ? View.GONE : View.VISIBLE);

        // The badge follows testAlarm; clearAlarm resets it.
        row.findViewById(R.id.imageAlarm).setVisibility(device.testAlarm() ? View.VISIBLE : View.GONE);

        // States not handled below (LOADING, ERROR, DISCONNECTED, or UNAUTHORIZED off the LAN)
        // make a click do nothing.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.isInvited())
                    acceptInvite(device);
                else if (lockedInLite)
                    MyApplication.showAlertBuyFull(getContext());
                else if (device.getState() == Device.State.READY) {
                    // The channel list is started for a result, so the hosting activity receives
                    // it under MainActivity.REQUEST_NVR_CHANNELS.
                    if (isNvr)
                        ((Activity) getContext()).startActivityForResult(intentFor(NvrChannelsActivity.class, device), MainActivity.REQUEST_NVR_CHANNELS);
                    else
                        getContext().startActivity(intentFor(VideoActivity.class, device));
                } else if (device.getState() == Device.State.WRONG_PASSWORD
                        || (device.getState() == Device.State.UNAUTHORIZED && device.isLan()))
                    getContext().startActivity(intentFor(ChangePinActivity.class, device)
                            .putExtra(ChangePinActivity.EXTRA_NOT_CHANGE_BUT_INSERT, true));
                else if (device.getState() == Device.State.WRONG_PORT)
                    getContext().startActivity(intentFor(ChangePinActivity.class, device)
                            .putExtra(ChangePinActivity.EXTRA_SET_PORT, true));
            }
        });

        // Settings open in every state, invited and lite-locked devices included.
        row.findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(intentFor(SimplifiedSettingsActivity.class, device));
            }
        });

        // NVR recordings are per channel, in the channel list.
        View recordings = row.findViewById(R.id.button_recordings);
        recordings.setVisibility(isNvr ? View.GONE : View.VISIBLE);
        recordings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A locked device gets the buy prompt and no recordings screen.
                if (lockedInLite) {
                    MyApplication.showAlertBuyFull(getContext());
                    return;
                }
                Intent intent = intentFor(RecordingsActivity.class, device);
                // An alarm opens the search of the last events and clears the badge.
                if (device.testAlarm()) {
                    intent.putExtra(RecordingsActivity.EXTRA_SEARCH_EVENTS_NOW, true);
                    // The alarm is cleared before the screen opens, so the rebuilt row shows no
                    // badge.
                    clearAlarm(myApp, device);
                }
                getContext().startActivity(intent);
            }
        });

        // Guests are managed on the cloud, by the owner only.
        View guests = row.findViewById(R.id.buttonGuests);
        guests.setVisibility(device.isMine() && !myApp.isOffline() ? View.VISIBLE : View.GONE);
        guests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(intentFor(GuestsActivity.class, device));
            }
        });

        return row;
    }

    /**
     * Clears the alarm badge of the device, in memory and in the database.
     */
    public static void clearAlarm(MyApplication myApp, CloudDevice device) {
        // Memory first, then the database. If open returns null the stored alarms stay, but close
        // is still called.
        device.removeAlarm();
        DB db = new DB(myApp);
        if (db.open() != null) db.resetAlarms(device.getUID());
        db.close();
    }

    private Intent intentFor(Class<?> activity, CloudDevice device) {
        // The index is the device's position in the application's full list, not in this filtered
        // adapter; indexOf gives -1 when the device is not there.
        return new Intent(getContext(), activity).putExtra(CAM_INDEX, myApp.getDevices().indexOf(device));
    }

    /**
     * Asks, then accepts the invite on the cloud and reloads the list.
     */
    private void acceptInvite(final CloudDevice device) {
        // Cancel closes the dialog with no action. OK runs the cloud call in an AsyncTask so it
        // stays off the UI thread.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.accept_invite_confirm)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... params) {
                                int result;
                                try {
                                    // 0 means accepted; onPostExecute reads -1 as a server error.
                                    result = myApp.getHttpsClient().cloudAcceptInvite(device.getUID());
                                } catch (Exception e) {
                                    // -255 stands for a thrown exception. Any non-zero result
                                    // other than -1 gets the connection error toast.
                                    return -255;
                                }
                                // commit() keeps the invited flag of a known device, so the
                                // reload builds the device anew.
                                if (result == 0) {
                                    // Only on success is the old object stopped, disconnected and
                                    // removed from the application list, all on the background
                                    // thread.
                                    device.stop();
                                    device.disconnect();
                                    myApp.removeDevice(device);
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                // On failure the device stays in the list as invited.
                                if (result == 0)
                                    ((MainActivity) getContext()).actionReload();
                                else
                                    Toast.makeText(myApp, result == -1 ? R.string.toast_server_generic_error : R.string.toast_connection_error, Toast.LENGTH_LONG).show();
                            }
                        }.execute();
                    }
                }).show();
    }
}
