// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), a push service that is not
// served and not rebuilt here. register() reaches no server: it returns an id for this install and
// these senders, the same on every call. getMessageType() reads a message intent as the service
// delivers it (action com.google.android.c2dm.intent.RECEIVE, extra message_type).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static GoogleCloudMessaging s_instance = null;

    private final Context m_context;

    private GoogleCloudMessaging(Context context) {
        m_context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (s_instance == null) {
            Context app = context.getApplicationContext();
            s_instance = new GoogleCloudMessaging(app != null ? app : context);
        }
        return s_instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        SharedPreferences prefs = m_context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String senders = TextUtils.join(",", senderIds);
        String id = prefs.getString(senders, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(senders, id).apply();
        }
        return id;
    }

    /** The type of a delivered message, a data message when it names none; null for other intents. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return (type == null) ? MESSAGE_TYPE_MESSAGE : type;
    }
}
