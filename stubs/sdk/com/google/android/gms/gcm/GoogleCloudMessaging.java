/*
 * Stand-in: Google Cloud Messaging's client (play-services-gcm is not served here). It hands out
 * one registration id per app installation, kept in the app's preferences until unregister(),
 * and tells the type of a delivered push from its "message_type" extra (a data push has none).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String REG_ID = "registration_id";

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /** The registration id of this installation; the same on every call until unregister(). */
    public String register(String... senderIds) throws IOException {
        String id = prefs.getString(REG_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(REG_ID, id).commit();
        }
        return id;
    }

    public void unregister() throws IOException {
        prefs.edit().remove(REG_ID).commit();
    }
}
