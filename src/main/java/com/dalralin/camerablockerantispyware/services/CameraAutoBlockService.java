/*
 * Disables the camera through device policy each time it is started, but only while this app's
 * device admin is active. It then sends a block-update broadcast and stops itself. onCreate
 * resolves the DevicePolicyManager and admin component that blockCamera reads, so both are set
 * before any start command. The block runs in onStartCommand on the main thread, and onDestroy
 * applies it once more.
 */
package com.dalralin.camerablockerantispyware.services;

import android.app.IntentService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalralin.camerablockerantispyware.traffic.AppTag;
import com.dalralin.camerablockerantispyware.traffic.DebugLog;
import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;
import com.dalralin.camerablockerantispyware.receivers.DeviceAdminMainReceiver;

public class CameraAutoBlockService extends IntentService {

    protected ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;

    public CameraAutoBlockService(){
        this("CamerBlockerService");
    }
    public CameraAutoBlockService(String name) {
        super("CamerBlockerService");
    }

    /**
     * setCameraDisabled requires an active admin, so every block call is gated on this check.
     */
    private boolean isAdminActive(){
        if (devicePolicyManager.isAdminActive(adminComponent)){
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the admin is inactive; no error is raised.
     */
    private void blockCamera(){

        if (isAdminActive()){
            devicePolicyManager.setCameraDisabled(adminComponent, true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, DeviceAdminMainReceiver.class);
    }

    @Override
    public void onDestroy() {
        blockCamera();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        blockCamera();
        DebugLog.log(AppTag.TAG,"camera blocked");

        // Uses the same argument values as the auto-block notification built in
        // UpdateNotificationReceiver.
        new CameraBlockNotifier(this).sendBlockUpdateBroadcast(true,true,"",true);
        // Stopping leads to onDestroy, which calls blockCamera a second time; repeating the
        // disable leaves the state unchanged.
        stopSelf();
        return START_STICKY;
    }
}
