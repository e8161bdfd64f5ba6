package com.dalralin.camerablockerantispyware.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;
import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;

/**
 * Handles three kinds of broadcast: a boot refresh, a block-status refresh, and a toggle of the
 * camera block. The toggle happens when neither flag is set, which is what the widget sends.
 */
public class UpdateNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        AppPreferences _appPrefrences = AppPreferences.getInstance(context);
        CameraBlockNotifier _blockNotifier = new CameraBlockNotifier(context);
        if (intent.getBooleanExtra("isFromBootReceiver",false)){
            _blockNotifier.createNotification(intent.getBooleanExtra("shouldTicker",true));
        }else{

            if(intent.getBooleanExtra("isFromBlockReceiver",false)){
                _blockNotifier.buildNotification(intent.getBooleanExtra("is_from_time_blocked",true),intent.getBooleanExtra("shouldTicker",true),intent.getStringExtra("unblock_message"),intent.getBooleanExtra("allow_single_block_unblock",true));
            }else{

                // Without device admin the toggle does nothing and only the screen is tracked.
                if (_blockNotifier.isAdminActive()){
                    if(_blockNotifier.isCameraBlocked()){
                        _blockNotifier.unblockCamera();

                        // With automatic blocking on, the camera stays unblocked only until the
                        // scheduled auto-block runs, so protection is left marked on.
                        if (_appPrefrences.isAutomaticCameraBlock()){
                            _blockNotifier.scheduleAutoBlock();
                            _blockNotifier.buildNotification(true,true,"",true);
                        }else{
                            _appPrefrences.setCamProtectionOn(false);
                            _blockNotifier.createDefaultNotification();
                        }

                    }else{
                        _blockNotifier.blockCamera();
                        _appPrefrences.setCamProtectionOn(true);

                        if (AppUtils.isLollipopOrLater()){
                            _blockNotifier.createNotification(true);
                        }else{
                            _blockNotifier.createDefaultNotification();
                        }

                    }
                }
            }
        }

        _blockNotifier.trackScreen("Update Notification Screen");
    }
}
