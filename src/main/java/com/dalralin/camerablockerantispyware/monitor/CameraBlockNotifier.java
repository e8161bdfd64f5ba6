/*
 * Builds and posts the app's single ongoing status notification (id 1), which reflects whether the
 * device-admin component is active and whether the camera is disabled through DevicePolicyManager.
 * It also blocks and unblocks the camera, and schedules or cancels the exact alarms that start
 * CameraAutoBlockService (request code 1005) and AppAddRemovedReceiver (request code 1006).
 * Callers either call buildNotification directly or send explicit broadcasts to
 * UpdateNotificationReceiver. buildNotification reads AppPreferences, picks title, icons, colour
 * and tap action for one of three states, and chooses between two notification channels on Oreo
 * and later. It then fills up to four launcher slots in a custom layout, posts the notification,
 * sends a local broadcast and refreshes both home-screen widget providers.
 */
package com.dalralin.camerablockerantispyware.monitor;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.dalralin.camerablockerantispyware.MainActivity;
import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;
import com.dalralin.camerablockerantispyware.receivers.AppAddRemovedReceiver;
import com.dalralin.camerablockerantispyware.receivers.DeviceAdminMainReceiver;
import com.dalralin.camerablockerantispyware.receivers.NotifEventBroadcastReceiver;
import com.dalralin.camerablockerantispyware.receivers.UpdateNotificationReceiver;
import com.dalralin.camerablockerantispyware.services.AccessManagerService;
import com.dalralin.camerablockerantispyware.services.CameraAutoBlockService;
import com.dalralin.camerablockerantispyware.widget.BlockUnblockWidget;
import com.dalralin.camerablockerantispyware.widget.BlockUnblockWidgetTransparent;

import java.util.Calendar;

public class CameraBlockNotifier {
    /**
     * Set once in the constructor; every admin check, block and unblock in this class goes through
     * this manager and adminComponent.
     */
    private Context context;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    /**
     * On Oreo and later, buildNotification keeps at most one of these two channels: it deletes the
     * other before posting. A ticker build uses the high-importance channel and any other build
     * uses the default one.
     */
    private String channelId = "cb_notif";
    private String highPriorityChannelId = "cb_notif_high";

    public CameraBlockNotifier(Context context){
        this.context=context;
        devicePolicyManager=(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent=new ComponentName(context, DeviceAdminMainReceiver.class);
    }

    /**
     * Returns the installed package's icon as a Bitmap, or null when PackageManager cannot find
     * the package. A BitmapDrawable's own bitmap is returned directly; any other drawable is drawn
     * onto a new ARGB_8888 canvas of its intrinsic size.
     */
    private Bitmap loadAppIcon(String packageName){

        Bitmap bitmap=null;

        PackageManager packageManager = context.getPackageManager();
        Drawable appIcon;
        try {
            appIcon = packageManager.getApplicationIcon(packageName);
            if (appIcon instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) appIcon;
                if(bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }
            // Drawables with no intrinsic size, such as plain colour drawables, report -1 here,
            // and createBitmap rejects a non-positive width or height. A 1x1 bitmap is used
            // instead.
            if(appIcon.getIntrinsicWidth() <= 0 || appIcon.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            appIcon.draw(canvas);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return bitmap;
    }

    /**
     * Rebuilds the same service intent and request code 1005 that scheduleAutoBlock uses, so the
     * PendingIntent matches the alarm's. Unlike cancelAutoBlock, it also cancels the PendingIntent
     * itself, so isAutoBlockAlarmSet returns false afterwards.
     */
    private void cancelAutoBlockService() {

        Intent intent = new Intent(context,CameraAutoBlockService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context,1005,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to each of the two widget providers,
     * carrying that provider's own instance ids. A provider with no placed widgets gets no
     * broadcast.
     */
    private void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BlockUnblockWidget.class));

        if (appWidgetIds.length > 0) {
            Intent intent = new Intent(context, BlockUnblockWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(intent);
        }

        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BlockUnblockWidgetTransparent.class));

        if (appWidgetIds.length > 0) {
            Intent intent = new Intent(context, BlockUnblockWidgetTransparent.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(intent);
        }
    }

    /**
     * All launcher PendingIntents use request code 0 and target the same receiver, so they are
     * told apart only by action. Slots that share an action, such as the "no app" action, share
     * one PendingIntent.
     */
    private PendingIntent createLauncherIntent(Context context,String action){
        Intent intent = new Intent(context, NotifEventBroadcastReceiver.class);
        intent.setAction(action);
        return  PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public void logEvent( String event){
    }

    public void recordEvent(String eventName){
    }

    public void trackScreen(String screenName){
    }

    /**
     * Returns early when the user has turned notifications off, so no rebuild is requested.
     * Otherwise it hands the block state, ticker flag and optional unblock message to
     * UpdateNotificationReceiver as extras.
     */
    public void sendBlockUpdateBroadcast(boolean shouldTicker,boolean isFromTimeBlocked,String unBlockText,boolean allowSingleBlockUnblock){

        if(!AppPreferences.getInstance(context).isNotificationIsOn()){
            return;
        }


        Intent intent = new Intent(context,UpdateNotificationReceiver.class);
        intent.putExtra("isFromBlockReceiver",true);
        intent.putExtra("shouldTicker",shouldTicker);
        intent.putExtra("unblock_message",unBlockText);
        intent.putExtra("allow_single_block_unblock",allowSingleBlockUnblock);
        intent.putExtra("is_from_time_blocked",isFromTimeBlocked);
        context.sendBroadcast(intent);

    }

    /**
     * Unlike the block update, this ignores the notification preference and always broadcasts. It
     * leaves that check to whatever rebuilds the notification.
     */
    public void sendBootUpdateBroadcast(boolean shouldTicker){

        Intent intent = new Intent(context,UpdateNotificationReceiver.class);
        intent.putExtra("isFromBootReceiver",true);
        intent.putExtra("shouldTicker",shouldTicker);
        context.sendBroadcast(intent);

    }

    /**
     * Rebuilds the notification from the current alarm state, with no custom message and
     * single-tap toggling allowed.
     */
    public Notification createNotification(boolean shouldTicker){

        return  buildNotification(isAutoBlockAlarmSet(),shouldTicker,"",true);

    }


    /**
     * Returns the posted Notification, or null when notifications are turned off. Three states are
     * handled in order: admin inactive, admin active with the camera blocked, and admin active
     * with the camera unblocked. Each state sets title, text, ticker, colour, small and large
     * icons, and the tap PendingIntent before the builder is created.
     */
    public Notification buildNotification(boolean autoBlockAlarm,boolean shouldTicker,String messageIfAny,boolean allowSingleTapToggle) {

        NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppPreferences instance = AppPreferences.getInstance(context);

        // Runs on every build on Oreo and later, so each rebuild pushes the app-added check back
        // to 15 seconds from now.
        if(AppUtils.isOreoOrLater()){

            scheduleAppAddedCheck();
        }

        // With notifications off, every notification from this app is removed. The widgets are
        // still refreshed before returning null.
        if(!instance.isNotificationIsOn()){
            notificationManager.cancelAll();
            updateWidgets();
            return null;
        }

        String title="";
        String text="";
        String tickerText;
        Intent actionIntent;
        PendingIntent contentIntent;
        Bitmap largeIcon;
        int smallIconRes;

        // Default accent colour. Each state branch may replace it, but it only reaches the
        // notification on Lollipop and later.
        int color = ResourcesCompat.getColor(context.getResources(), R.color.ColorPrimary, null);


        // Without an active admin the camera cannot be disabled, so the text shows the stored
        // count of apps with camera access.
        if(!isAdminActive()){
            title = context.getString(R.string.camera_unblock_notification);
            text = instance.getAppCameraCount()+" "+context.getString(R.string.text_total_apps_spying_you_right_now);
            tickerText =  title+" - " +text;

            if(AppUtils.isLollipopOrLater()){
                color = ResourcesCompat.getColor(context.getResources(), R.color.color_text_ub, null);
                smallIconRes = R.drawable.silhoutte_unblocked;
            }else{
                smallIconRes = R.drawable.notify_unblocked_2;
            }

            // With toggling disallowed, the tap intent has no target. With single tap on, the
            // activity is asked to activate the admin. With single tap off, it only flags that
            // case. CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance.
            if(!allowSingleTapToggle){
                actionIntent=new Intent();
            }else if(instance.isSingleTapBlockOn()){
                actionIntent  =new Intent(context, MainActivity.class);
                actionIntent.putExtra("activate_admin",true);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }else{
                actionIntent  =new Intent(context, MainActivity.class);
                actionIntent.putExtra("is_single_tap_off",true);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            // Activity PendingIntents here share request code 0. FLAG_UPDATE_CURRENT replaces the
            // extras of an existing match, so a tap always carries the extras from the latest
            // build.
            contentIntent = PendingIntent.getActivity( context, 0,
                    actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            largeIcon =  BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_ub);

        }else {

            // The camera is already blocked, so any pending auto-block alarm is cancelled. Its
            // PendingIntent is also cancelled, so the next unblocked build sees autoBlockAlarm as
            // false.
            if(isCameraBlocked()){

                title = context.getString(R.string.camera_block_notification);
                text = context.getString(R.string.camera_block_desc);
                tickerText = title;

                if(AppUtils.isLollipopOrLater()){
                    color = ResourcesCompat.getColor(context.getResources(), R.color.ColorPrimary, null);
                    smallIconRes = R.drawable.silhoutte_blocked;
                }else{
                    smallIconRes = R.drawable.notify_blocked;
                }

                cancelAutoBlockService();
                largeIcon =  BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);


            }else {

                title = context.getString(R.string.camera_unblock_notification);

                // An empty or null messageIfAny falls back to generated text. Otherwise the
                // caller's message replaces both the body and the ticker text.
                if(TextUtils.isEmpty(messageIfAny)){

                    if(!autoBlockAlarm){
                        text = instance.getAppCameraCount()+" "+context.getString(R.string.text_total_apps_spying_you_right_now);
                    }else{

                        // Converts the stored delay to text using integer division. For example,
                        // 30 gives "30 seconds", 60 gives "1 minute", and 150 gives 150/60 = 2, so
                        // "2 minutes" with the remainder dropped.
                        int second = instance.getCameraAutoBlockTimeInSeconds();
                        String timeText = "";
                        if(second < 60) {
                            timeText = second + " " + context.getString(R.string.text_seconds);
                        } else if(second == 60) {
                            timeText = second/60 + " " + context.getString(R.string.text_minute);
                        } else if(second > 60){
                            timeText = second/60 + " " + context.getString(R.string.text_minutes);
                        }
                        text = context.getString(R.string.text_camera_will_unblock_at_x_time)+" "+timeText+".";
                    }
                    tickerText =   title+" - " +text;
                }else{
                    tickerText = title+" - " +messageIfAny;
                    text =  messageIfAny;
                }

                if(AppUtils.isLollipopOrLater()){
                    smallIconRes = R.drawable.silhoutte_unblocked;
                    largeIcon =  BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_ub);
                    color = ResourcesCompat.getColor(context.getResources(), R.color.color_text_ub, null);
                }else{
                    smallIconRes = R.drawable.notify_unblocked_2;
                    largeIcon =  BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_ub);
                }

            }

            // Tap behaviour when the admin is active. With single tap on, the tap sends a
            // broadcast to UpdateNotificationReceiver instead of opening MainActivity, so the
            // toggle happens without showing the app.
            if(!allowSingleTapToggle){
                actionIntent=new Intent();
                contentIntent = PendingIntent.getActivity( context, 0,
                        actionIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            }else if(instance.isSingleTapBlockOn()){
                actionIntent  =new Intent(context, UpdateNotificationReceiver.class);
                contentIntent = PendingIntent.getBroadcast( context, 0,
                        actionIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            }else{
                actionIntent  =new Intent(context, MainActivity.class);
                actionIntent.putExtra("is_single_tap_off",true);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent = PendingIntent.getActivity( context, 0,
                        actionIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            }

        }

        NotificationCompat.Builder mBuilder;
        // The custom layout is always filled in, but it is attached only when a launcher slot is
        // enabled and the camera is blocked; otherwise the standard title and text layout is
        // shown.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_app_launcher);
        // An app cannot change a channel's importance after creating it. Switching between ticker
        // and quiet behaviour therefore deletes the other channel and cancels notification 1,
        // which was posted on it, before creating or reusing the right one.
        if(AppUtils.isOreoOrLater()){


            NotificationChannel channelIdNotification = notificationManager.getNotificationChannel(channelId);
            NotificationChannel channelIdNotificationHigh = notificationManager.getNotificationChannel(highPriorityChannelId);




            if(shouldTicker){

                if(channelIdNotification!=null){
                    notificationManager.deleteNotificationChannel(channelId);
                    notificationManager.cancel(1);
                }

                if(channelIdNotificationHigh==null){
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel =
                            new NotificationChannel(highPriorityChannelId, context.getString(R.string.app_name), importance);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.setShowBadge(false);

                    // A null sound makes the channel silent, so even the high-importance ticker
                    // channel pops up without playing a sound.
                    notificationChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                mBuilder = new NotificationCompat.Builder(context,highPriorityChannelId);

            }else{

                if(channelIdNotificationHigh!=null){
                    notificationManager.deleteNotificationChannel(highPriorityChannelId);
                    notificationManager.cancel(1);
                }

                if(channelIdNotification==null){
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel =
                            new NotificationChannel(channelId, context.getString(R.string.app_name), importance);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.setShowBadge(false);

                    notificationChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                mBuilder = new NotificationCompat.Builder(context,channelId);

            }

        }else {

            // Before Oreo the platform has no channels, and the builder ignores this id.
            mBuilder = new NotificationCompat.Builder(context,channelId);

        }

        // PRIORITY_MAX drives placement before Oreo, where channel importance does not exist. The
        // big-text style repeats the body so long text is not cut to one line when expanded.
        mBuilder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0L)
                .setSmallIcon(smallIconRes)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text));


        //Small notification
        views.setTextViewText(R.id.tvTitle, title);


        // Lollipop and later get the accent colour and the light-theme layout image with black
        // title text. Earlier versions show the ticker text instead and use the other image view.
        if (AppUtils.isLollipopOrLater()) {

            if (shouldTicker) {
                mBuilder.setVibrate(new long[]{});
            }
            mBuilder.setColor(color);
            mBuilder.setLargeIcon(largeIcon);

            views.setTextColor(R.id.tvTitle,ResourcesCompat.getColor(context.getResources(), R.color.black, null));

            views.setViewVisibility(R.id.ivNotificationLollipop, View.VISIBLE);
            views.setViewVisibility(R.id.ivNotification, View.GONE);
        } else {

            if (shouldTicker) {
                mBuilder.setTicker(tickerText);
            }
            mBuilder.setLargeIcon(largeIcon);
            views.setViewVisibility(R.id.ivNotification, View.VISIBLE);
            views.setViewVisibility(R.id.ivNotificationLollipop, View.GONE);

            // setTextViewTextSize exists only from Jelly Bean, so older devices keep the layout's
            // own title size.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.tvTitle, TypedValue.COMPLEX_UNIT_SP, 18);
            }

        }

        views.setTextViewText(R.id.tvDesc, text);




        // All four launcher slots are hidden first, so a slot disabled since the last build does
        // not stay visible. The blocks below then reveal only the enabled ones.
        views.setViewVisibility(R.id.tvAppOne,View.GONE);
        views.setViewVisibility(R.id.tvAppTwo,View.GONE);
        views.setViewVisibility(R.id.tvAppThree,View.GONE);
        views.setViewVisibility(R.id.tvAppFour,View.GONE);

        views.setViewVisibility(R.id.ivAppOne,View.GONE);
        views.setViewVisibility(R.id.ivAppTwo,View.GONE);
        views.setViewVisibility(R.id.ivAppThree,View.GONE);
        views.setViewVisibility(R.id.ivAppFour,View.GONE);

        views.setViewVisibility(R.id.layoutAppOne,View.GONE);
        views.setViewVisibility(R.id.layoutAppTwo,View.GONE);
        views.setViewVisibility(R.id.layoutAppThree,View.GONE);
        views.setViewVisibility(R.id.layoutAppFour,View.GONE);



        // An enabled slot with no stored app name shows a grey "add app" prompt with the shared
        // no-app action. With a name, it shows that name, the package's icon and a slot-specific
        // action. Name text is black on Lollipop and later and white before, to match each
        // layout's background.
        if(instance.isFirstNotificationLauncherStatus()){

            views.setViewVisibility(R.id.tvAppOne,View.VISIBLE);
            views.setViewVisibility(R.id.ivAppOne,View.VISIBLE);
            views.setViewVisibility(R.id.layoutAppOne,View.VISIBLE);



            if (TextUtils.isEmpty(instance.getFirstAppName())) {

                views.setTextViewText(R.id.tvAppOne, context.getString(R.string.text_add_app));
                views.setTextColor(R.id.tvAppOne,ResourcesCompat.getColor(context.getResources(), R.color.gray, null));

                PendingIntent pendingIntent = createLauncherIntent(context,"com.dalralin.camerablockerantispyware.action_launcher_clicked_with_no_app");
                views.setOnClickPendingIntent(R.id.layoutAppOne,pendingIntent);

            }else{

                views.setTextViewText(R.id.tvAppOne, instance.getFirstAppName());
                views.setTextColor(R.id.tvAppOne, AppUtils.isLollipopOrLater() ? ResourcesCompat.getColor(context.getResources(), R.color.black, null) : ResourcesCompat.getColor(context.getResources(), R.color.white, null));
                // loadAppIcon returns null when the stored package is no longer installed.
                views.setImageViewBitmap(R.id.ivAppOne,loadAppIcon(instance.getFirstAppPackage()));

                PendingIntent pendingIntent = createLauncherIntent(context,"com.dalralin.camerablockerantispyware.action_first_launcher_clicked");
                views.setOnClickPendingIntent(R.id.layoutAppOne,pendingIntent);

            }


        }



        // Same layout as slot one, using the second stored app and the second-slot action.
        if(instance.isSecondNotificationLauncherStatus()){

            views.setViewVisibility(R.id.tvAppTwo,View.VISIBLE);
            views.setViewVisibility(R.id.ivAppTwo,View.VISIBLE);
            views.setViewVisibility(R.id.layoutAppTwo,View.VISIBLE);



            if (TextUtils.isEmpty(instance.getSecondAppName())) {

                views.setTextViewText(R.id.tvAppTwo, context.getString(R.string.text_add_app));
                views.setTextColor(R.id.tvAppTwo,ResourcesCompat.getColor(context.getResources(), R.color.gray, null));

                PendingIntent pendingIntent = createLauncherIntent(context,"com.dalralin.camerablockerantispyware.action_launcher_clicked_with_no_app");
                views.setOnClickPendingIntent(R.id.layoutAppTwo,pendingIntent);


            }else{
                views.setTextViewText(R.id.tvAppTwo, instance.getSecondAppName());
                views.setTextColor(R.id.tvAppTwo, AppUtils.isLollipopOrLater() ? ResourcesCompat.getColor(context.getResources(), R.color.black, null) : ResourcesCompat.getColor(context.getResources(), R.color.white, null));
                views.setImageViewBitmap(R.id.ivAppTwo,loadAppIcon(instance.getSecondAppPackage()));

                PendingIntent pendingIntent = createLauncherIntent(context,"com.dalralin.camerablockerantispyware.action_second_launcher_clicked");
                views.setOnClickPendingIntent(R.id.layoutAppTwo,pendingIntent);

            }




        }

        // Same layout as slot one, using the third stored app and the third-slot action.
        if(instance.isThirdNotificationLauncherStatus()){

            views.setViewVisibility(R.id.tvAppThree,View.VISIBLE);
            views.setViewVisibility(R.id.ivAppThree,View.VISIBLE);
            views.setViewVisibility(R.id.layoutAppThree,View.VISIBLE);




            if (TextUtils.isEmpty(instance.getThirdAppName())) {

                views.setTextViewText(R.id.tvAppThree, context.getString(R.string.text_add_app));
                views.setTextColor(R.id.tvAppThree,ResourcesCompat.getColor(context.getResources(), R.color.gray, null));

                PendingIntent pendingIntent = createLauncherIntent(context,"com.dalralin.camerablockerantispyware.action_launcher_clicked_with_no_app");
                views.setOnClickPendingIntent(R.id.layoutAppThree,pendingIntent);

            }else{

                views.setTextViewText(R.id.tvAppThree, instance.getThirdAppName());
                views.setTextColor(R.id.tvAppThree, AppUtils.isLollipopOrLater() ? ResourcesCompat.getColor(context.getResources(), R.color.black, null) : ResourcesCompat.getColor(context.getResources(), R.color.white, null));
                views.setImageViewBitmap(R.id.ivAppThree,loadAppIcon(instance.getThirdAppPackage()));

                PendingIntent pendingIntent = createLauncherIntent(context,"com.dalralin.camerablockerantispyware.action_third_launcher_clicked");
                views.setOnClickPendingIntent(R.id.layoutAppThree,pendingIntent);

            }


        }

        // Same layout as slot one, using the fourth stored app and the fourth-slot action.
        if(instance.isForthNotificationLauncherStatus()){

            views.setViewVisibility(R.id.tvAppFour,View.VISIBLE);
            views.setViewVisibility(R.id.ivAppFour,View.VISIBLE);
            views.setViewVisibility(R.id.layoutAppFour,View.VISIBLE);


            if (TextUtils.isEmpty(instance.getFourthAppName())) {

                views.setTextViewText(R.id.tvAppFour, context.getString(R.string.text_add_app));
                views.setTextColor(R.id.tvAppFour,ResourcesCompat.getColor(context.getResources(), R.color.gray, null));

                PendingIntent pendingIntent = createLauncherIntent(context,"com.dalralin.camerablockerantispyware.action_launcher_clicked_with_no_app");
                views.setOnClickPendingIntent(R.id.layoutAppFour,pendingIntent);

            }else{

                views.setTextViewText(R.id.tvAppFour, instance.getFourthAppName());
                views.setTextColor(R.id.tvAppFour, AppUtils.isLollipopOrLater() ? ResourcesCompat.getColor(context.getResources(), R.color.black, null) : ResourcesCompat.getColor(context.getResources(), R.color.white, null));
                views.setImageViewBitmap(R.id.ivAppFour,loadAppIcon(instance.getFourthAppPackage()));

                PendingIntent pendingIntent = createLauncherIntent(context,"com.dalralin.camerablockerantispyware.action_fourth_launcher_clicked");
                views.setOnClickPendingIntent(R.id.layoutAppFour,pendingIntent);

            }



        }


        // The admin and camera state are queried again here rather than reused from the branch
        // above. The custom launcher view therefore appears only when the camera is blocked now
        // and at least one slot is enabled.
        if(instance.hasAnyNotificationLauncher() && isCameraBlocked()){
            if(AppUtils.isAndroidMOrLater()){
                // setCustomContentView is the builder call for the collapsed custom view.
                // setContent is used on older releases.
                mBuilder.setCustomContentView(views);
            } else {
                mBuilder.setContent(views);
            }
        }

        Notification notification = mBuilder.build();
        // These flags keep the notification from being swiped away or removed by "clear all".
        // Reusing id 1 makes each build replace the previous notification instead of adding one.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(1, notification);

        // This in-process broadcast tells local listeners that the notification changed. It
        // reaches nothing outside the app, so the widgets are refreshed separately right after.
        Intent intent = new Intent();
        intent.setAction("com.dalralin.camerablockerantispyware.ACTION_NOTFICATION_UPDATED");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        updateWidgets();

        return notification;

    }

    /**
     * Passes whether the start came from a notification launcher slot, along with the app name. On
     * Oreo and later a started service must be a foreground service, and it has to call
     * startForeground soon after starting.
     */
    public void startAccessManagerService(boolean isFromLauncher,String appName){
        Intent intent = new Intent(context, AccessManagerService.class);
        intent.putExtra("is_from_notification_launchers",isFromLauncher);
        intent.putExtra("launch_app_name",appName);
        if(AppUtils.isOreoOrLater()){
            context.startForegroundService(intent);
        }else{
            context.startService(intent);
        }
    }

    public boolean isAdminActive(){
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Reports false whenever the admin is inactive, because the camera-disabled policy can only be
     * read for an active admin.
     */
    public boolean isCameraBlocked(){

        if(isAdminActive()){
            return devicePolicyManager.getCameraDisabled(adminComponent);
        }
        return false;

    }

    /**
     * Does nothing when the admin is inactive; the camera state is left as it is.
     */
    public void unblockCamera(){
        if(isAdminActive()){
            devicePolicyManager.setCameraDisabled(adminComponent,false);
            recordEvent("camera_unblocked");
        }
    }

    /**
     * Does nothing when the admin is inactive. Otherwise it disables the camera first, then stops
     * AccessManagerService.
     */
    public void blockCamera(){

        if(isAdminActive()){
            devicePolicyManager.setCameraDisabled(adminComponent,true);
            stopAccessManagerService();
            recordEvent("camera_blocked");
        }
    }

    /**
     * With FLAG_NO_CREATE, getService returns null unless a PendingIntent with request code 1005
     * and an equal service intent already exists. This reports whether that PendingIntent exists,
     * not whether the alarm is still due.
     */
    public  boolean isAutoBlockAlarmSet(){
        Intent intent =  new Intent(context, CameraAutoBlockService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context,1005,intent,PendingIntent.FLAG_NO_CREATE);
        return  pendingIntent!=null;
    }

    /**
     * Sets one alarm that starts CameraAutoBlockService after the stored delay; for example, 300
     * seconds fires five minutes from now. From KitKat on, set() may be deferred by the system, so
     * setExact is used there. RTC_WAKEUP fires even while the device sleeps.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleAutoBlock() {

        cancelAutoBlock();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, AppPreferences.getInstance(context).getCameraAutoBlockTimeInSeconds());

        Intent intent = new Intent(context,CameraAutoBlockService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context,1005,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        if(AppUtils.isKitKatOrLater()){
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingIntent);
        }

    }

    /**
     * Cancels only the alarm; the PendingIntent object itself is not cancelled here.
     */
    public void cancelAutoBlock() {
        Intent intent = new Intent(context,CameraAutoBlockService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context,1005,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Same as createNotification(true): the ticker channel and behaviour are used.
     */
    public Notification createDefaultNotification() {

        return buildNotification(isAutoBlockAlarmSet(),true,"",true);
    }

    /**
     * Schedules AppAddRemovedReceiver 15 seconds from now under request code 1006. Any pending
     * alarm for the same PendingIntent is cancelled first, so repeated calls keep a single alarm,
     * always the most recently set.
     */
    public void scheduleAppAddedCheck(){

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 15);

        Intent intent = new Intent(context,AppAddRemovedReceiver.class);
        PendingIntent pendingIntent =  PendingIntent.getBroadcast(context,1006,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        if(AppUtils.isKitKatOrLater()){
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingIntent);
        }

    }

    /**
     * Stops AccessManagerService; blockCamera calls this right after disabling the camera.
     */
    public void stopAccessManagerService() {
        context.stopService(new Intent(context, AccessManagerService.class));
    }
}
