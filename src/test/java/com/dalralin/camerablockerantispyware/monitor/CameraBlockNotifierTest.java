/*
 * Builds the status notification with CameraBlockNotifier and reads back what was posted as id 1
 * in the shadow NotificationManager. An active admin with the camera disabled gives the blocked
 * state; anything else gives unblocked. Unblocked shows the stored app count, or in alarm mode a
 * countdown of the auto-block time. Blocked shows a custom view of the enabled launcher slots and
 * a broadcast tap. Preferences decide the tap extras, which slots are visible and whether anything
 * is posted.
 */
package com.dalralin.camerablockerantispyware.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalralin.camerablockerantispyware.MainActivity;
import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.TestSupport;
import com.dalralin.camerablockerantispyware.receivers.DeviceAdminMainReceiver;
import com.dalralin.camerablockerantispyware.receivers.UpdateNotificationReceiver;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/** The status notification (id 1) in its three states, its tap target and its two channels. */
@RunWith(RobolectricTestRunner.class)
public class CameraBlockNotifierTest {

    private Application app;
    private AppPreferences prefs;
    private NotificationManager manager;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, DeviceAdminMainReceiver.class);
    }

    /**
     * Also asserts that the returned notification is the one posted as id 1, so every test that
     * builds one checks both.
     */
    private Notification build(boolean alarm, String message) {
        Notification built = new CameraBlockNotifier(app).buildNotification(alarm, false, message, true);
        assertEquals(built, shadowOf(manager).getNotification(1));
        return built;
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /**
     * Reads the Intent saved in the PendingIntent that runs when the notification is tapped.
     */
    private static Intent tapIntent(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void withoutAdminSaysUnblockedWithAppCountAndTapOpensMain() {
        // With no admin the text is the stored count followed by a fixed phrase, e.g. 3 gives "3 "
        // plus that phrase; there is no custom view, and the tap opens MainActivity with
        // is_single_tap_off.
        prefs.setAppCameraCount(3);
        Notification n = build(false, "");
        assertEquals(app.getString(R.string.camera_unblock_notification), text(n, Notification.EXTRA_TITLE));
        assertEquals("3 " + app.getString(R.string.text_total_apps_spying_you_right_now), text(n, Notification.EXTRA_TEXT));
        assertNull(n.contentView);
        assertTrue(tapIntent(n).getBooleanExtra("is_single_tap_off", false));
        assertEquals(MainActivity.class.getName(), tapIntent(n).getComponent().getClassName());

        // With single tap on, the tap intent carries activate_admin instead.
        prefs.setSingleTapBlockOn(true);
        assertTrue(tapIntent(build(false, "")).getBooleanExtra("activate_admin", false));
    }

    @Test
    public void blockedShowsEnabledLauncherSlotsAndSingleTapToggles() {
        Bitmap icon = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.cam", new BitmapDrawable(app.getResources(), icon));
        // An active admin plus a disabled camera is what makes the notification show as blocked.
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setCameraDisabled(admin, true);
        prefs.setFirstAppName("Cam");
        prefs.setFirstAppPackage("com.example.cam");
        // Slots three and four have their launcher status off, so their layouts are GONE; slot two
        // stays visible and shows the add-app text because no app is stored for it.
        prefs.setThirdNotificationLauncherStatus(false);
        prefs.setForthNotificationLauncherStatus(false);
        prefs.setSingleTapBlockOn(true);

        Notification n = build(false, "");
        assertEquals(app.getString(R.string.camera_block_notification), text(n, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.camera_block_desc), text(n, Notification.EXTRA_TEXT));
        ShadowPendingIntent tap = shadowOf(n.contentIntent);
        // When blocked with single tap on, a tap sends a broadcast to UpdateNotificationReceiver.
        assertTrue(tap.isBroadcast());
        assertEquals(UpdateNotificationReceiver.class.getName(), tap.getSavedIntent().getComponent().getClassName());

        // contentView holds RemoteViews; apply inflates them so slot texts and icons can be read,
        // and the 7-pixel width shows the icon is the package's own.
        View view = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("Cam", ((TextView) view.findViewById(R.id.tvAppOne)).getText().toString());
        assertEquals(7, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.ivAppOne)).getDrawable()).getBitmap().getWidth());
        assertEquals(app.getString(R.string.text_add_app), ((TextView) view.findViewById(R.id.tvAppTwo)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutAppTwo).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.layoutAppThree).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.layoutAppFour).getVisibility());
    }

    @Test
    public void unblockedWithAlarmCountsDownUnlessAMessageIsGiven() {
        shadowOf(dpm).setActiveAdmin(admin);
        String prefix = app.getString(R.string.camera_unblock_notification);
        // Under 60 seconds the time is shown in seconds; 60 gives "1" with the singular minute;
        // 150 gives "2" with plural minutes, so the 30-second remainder is not shown.
        int[] seconds = {45, 60, 150};
        String[] expected = {"45 " + app.getString(R.string.text_seconds), "1 " + app.getString(R.string.text_minute),
                "2 " + app.getString(R.string.text_minutes)};
        for (int i = 0; i < seconds.length; i++) {
            prefs.setCameraAutoBlockTimeInSeconds(seconds[i]);
            Notification n = build(true, "");
            assertEquals(prefix, text(n, Notification.EXTRA_TITLE));
            assertEquals(app.getString(R.string.text_camera_will_unblock_at_x_time) + " " + expected[i] + ".",
                    text(n, Notification.EXTRA_TEXT));
        }
        // A non-empty message replaces the countdown text.
        assertEquals("Back soon", text(build(true, "Back soon"), Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationsOffCancelsEverythingAndReturnsNull() {
        build(false, "");
        // An unrelated notification with another id shows that turning notifications off cancels
        // everything, not just id 1.
        manager.notify(552, new Notification());
        prefs.setNotificationIsOn(false);
        assertNull(new CameraBlockNotifier(app).createDefaultNotification());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void tickerPostUsesHighChannelAndQuietPostTheDefaultOne() {
        CameraBlockNotifier notifier = new CameraBlockNotifier(app);
        // createDefaultNotification posts on cb_notif_high at high importance;
        // createNotification(false) posts on cb_notif at default importance and removes the high
        // channel.
        assertEquals("cb_notif_high", notifier.createDefaultNotification().getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("cb_notif_high").getImportance());
        assertEquals("cb_notif", notifier.createNotification(false).getChannelId());
        assertNull(manager.getNotificationChannel("cb_notif_high"));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("cb_notif").getImportance());
    }
}
