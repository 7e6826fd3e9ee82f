// Stand-in for Amazon Device Messaging (com.amazon.device.messaging), a push service that is not
// served and not rebuilt here: the app's receiver for the service's broadcasts, which hands each
// one to the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> m_handlerClass;

    public ADMMessageReceiver(Class<?> handlerClass) {
        m_handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent work = new Intent(intent);
        work.setClass(context, m_handlerClass);
        context.startService(work);
    }
}
