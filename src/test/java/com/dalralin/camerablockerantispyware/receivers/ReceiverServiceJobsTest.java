/*
 * Drives the app's receivers, services, alarms, notification taps and widgets under Robolectric
 * the way the system would start them, then checks what is visible afterwards: the camera-disabled
 * flag on the shadow DevicePolicyManager, the stored protection flag, the notification with id 1,
 * scheduled alarms, and started activities and services. setUp fetches the preferences, system
 * services, admin component and notifier that every test shares. The helpers make the app an
 * active admin, install a fake camera app and fire notification 1's content intent. Broadcasts,
 * PendingIntent sends and Handler posts only take effect once the main looper is idled, so most
 * steps are followed by idle().
 */
package com.dalralin.camerablockerantispyware.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.FrameLayout;

import com.dalralin.camerablockerantispyware.AppStatDetailActivity;
import com.dalralin.camerablockerantispyware.MainActivity;
import com.dalralin.camerablockerantispyware.NotificationActivity;
import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.TestSupport;
import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;
import com.dalralin.camerablockerantispyware.services.AccessManagerService;
import com.dalralin.camerablockerantispyware.services.CameraAutoBlockService;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.TrafficService;
import com.dalralin.camerablockerantispyware.widget.BlockUnblockWidget;
import com.dalralin.camerablockerantispyware.widget.BlockUnblockWidgetTransparent;
import com.inapp.billing.util.BillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

/** Receivers and services started as the system starts them: broadcasts, alarms, service starts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceJobsTest {

    /**
     * Package of the fake camera app that installCameraApp registers; tests expect it as the
     * package that gets launched.
     */
    private static final String CAM = "com.example.cam";
    private Application app;
    private AppPreferences prefs;
    private NotificationManager manager;
    private DevicePolicyManager dpm;
    /**
     * The app's DeviceAdminMainReceiver component; every camera-disabled read and write in these
     * tests goes through this admin.
     */
    private ComponentName admin;
    private CameraBlockNotifier notifier;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, DeviceAdminMainReceiver.class);
        notifier = new CameraBlockNotifier(app);
    }

    /**
     * Makes admin active on the shadow DPM, then sets its camera block to the given state. Tests
     * that never call this run with no active admin.
     */
    private void activeAdmin(boolean blocked) {
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setCameraDisabled(admin, blocked);
    }

    /**
     * Runs every message already due on the main looper. Messages posted with a delay stay queued
     * until idleFor advances the clock, as in the launcher tests.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Title of notification 1. String.valueOf turns a missing title into the text "null", but a
     * missing notification still throws on .extras.
     */
    private String posted() {
        return String.valueOf(shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Opens the preference file by name, so checks see what was actually written rather than going
     * through AppPreferences.
     */
    private SharedPreferences stored() {
        return app.getSharedPreferences("fccamerablocker", Context.MODE_PRIVATE);
    }

    /** The intent an alarm of this app would fire at target, or null when none is set. */
    private Intent alarmFor(Class<?> target) {
        // Returns the first scheduled alarm whose saved intent names target's class. Every
        // scheduled alarm must carry an explicit component, or getComponent() is null and the
        // lookup throws.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getComponent().getClassName().equals(target.getName())) return fired;
        }
        return null;
    }

    /**
     * Registers CAM as requesting CAMERA, with an icon and a MAIN/LAUNCHER activity, so code that
     * lists camera apps or asks for its launch intent finds it. The last two lines put it in the
     * first launcher slot under the name "Cam".
     */
    private void installCameraApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = CAM;
        info.requestedPermissions = new String[]{"android.permission.CAMERA"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CAM;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(CAM, new ColorDrawable());
        ComponentName main = new ComponentName(CAM, CAM + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        prefs.setFirstAppName("Cam");
        prefs.setFirstAppPackage(CAM);
    }

    /**
     * Sends notification 1's content PendingIntent as a user tap would, then idles so its target
     * runs before the caller asserts.
     */
    private void tap() throws Exception {
        shadowOf(manager).getNotification(1).contentIntent.send();
        idle();
    }

    @Test
    public void singleTapUnblocksThenBlocksWithAdmin() throws Exception {
        // Starts blocked with single-tap mode on. Each tap must flip the block, the stored flag
        // and the title together.
        activeAdmin(true);
        prefs.setSingleTapBlockOn(true);
        notifier.createDefaultNotification();
        tap();
        assertFalse(dpm.getCameraDisabled(admin));
        assertFalse(stored().getBoolean("key_is_cam_protection_on", true));
        assertEquals(app.getString(R.string.camera_unblock_notification), posted());
        tap();
        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(stored().getBoolean("key_is_cam_protection_on", false));
        assertEquals(app.getString(R.string.camera_block_notification), posted());
    }

    @Test
    public void singleTapWithAutomaticBlockSchedulesTheAlarmAndKeepsProtection() throws Exception {
        activeAdmin(true);
        prefs.setSingleTapBlockOn(true);
        prefs.setAutomaticCameraBlock(true);
        prefs.setCamProtectionOn(true);
        notifier.createDefaultNotification();
        // With automatic block on, the tap unblocks but keeps protection stored as on. It arms the
        // CameraAutoBlockService alarm and starts the text with the unblock-at message.
        tap();
        assertFalse(dpm.getCameraDisabled(admin));
        assertTrue(stored().getBoolean("key_is_cam_protection_on", false));
        assertNotNull(alarmFor(CameraAutoBlockService.class));
        assertTrue(String.valueOf(shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT))
                .startsWith(app.getString(R.string.text_camera_will_unblock_at_x_time)));
    }

    @Test
    public void toggleWithoutAdminChangesNothing() {
        // No admin is active here, so this broadcast to UpdateNotificationReceiver must write no
        // flag and post nothing.
        app.sendBroadcast(new Intent(app, UpdateNotificationReceiver.class));
        idle();
        assertFalse(stored().contains("key_is_cam_protection_on"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void bootAndBlockRefreshBroadcastsRebuildTheNotification() {
        activeAdmin(false);
        notifier.sendBootUpdateBroadcast(false);
        idle();
        // A boot update posts on channel cb_notif. The block update below must switch to
        // cb_notif_high and show "Hello" as the text.
        assertEquals("cb_notif", shadowOf(manager).getNotification(1).getChannelId());
        notifier.sendBlockUpdateBroadcast(true, false, "Hello", true);
        idle();
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("cb_notif_high", n.getChannelId());
        assertEquals("Hello", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void bootCompletedPostsTheNotificationOnlyWhenOn() {
        // ACTION_BOOT_COMPLETED carries no component, so only receivers registered for it get it.
        // With the notification setting as left by reset, it posts; switched off, it posts
        // nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("cb_notif_high", shadowOf(manager).getNotification(1).getChannelId());
        // Clears the first post so the empty check below reflects only the second boot.
        manager.cancelAll();
        prefs.setNotificationIsOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /**
     * Inflates notification 1's custom contentView into a real view tree. Clicking its views then
     * sends the PendingIntents the RemoteViews attached.
     */
    private View launcherSlots() {
        return shadowOf(manager).getNotification(1).contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void timedLauncherTapUnblocksSchedulesAndLaunchesAndAddAppOpensPreferences() {
        installCameraApp();
        activeAdmin(true);
        notifier.createDefaultNotification();
        View slots = launcherSlots();
        // Slot one is CAM. With the launcher setting left as is, a click unblocks at once and arms
        // the auto-block alarm.
        slots.findViewById(R.id.layoutAppOne).performClick();
        idle();
        assertFalse(dpm.getCameraDisabled(admin));
        assertNotNull(alarmFor(CameraAutoBlockService.class));
        // The launch is delayed: nothing has started yet, and it appears only after 200 ms of
        // looper time.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(CAM, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Only slot one was filled by installCameraApp; clicking slot two opens
        // NotificationActivity.
        slots.findViewById(R.id.layoutAppTwo).performClick();
        idle();
        assertEquals(NotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoLauncherTapLaunchesTheAppThenStartsTheWatcher() {
        installCameraApp();
        activeAdmin(true);
        // With timed blocking for launchers off, the click unblocks but arms no alarm; a watcher
        // service starts later instead.
        prefs.setTimeBlockedForLaunchers(false);
        notifier.createDefaultNotification();
        launcherSlots().findViewById(R.id.layoutAppOne).performClick();
        idle();
        assertFalse(dpm.getCameraDisabled(admin));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(CAM, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // At 200 ms the app has launched but no service has started. Within the next 1000 ms,
        // AccessManagerService starts with "Cam" as launch_app_name, so its delay lies between 200
        // and 1200 ms after the click.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccessManagerService.class.getName(), started.getComponent().getClassName());
        assertEquals("Cam", started.getStringExtra("launch_app_name"));
    }

    @Test
    public void autoBlockAlarmBlocksTheCameraAndRefreshesTheNotification() {
        activeAdmin(false);
        // Arms the alarm, then starts the service with the exact intent the alarm holds, as
        // AlarmManager would when it fires. startCommand(0, 1) passes flags 0 and start id 1.
        notifier.scheduleAutoBlock();
        Intent fired = alarmFor(CameraAutoBlockService.class);
        ServiceController<CameraAutoBlockService> service =
                Robolectric.buildService(CameraAutoBlockService.class, fired).create().startCommand(0, 1);
        idle();
        assertTrue(dpm.getCameraDisabled(admin));
        // After blocking and refreshing the notification, the service must stop itself rather than
        // keep running.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.camera_block_notification), posted());
    }

    /**
     * Seeds the shadow UsageStatsManager with a daily entry for pkg covering time-1 to time and a
     * MOVE_TO_FOREGROUND event at time. Code asking which app is in front then sees pkg from time
     * onwards.
     */
    private static void foreground(String pkg, long time) {
        ShadowUsageStatsManager.UsageStatsBuilder stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(time - 1).setLastTimeStamp(time).setLastTimeUsed(time);
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats.build());
        usage.addEvent(pkg, time, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void watcherReblocksTheCameraOnceTheLaunchedAppLeaves() throws Exception {
        installCameraApp();
        activeAdmin(false);
        // Usage data is fixed before the watcher's thread starts: the launcher's move to the
        // foreground is dated 2.5 s ahead, so the polls see it only from then on.
        long leave = System.currentTimeMillis() + 2500;
        // CAM came to the front at leave - 7500, which is 5 s before now. Until leave, its event
        // is the newest foreground event.
        foreground(CAM, leave - 7500);
        foreground("com.example.launcher", leave);
        // Robolectric only records the service start this call makes, so the recorded intent is
        // replayed into a service built by hand.
        notifier.startAccessManagerService(true, "Cam");
        ServiceController<AccessManagerService> service = Robolectric
                .buildService(AccessManagerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            // Polls every 50 ms for at most 5 s past leave, idling so the watcher's posted work
            // lands. Before leave the camera must still be unblocked, which proves the re-block
            // waits for CAM to lose the front.
            while (!dpm.getCameraDisabled(admin) && System.currentTimeMillis() < leave + 5000) {
                Thread.sleep(50);
                idle();
                if (System.currentTimeMillis() < leave) assertFalse(dpm.getCameraDisabled(admin));
            }
            assertTrue(dpm.getCameraDisabled(admin));
            assertEquals(app.getString(R.string.camera_block_notification), posted());
            assertEquals(AccessManagerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            // Destroying in finally stops the watcher even when an assertion fails, so it cannot
            // act during later tests.
            service.destroy();
        }
    }

    @Test
    public void addedCameraAppIsStoredAndNotifiedAndTheCheckReArmed() throws Exception {
        // Accepting the policy and starting from an empty list lets PACKAGE_ADDED be processed;
        // packageAddedDoesNothingBeforeThePolicyIsAccepted checks the opposite case.
        prefs.setPrivacyPolicyShown(true);
        prefs.setCameraApps(new java.util.ArrayList<CameraApp>());
        installCameraApp();
        // Calling onReceive directly runs the receiver at once, with no broadcast delivery and no
        // idling needed.
        new AppAddRemovedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CAM)));
        assertEquals(1, prefs.getAppCameraCount());
        assertEquals(CAM, prefs.getCameraApps().get(0).getPackageName());
        // Notification 552 is the new-app notice. Its content intent holds a stack of intents, and
        // the last is the activity a tap opens: AppStatDetailActivity, with the CameraApp in
        // app_statstic.
        Intent[] tap = shadowOf(shadowOf(manager).getNotification(552).contentIntent).getSavedIntents();
        Intent stat = tap[tap.length - 1];
        assertEquals(AppStatDetailActivity.class.getName(), stat.getComponent().getClassName());
        assertEquals(CAM, ((CameraApp) stat.getParcelableExtra("app_statstic")).getPackageName());

        manager.cancelAll();
        // The receiver also armed an alarm at itself. Firing that intent now, with CAM already
        // stored, must post nothing.
        Intent check = alarmFor(AppAddRemovedReceiver.class);
        new AppAddRemovedReceiver().onReceive(app, check);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void packageAddedDoesNothingBeforeThePolicyIsAccepted() {
        installCameraApp();
        new AppAddRemovedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CAM)));
        // Without the accepted policy nothing is stored: the count stays 0 and the list is never
        // created, so it reads back null.
        assertEquals(0, prefs.getAppCameraCount());
        assertNull(prefs.getCameraApps());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void adminDisabledSendsTheInAppBroadcast() {
        final Intent[] got = new Intent[1];
        // Registers with the in-app LocalBroadcastManager, so only local sends reach it. The
        // one-slot array lets the anonymous receiver hand the intent back.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter("com.dalralin.camerablockerantispyware.ACTION_ADMIN_STATE_CHANGED_DISABLE"));
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        idle();
        assertEquals("com.dalralin.camerablockerantispyware.ACTION_ADMIN_STATE_CHANGED_DISABLE", got[0].getAction());
    }

    private View widget(int id) {
        // Re-read on every call, so the view reflects the widget's latest update.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /**
     * Checks the icon by the resource it was created from and the label text, e.g.
     * blocked_small_widget with text_block for a blocked camera.
     */
    private void assertWidget(int id, int icon, int label) {
        ImageView image = widget(id).findViewById(R.id.btnCameraBlockWidget);
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(label), ((TextView) widget(id).findViewById(R.id.tvBlockWidget)).getText().toString());
    }

    @Test
    public void proWidgetShowsTheBlockAndItsTapTogglesIt() {
        // Records the purchase before NotificationActivity is set up and idled, so the inventory
        // BillingHelper reports on the main looper contains that SKU.
        BillingHelper.recordPurchase("frenzycoderscamerablocker");
        Robolectric.buildActivity(NotificationActivity.class).setup();
        idle();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BlockUnblockWidget.class, R.layout.widget_layout);
        // No admin is active yet, so the first tap starts an activity with activate_admin set
        // instead of toggling the block.
        widget(id).findViewById(R.id.llWidgetLayout).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("activate_admin", false));
        activeAdmin(true);
        notifier.createDefaultNotification();
        idle();
        assertWidget(id, R.drawable.blocked_small_widget, R.string.text_block);
        // With the admin active and blocked, a tap unblocks the camera and the widget redraws as
        // unblocked.
        widget(id).findViewById(R.id.llWidgetLayout).performClick();
        idle();
        assertFalse(dpm.getCameraDisabled(admin));
        assertWidget(id, R.drawable.unblocked_small_widget, R.string.text_unblock);
    }

    @Test
    public void widgetWithoutProOpensMainActivityInsteadOfToggling() {
        activeAdmin(true);
        // No purchase is recorded, so this widget shows the block state, but its tap only opens
        // MainActivity with single_tap_widget_off and the camera stays blocked.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BlockUnblockWidgetTransparent.class, R.layout.widget_layout_trans);
        assertWidget(id, R.drawable.blocked_small_widget, R.string.text_block);
        widget(id).findViewById(R.id.llWidgetLayout).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("single_tap_widget_off", false));
        assertTrue(dpm.getCameraDisabled(admin));
    }

    @Test
    public void trafficServiceStartsIsScheduledAndStopsAfterARun() {
        // startMonitoring only records a service start here; that intent is replayed below. The
        // service must run one start command and then stop itself.
        TrafficService.startMonitoring(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrafficService.class.getName(), start.getComponent().getClassName());
        TrafficService.scheduleMonitoring(app);
        assertNotNull(alarmFor(TrafficService.class));
        ServiceController<TrafficService> service = Robolectric.buildService(TrafficService.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
