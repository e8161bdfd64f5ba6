/*
 * Re-posts the main notification when notifications are enabled in preferences, showing the ticker
 * according to the "shouldTicker" extra.
 */
package com.dalralin.camerablockerantispyware.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;

public class BootUpdateNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        if (appPreferences.isNotificationIsOn()) {
            CameraBlockNotifier notifier = new CameraBlockNotifier(context);
            // An intent without the extra yields true, so the ticker is shown by default.
            boolean shouldTicker = intent.getBooleanExtra("shouldTicker", true);
            notifier.createNotification(shouldTicker);
        }
    }
}
