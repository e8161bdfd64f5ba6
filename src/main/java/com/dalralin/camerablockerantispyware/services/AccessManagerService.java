/*
 * Keeps a CameraWatcher running for as long as the service lives, fed by the launch details in
 * each start intent. onCreate builds the watcher and registers a local receiver, and onDestroy
 * stops the watcher and unregisters that same receiver, so the two must stay paired. Each start
 * command first stores the launcher flag and app name. On Oreo and later it then puts the service
 * in the foreground, and finally it starts the watcher with those values.
 */
package com.dalralin.camerablockerantispyware.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;
import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;
import com.dalralin.camerablockerantispyware.monitor.CameraWatcher;

public class AccessManagerService extends Service {

    private CameraWatcher cameraWatcher;

    /**
     * Holds the value from the most recent non-null start intent, so a restart with a null intent
     * reuses it.
     */
    boolean isFromNotificationLauncher = false;
    /**
     * Kept non-null so the String.format below prints an empty name rather than "null".
     */
    private String launchAppName = "";

    public AccessManagerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cameraWatcher = new CameraWatcher(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalralin.camerablockerantispyware.ACCESS_MANAGER_APP_UPDATED");

        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(accessReceiver, intentFilter);
    }

    private BroadcastReceiver accessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


        }
    };

    @Override
    public void onDestroy() {

        cameraWatcher.stop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(accessReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY restarts can deliver a null intent, in which case the stored fields keep
        // their previous values.
        if (intent != null){

            isFromNotificationLauncher = intent.getBooleanExtra("is_from_notification_launchers",false);
            String appName = intent.getStringExtra("launch_app_name");
            launchAppName = appName != null ? appName : "";
        }

        // On Oreo and later the service runs in the foreground under notification id 1. The launch
        // app name fills both placeholders of the format string, and the ticker is on only before
        // Lollipop, which is never true on Oreo and later.
        if (AppUtils.isOreoOrLater()){
            CameraBlockNotifier cameraBlockNotifier = new CameraBlockNotifier(this);
            startForeground(1,cameraBlockNotifier.buildNotification(false,!AppUtils.isLollipopOrLater(),String.format(getString(R.string.text_auto_block_when_done),launchAppName,launchAppName),true));
        }

        cameraWatcher.start("Access Manager Service", isFromNotificationLauncher);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
