/*
 * Receives a broadcast and either redraws the camera-block notification or toggles the camera
 * block, depending on boolean extras in the intent. An intent flagged as from boot only recreates
 * the notification. An intent flagged as from the block receiver rebuilds it from the carried
 * extras. Any other intent, such as the widget's extra-less tap broadcast, flips the device-admin
 * camera state when admin is active and updates the stored protection flag and notification to
 * match.
 */
package com.dalralin.camerablockerantispyware.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;
import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;

public class UpdateNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        AppPreferences appPreferences = AppPreferences.getInstance(context);
        CameraBlockNotifier notifier = new CameraBlockNotifier(context);
        // The boot flag is checked first, so it wins when both source flags are set; a missing
        // shouldTicker extra counts as true.
        if (intent.getBooleanExtra("isFromBootReceiver",false)){
            notifier.createNotification(intent.getBooleanExtra("shouldTicker",true));
        }else{

            if(intent.getBooleanExtra("isFromBlockReceiver",false)){
                // Each missing boolean extra defaults to true, while a missing unblock_message
                // arrives as null.
                notifier.buildNotification(intent.getBooleanExtra("is_from_time_blocked",true),intent.getBooleanExtra("shouldTicker",true),intent.getStringExtra("unblock_message"),intent.getBooleanExtra("allow_single_block_unblock",true));
            }else{

                // Without an active device admin the camera is left as it is, and only the screen
                // tracking below runs.
                if (notifier.isAdminActive()){
                    if(notifier.isCameraBlocked()){
                        notifier.unblockCamera();

                        // With automatic blocking on, the protection flag stays set and a re-block
                        // is scheduled, so this unblock lasts only until that block runs.
                        if (appPreferences.isAutomaticCameraBlock()){
                            notifier.scheduleAutoBlock();
                            notifier.buildNotification(true,true,"",true);
                        }else{
                            appPreferences.setCamProtectionOn(false);
                            notifier.createDefaultNotification();
                        }

                    }else{
                        notifier.blockCamera();
                        appPreferences.setCamProtectionOn(true);

                        // Devices older than Lollipop get the default notification instead.
                        if (AppUtils.isLollipopOrLater()){
                            notifier.createNotification(true);
                        }else{
                            notifier.createDefaultNotification();
                        }

                    }
                }
            }
        }

        notifier.trackScreen("Update Notification Screen");
    }
}
