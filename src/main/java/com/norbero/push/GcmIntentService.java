/*
 * Turns incoming push messages into status-bar alerts for camera events. onHandleIntent passes
 * only regular data messages on to sendNotification, then releases the wake lock taken by the
 * receiver that started it. sendNotification reads the device and event details, checks the local
 * database for the notification mode and earlier alarms, records this alarm, and posts a
 * notification that opens MainActivity.
 */
package com.norbero.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norbero.cloud.MainActivity;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice.NotificationMode;
import com.norbero.utils.DB;

import java.util.Calendar;

public class GcmIntentService extends IntentService {
    private Bitmap largeIcon;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The getExtras method returns the payload data 
        Bundle extras = intent.getExtras();
        // We need an instance of GoogleCloudMessaging to parse the message type 
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Get the message type from Intent extras
        String messageType = gcm.getMessageType(intent);
        // If the extras aren't empty (we have a message)
        if (!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            sendNotification(extras);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle bundle) {
        final String uid = bundle.getString("uid");
        final String name = bundle.getString("cam_name");
        final int event_type;
        try {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric value, so a
            // missing or malformed event_type drops the message without any notification.
            event_type = Integer.parseInt(bundle.getString("event_type"));
        } catch (NumberFormatException e) {
            return;
        }
        if (uid == null || name == null)
            return;

        int mode = -1;
        int count = 0;
        DB db = new DB(this).open();
        Cursor cursor = db.select(uid);
        // Without a stored row for the uid, mode stays -1 and count stays 0, which below means
        // sound plus vibration and a badge number of 1.
        if (cursor != null && cursor.moveToNext()) {
            mode = DB.getNotificationMode(cursor);
            count = DB.getAlarms(cursor, event_type);
        }
        if (cursor != null)
            cursor.close();
        // The lookup runs before this alarm is recorded, so count holds only earlier alarms of
        // this type; with 2 stored, the badge below shows 3.
        db.addAlarm(uid, event_type);
        db.close();

        Intent intent = new Intent(this, MainActivity.class);

        String description = bundle.getString("message");
        if (description == null)
            description = "";

        // Event type 100 sets count to -1 so the badge number becomes 0, and it passes the device
        // type on to MainActivity.
        if (event_type == 100) {
            count = -1;
            intent.putExtra("it.csp.urmetplayer.NOTIFICATION_DEV_TYPE_MESSAGE", bundle.getString("dev_type"));
        }
        Calendar cal = Calendar.getInstance();
        String timestamp = bundle.getString("timestamp");
        if (timestamp != null) {
            // The timestamp is expected as day-month-year hour:minute:second, split on dashes,
            // colons and spaces into exactly six fields; any other count leaves cal at the current
            // time.
            String timestampSplit[] = timestamp.split("[-: ]");
            if (timestampSplit != null && timestampSplit.length == 6) {
                try {
                    // All six fields are parsed before set runs, so one bad field skips the set
                    // and cal keeps the current time; the month is lowered by one because Calendar
                    // months start at 0.
                    cal.set(Integer.parseInt(timestampSplit[2].trim()), // year
                            Integer.parseInt(timestampSplit[1].trim()) - 1, // month
                            Integer.parseInt(timestampSplit[0].trim()), // day
                            Integer.parseInt(timestampSplit[3].trim()), // hour
                            Integer.parseInt(timestampSplit[4].trim()), // minute
                            Integer.parseInt(timestampSplit[5].trim())  // second
                    );
                } catch (NumberFormatException e) {
                    Log.w("PushNotification", "Invalid timestamp");
                    for (int i = 0; timestampSplit != null && i < timestampSplit.length; i++)
                        Log.d("PushNotification", "Timestamp[" + i + "/" + timestampSplit.length + "]: " + timestampSplit[i]);
                }
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("it.csp.urmetplayer.CALLER_NOTIFICATION_MESSAGE", uid);
        intent.putExtra("it.csp.urmetplayer.NOTIFICATION_TYPE_MESSAGE", event_type);
        // PendingIntent matching ignores extras, so with the same request code 0 a shared action
        // would reuse an earlier intent; a distinct action per message keeps each one separate.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notify_norbero)
                .setContentText(description)
                .setContentIntent(pendingIntent)
                .setNumber(count + 1)
                .setContentTitle(name)
                .setWhen(cal.getTimeInMillis());
        if (largeIcon == null)
            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud);
        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Mode -1 (no stored setting) enables both sound and vibration
        if (mode == -1 || mode == NotificationMode.SOUND_ONLY.value || mode == NotificationMode.SOUND_AND_VIBRATION.value) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (mode == -1 || mode == NotificationMode.VIBRATION_ONLY.value || mode == NotificationMode.SOUND_AND_VIBRATION.value) {
            // Pattern: start at once, vibrate 300 ms, pause 100, vibrate 300, pause 100, vibrate
            // 500.
            notification.vibrate = new long[]{0,300,100,300,100,500};
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        // With the uid as tag and the event type as id, a newer alarm of the same type for the
        // same device replaces the older notification, while other types or devices get their own.
        mNotificationManager.notify(uid, event_type, notification);
    }
}
