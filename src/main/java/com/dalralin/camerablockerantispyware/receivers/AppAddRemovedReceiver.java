/*
 * Reacts to a package broadcast by recounting the apps that request the camera permission, and
 * acts only when that count differs from the stored one and the privacy-policy popup flag is set.
 * On a change it stores the new count, may post a notification about a newly installed camera app,
 * and refreshes the main notification unless device policy has the camera disabled. On Oreo and
 * later the new app is found by comparing the current camera-app list with the stored list, and a
 * later check is always scheduled. Before Oreo the package name comes from the broadcast's data
 * URI instead. The new-app notification opens AppStatDetailActivity with the found CameraApp as
 * its extra.
 */
package com.dalralin.camerablockerantispyware.receivers;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.dalralin.camerablockerantispyware.AppStatDetailActivity;
import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.monitor.AppPermissionScanner;
import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;
import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;

import java.util.ArrayList;

public class AppAddRemovedReceiver extends BroadcastReceiver {

    // The notification channel id
    private String notificationChannelId = "cb_notif_camera_app_installed";

    /**
     * Reports the policy's camera-disabled state only while DeviceAdminMainReceiver is an active
     * admin; without admin rights it returns false, so the camera counts as enabled.
     */
    private boolean isCameraDisabled(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(context, DeviceAdminMainReceiver.class);
        if (dpm.isAdminActive(componentName)) {
            return dpm.getCameraDisabled(componentName);
        }
        return false;
    }

    private void showNewAppNotification(Context context, CameraApp cameraApp, String packageName, String appName) {
        // A null or empty package name posts nothing.
        if (TextUtils.isEmpty(packageName)) return;
        Intent in = new Intent(context, AppStatDetailActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.putExtra("app_statstic", cameraApp);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(AppStatDetailActivity.class);
        stackBuilder.addNextIntent(in);
        // Request code 1 with FLAG_UPDATE_CURRENT makes every new-app notification share one
        // PendingIntent whose extras are replaced, so a tap opens the most recently found app.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
        if (AppUtils.isOreoOrLater()) {
            NotificationChannel notificationChannel = manager.getNotificationChannel(notificationChannelId);
            // The channel is created only when the lookup returns null, so its importance, badge
            // and sound are fixed on first creation and edits here do not change an existing
            // channel.
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel(notificationChannelId, context.getString(R.string.app_name), importance);
                // Configure the notification channel.
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setShowBadge(false);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                int soundId = R.raw.cute;
                // The sound is addressed by resource id, giving an android.resource URI built from
                // this package name and the raw resource.
                notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundId), audioAttributes);
                manager.createNotificationChannel(notificationChannel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                .setContentTitle(appName)
                .setContentIntent(pendingIntent);
        if (AppUtils.isLollipopOrLater()) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // An empty pattern is passed as the vibration setting.
            builder.setVibrate(new long[0]);
            builder.setSmallIcon(R.drawable.silhoutte_blocked);
            builder.setColor(ResourcesCompat.getColor(context.getResources(), R.color.ColorPrimary, null));
            // The expanded text adds the tap hint on a second line, while the collapsed text shows
            // only the install message.
            String notificationsText =
                    context.getString(R.string.text_new_app_install)
                            + "\n" + context.getString(R.string.text_tap_here_to_see_stat);
            builder.setContentText(context.getString(R.string.text_new_app_install));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationsText));
        } else {
            builder.setSmallIcon(R.drawable.notify_blocked);
            builder.setContentText(context.getString(R.string.text_tap_here_to_see_stat));
            builder.setTicker(context.getString(R.string.text_new_app_install));
        }
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_launcher);
        builder.setLargeIcon(bmp);
        Notification notification = builder.build();
        // These Notification fields carry sound and lights on releases without channels; on Oreo
        // and later the channel's settings apply instead.
        notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.cute);
        notification.defaults = Notification.DEFAULT_LIGHTS;
        // Auto-cancel removes the notification once tapped, and the fixed id 552 means each new
        // one replaces the previous one.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Issue the notification.
        manager.notify(552, notification);
    }

    /**
     * Rescans the single package for the camera permission; when the scanner returns null, nothing
     * is posted.
     */
    private void notifyCameraAppInstalled(Context context, AppPermissionScanner scanner, String packageName) {
        CameraApp cameraApp = scanner.findAppRequestingPermission(packageName, Manifest.permission.CAMERA, (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (cameraApp != null) {
            String appName = scanner.getAppLabel(packageName);
            showNewAppNotification(context, cameraApp, packageName, appName);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Nothing, not even the Oreo re-scheduling at the end, runs until the privacy-policy popup
        // has been shown.
        if (appPreferences.isPrivacyPolicyPopupShown()) {

            AppPermissionScanner appPermissionScanner = new AppPermissionScanner(context);
            // Only a difference in count triggers work: stored 5 and now 6 stores 6 and looks for
            // the new app, while an install and a removal between two checks leave 5 and 5 and
            // skip the block.
            int prevCount = appPreferences.getAppCameraCount();
            int nowCount = appPermissionScanner.countAppsRequestingPermission(Manifest.permission.CAMERA);

            CameraBlockNotifier notifier = new CameraBlockNotifier(context);

            if (nowCount != prevCount) {
                appPreferences.setAppCameraCount(nowCount);
                if (AppUtils.isOreoOrLater()) {
                    ArrayList<CameraApp> apps = new ArrayList<>();
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    appPermissionScanner.addAppsRequestingPermission(apps, Manifest.permission.CAMERA, activityManager);
                    // A new-app notification needs the user's setting and a count that grew; a
                    // drop, e.g. 6 to 5, only updates the stored list below.
                    if (appPreferences.isNotificationWhenNewAppInstalled() && nowCount > prevCount) {
                        ArrayList<CameraApp> prevApps = appPreferences.getCameraApps();
                        boolean isNew;
                        ArrayList<CameraApp> newApps = new ArrayList<>();
                        // isNew stays true when no stored entry has the same package name.
                        for (CameraApp app : apps) {
                            isNew = true;
                            for (CameraApp prev : prevApps) {
                                if (app.getPackageName().equals(prev.getPackageName())) {
                                    isNew = false;
                                    break;
                                }
                            }
                            if (isNew) newApps.add(app);
                        }

                        // Only the first new entry is reported, so two camera apps installed
                        // between checks give one notification, for newApps.get(0).
                        if (newApps.size() > 0) {
                            String packageName = newApps.get(0).getPackageName();
                            notifyCameraAppInstalled(context, appPermissionScanner, packageName);
                        }
                    }
                    // The list is stored whether or not a notification was posted, so the next
                    // comparison runs against the current set.
                    appPreferences.setCameraApps(apps);
                } else {
                    // A package broadcast's data is a package: URI whose scheme-specific part is
                    // the package name; removals are excluded so only added or changed packages
                    // are reported.
                    if (intent != null && intent.getData() != null) {
                        String packageName = intent.getData().getSchemeSpecificPart();
                        String action = String.valueOf(intent.getAction());
                        if (appPreferences.isNotificationWhenNewAppInstalled()) {
                            if (!TextUtils.isEmpty(packageName) && !action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                                notifyCameraAppInstalled(context, appPermissionScanner, packageName);
                            }
                        }
                    }
                }

                // The main notification is refreshed with its ticker off.
                if (!isCameraDisabled(context)) {
                    notifier.createNotification(false);
                }
            }
            // On Oreo and later the next check is scheduled on every pass, changed count or not.
            if (AppUtils.isOreoOrLater()) notifier.scheduleAppAddedCheck();
        }
    }
}
