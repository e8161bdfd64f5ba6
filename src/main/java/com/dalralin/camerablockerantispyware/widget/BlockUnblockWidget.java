/*
 * App widget that shows whether the camera is blocked and decides what a tap does. Each update
 * first resolves the device policy manager and admin component. Then, for every widget id, it
 * picks the icon and label from the admin and camera state and binds one click PendingIntent. With
 * admin inactive the tap opens MainActivity, asking it to activate admin only when isInAppDone is
 * true. With admin active and isInAppDone true the tap broadcasts to UpdateNotificationReceiver,
 * otherwise it opens MainActivity. The protected checks depend on fields that onUpdate assigns.
 */
package com.dalralin.camerablockerantispyware.widget;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.RemoteViews;

import com.dalralin.camerablockerantispyware.MainActivity;
import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.receivers.DeviceAdminMainReceiver;
import com.dalralin.camerablockerantispyware.receivers.UpdateNotificationReceiver;

public class BlockUnblockWidget extends AppWidgetProvider {

    private AppPreferences appPreferences;
    /**
     * This field and the next are assigned only in onUpdate, so isAdminActive and isCameraDisabled
     * are usable only after it has run.
     */
    protected DevicePolicyManager devicePolicyManager;
    protected ComponentName adminComponent;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        devicePolicyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context,
                DeviceAdminMainReceiver.class);

        appPreferences = AppPreferences.getInstance(context);

        // Every id gets the same PendingIntent, because request code 1 and FLAG_UPDATE_CURRENT
        // make the system reuse one matching PendingIntent and overwrite its extras.
        for (int i =0; i<appWidgetIds.length; i++){
            int appWidgetId = appWidgetIds[i];

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            Intent intent = null;
            PendingIntent pendingIntent = null;

            // Without an active admin the camera state is not read, and the widget always shows
            // the unblocked look.
            if(!isAdminActive()){
                updateViews(context, remoteViews, false);
                // The two branches swap the flags: activate_admin true with single_tap_widget_off
                // false, or the reverse.
                if (appPreferences.isInAppDone()){
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("activate_admin",true);
                    intent.putExtra("single_tap_widget_off",false);
                }else{
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("activate_admin",false);
                    intent.putExtra("single_tap_widget_off",true);
                }

                intent.putExtra("is_single_tap_off",false);
                // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity at the
                // top instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 1 is also used for the broadcast below. Activity and broadcast
                // PendingIntents are kept apart, so the two do not replace each other.
                pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            }else{
                if (isCameraDisabled()){
                    updateViews(context, remoteViews, true);
                }else{
                    updateViews(context, remoteViews, false);
                }

                if(appPreferences.isInAppDone()){
                    // The intent carries no extras, so both source flags in
                    // UpdateNotificationReceiver read false and it takes the toggle path.
                    pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context,UpdateNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("single_tap_widget_off",true);
                    intent.putExtra("is_single_tap_off",false);
                    intent.putExtra("activate_admin",false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }

            remoteViews.setOnClickPendingIntent(R.id.llWidgetLayout, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

    }

    /**
     * The true branch shows the blocked drawable with the text_block string, and the false branch
     * shows the unblocked drawable with text_unblock. Both branches use white text.
     */
    private void updateViews(Context context, RemoteViews remoteViews, boolean cameraDisabled){
        if (cameraDisabled){
            remoteViews.setImageViewResource(R.id.btnCameraBlockWidget, R.drawable.blocked_small_widget);
            remoteViews.setTextColor(R.id.tvBlockWidget, ResourcesCompat.getColor(context.getResources(), R.color.white, null));
            remoteViews.setTextViewText(R.id.tvBlockWidget, context.getResources().getString(R.string.text_block));

        }else{
            remoteViews.setImageViewResource(R.id.btnCameraBlockWidget, R.drawable.unblocked_small_widget);
            remoteViews.setTextColor(R.id.tvBlockWidget, ResourcesCompat.getColor(context.getResources(), R.color.white, null));
            remoteViews.setTextViewText(R.id.tvBlockWidget, context.getResources().getString(R.string.text_unblock));
        }
    }

    protected boolean isAdminActive() {
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            return true;
        }
        return false;
    }

    /**
     * Reports false when admin is inactive rather than querying the policy.
     */
    protected boolean isCameraDisabled() {
        boolean state = false;
        if (isAdminActive()) {
            state = devicePolicyManager.getCameraDisabled(adminComponent);
        }
        return state;
    }
}
