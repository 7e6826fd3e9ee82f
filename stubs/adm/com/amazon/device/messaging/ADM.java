// Stand-in for Amazon Device Messaging (com.amazon.device.messaging), a push service that is not
// served and not rebuilt here. startRegister() reaches no server: it makes an id for this install
// and delivers it as the service does, a REGISTRATION broadcast to the app's own package.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private final Context m_context;

    public ADM(Context context) {
        m_context = context;
    }

    private SharedPreferences prefs() {
        return m_context.getSharedPreferences("adm_stand_in", Context.MODE_PRIVATE);
    }

    /** Null until a registration has been delivered. */
    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String id = getRegistrationId();
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(EXTRA_REGISTRATION_ID, id).apply();
        }
        String pkg = m_context.getPackageName();
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(pkg).addCategory(pkg).putExtra(EXTRA_REGISTRATION_ID, id);
        m_context.sendBroadcast(intent);
    }
}
