/*
 * Device-admin receiver that does nothing on enable, and on disable relays the incoming intent,
 * with its action replaced, as a local broadcast to listeners inside this process.
 */
package com.dalralin.camerablockerantispyware.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class DeviceAdminMainReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // Handle disabling of the admin
        intent.setAction("com.dalralin.camerablockerantispyware.ACTION_ADMIN_STATE_CHANGED_DISABLE");
        // The incoming intent is reused, so any extras it carries reach the local receivers with
        // the new action.
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent);
    }
}
