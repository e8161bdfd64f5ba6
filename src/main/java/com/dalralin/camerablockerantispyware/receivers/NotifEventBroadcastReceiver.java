/*
 * Handles taps on the notification's launcher actions: each of four actions maps to a stored
 * package and app name, the camera is unblocked, and that app is started after 200 ms. A separate
 * no-app action opens NotificationActivity on top of its parent back stack. In time-blocked mode
 * re-blocking is scheduled through the notifier; otherwise the access-manager service is stopped
 * and later restarted with the app name. Every call ends by broadcasting
 * ACTION_CLOSE_SYSTEM_DIALOGS.
 */
package com.dalralin.camerablockerantispyware.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;

import com.dalralin.camerablockerantispyware.NotificationActivity;
import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;

public class NotifEventBroadcastReceiver extends BroadcastReceiver {

    private Context appContext;
    /**
     * These fields are read later by the delayed runnables, so a second tap within the delay
     * overwrites what an earlier runnable launches and names; appName is changed only by the four
     * slot actions.
     */
    Intent launchIntent = null;
    private String appName = "";

    @Override
    public void onReceive(final Context context, Intent intent) {
        appContext = context;
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        launchIntent = null;
        final CameraBlockNotifier notifier = new CameraBlockNotifier(context);
        if (intent.getAction().equals("com.dalralin.camerablockerantispyware.action_first_launcher_clicked")) {
            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // and a null launchIntent skips the unblock and launch below.
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPreferences.getFirstAppPackage());
            appName = appPreferences.getFirstAppName();

        } else if (intent.getAction().equals("com.dalralin.camerablockerantispyware.action_second_launcher_clicked")) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPreferences.getSecondAppPackage());
            appName = appPreferences.getSecondAppName();
        } else if (intent.getAction().equals("com.dalralin.camerablockerantispyware.action_third_launcher_clicked")) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPreferences.getThirdAppPackage());
            appName = appPreferences.getThirdAppName();
        } else if (intent.getAction().equals("com.dalralin.camerablockerantispyware.action_fourth_launcher_clicked")) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPreferences.getFourthAppPackage());
            appName = appPreferences.getFourthAppName();
        } else if (intent.getAction().equals("com.dalralin.camerablockerantispyware.action_launcher_clicked_with_no_app")) {
            // With launchIntent left null, only the dialog-close broadcast at the end runs after
            // the activity stack starts.
            launchIntent = null;
            Intent in = new Intent(context, NotificationActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(NotificationActivity.class);
            stackBuilder.addNextIntent(in);
            stackBuilder.startActivities();
        }

        if (launchIntent != null) {
            if (AppPreferences.getInstance(context).isTimeBlockedForLaunchers()) {
                // Unblocking and scheduling the auto block each require an active device admin;
                // without one, the app is still launched.
                if (notifier.isAdminActive()) {
                    notifier.unblockCamera();
                    notifier.sendBlockUpdateBroadcast(true, true, "", true);
                }
                if (notifier.isAdminActive()) {
                    notifier.scheduleAutoBlock();
                }

                // The handler is bound to the receiving thread's looper, and the launch runs 200
                // ms after the unblock calls.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(launchIntent);
                    }
                }, 200);

            } else {
                // Otherwise the access-manager service is stopped before unblocking and restarted
                // at 1200 ms, 1000 ms after the app launch; the broadcast is kept open until then.
                final PendingResult pendingResult = goAsync();
                notifier.stopAccessManagerService();
                notifier.unblockCamera();

                // Below Oreo a block-update broadcast carries the auto-block message formatted
                // with the app name in both slots; its first flag is true only below Lollipop.
                if (!AppUtils.isOreoOrLater()) {
                    notifier.sendBlockUpdateBroadcast(!AppUtils.isLollipopOrLater(),
                            false,
                            String.format(context.getString(R.string.text_auto_block_when_done), appName, appName), true);
                }


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(launchIntent);
                    }
                }, 200);

                // Restarting the service 1000 ms after the launch also finishes the pending
                // result, so the broadcast stays open until that point.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifier.startAccessManagerService(true, appName);
                        pendingResult.finish();
                    }
                }, 1200);
            }

        }
        // Sent after every action, matched or not, so the notification shade closes.
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }
}
