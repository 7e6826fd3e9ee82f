// Stand-in for Amazon Device Messaging (com.amazon.device.messaging), a push service that is not
// served and not rebuilt here: the app's handler service. It sorts a delivered intent into a
// message, a registration, an unregistration or a registration error.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    public ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(ADM.EXTRA_ERROR)) {
                onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
            } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
            } else {
                onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
            }
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
