/*
 * Checks the jobs of the policy screen, the main screen and its navigation drawer against
 * Robolectric's shadows. setUp caches the application, its AppPreferences, the DevicePolicyManager
 * and the app's admin component. controller builds a main screen with the policy and old-version
 * flags already set, and small helpers read the latest dialog, press its buttons and take the next
 * started activity. Drawer tests draw frames and dispatch touch events themselves, because the
 * drawer moves only as frames are drawn.
 */
package com.dalralin.camerablockerantispyware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalralin.camerablockerantispyware.dialog.OkDialog;
import com.dalralin.camerablockerantispyware.receivers.DeviceAdminMainReceiver;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.TrafficService;
import com.inapp.billing.util.BillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Jobs of the policy screen, the main screen and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    private static final String PKG = "com.dalralin.camerablockerantispyware";
    private Application app;
    private AppPreferences prefs;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The same component that the admin request intent must carry and that the camera calls
        // are checked against.
        admin = new ComponentName(app, DeviceAdminMainReceiver.class);
    }

    /** A main screen past the policy and the old-version notice. */
    private ActivityController<MainActivity> controller(Intent intent) {
        // Setting both flags skips the redirect to the policy screen and the old-version notice,
        // so neither a launch nor a dialog gets in the way of the test.
        prefs.setPrivacyPolicyShown(true);
        prefs.setOldAppInfoDialog(true);
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    private MainActivity main(Intent intent) {
        return controller(intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast holds only when the latest dialog is a support AlertDialog, so the uninstall
     * progress dialog is read through ShadowDialog directly instead.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the click's posted work run before the caller checks the results.
        idle();
    }

    private static Intent next(Activity activity) {
        // Each started intent is handed out once, and null means nothing new was started, which
        // several asserts rely on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void policyAgreeWaitsForTickThenOpensMainAndLaterStartsSkipIt() {
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        // Agree with the box unticked starts nothing and leaves the policy flag unset.
        policy.findViewById(R.id.btnAgree).performClick();
        assertNull(next(policy));
        assertFalse(prefs.isPrivacyPolicyPopupShown());

        ((CheckBox) policy.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        policy.findViewById(R.id.btnAgree).performClick();
        assertTrue(prefs.isPrivacyPolicyPopupShown());
        assertOpens(MainActivity.class, next(policy));
        assertTrue(policy.isFinishing());

        // With the flag now stored, the next launcher start neither redirects nor finishes.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(next(later));
        assertFalse(later.isFinishing());
    }

    @Test
    public void toggleAsksForAdminThenBlocksAndUnblocksCamera() {
        MainActivity main = main(null);
        ToggleButton toggle = main.findViewById(R.id.btnCameraBlock);
        // Without an active admin, the first tap asks first with an explanation dialog.
        toggle.performClick();
        AlertDialog request = latestDialog();
        assertEquals(main.getString(R.string.text_admin_permission), message(request));
        // Accepting leads to the system's add-device-admin screen for this app's receiver.
        press(request, Dialog.BUTTON_POSITIVE);
        Intent ask = next(main);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The admin is made active before the result arrives, as the system does when the user
        // accepts.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        // An OK result with the admin active blocks the camera, checks the toggle, updates the
        // status text and posts the block notification.
        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(toggle.isChecked());
        assertEquals("Camera is blocked", ((TextView) main.findViewById(R.id.tvCameraStatus)).getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(main.getString(R.string.camera_block_notification),
                shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle());

        // A second tap while the camera is blocked unblocks it.
        toggle.performClick();
        assertFalse(dpm.getCameraDisabled(admin));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void declinedOrUntrustedAdminResultLeavesProtectionOff() {
        MainActivity main = main(null);
        ToggleButton toggle = main.findViewById(R.id.btnCameraBlock);
        toggle.performClick();
        // Declining the explanation opens nothing.
        press(latestDialog(), Dialog.BUTTON_NEGATIVE);
        assertNull(next(main));
        assertFalse(toggle.isChecked());

        // Canceled and OK results are both tried while the admin stays inactive.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            toggle.performClick();
            press(latestDialog(), Dialog.BUTTON_POSITIVE);
            // RESULT_OK without the admin having become active is not trusted.
            shadowOf(main).receiveResult(next(main), result, null);
            assertFalse(toggle.isChecked());
            // A null admin asks whether any active admin disables the camera.
            assertFalse(dpm.getCameraDisabled(null));
        }
    }

    @Test
    public void uninstallRemovesAdminFirstThenOpensPrompt() {
        MainActivity main = main(null);
        // With no active admin, the uninstall button goes straight to the system delete prompt for
        // this package.
        main.findViewById(R.id.btnUnInstall).performClick();
        Intent prompt = next(main);
        assertEquals(Intent.ACTION_DELETE, prompt.getAction());
        assertEquals("package:" + PKG, prompt.getDataString());

        shadowOf(dpm).setActiveAdmin(admin);
        // With the admin active, uninstall first removes it and shows a progress dialog, holding
        // the prompt back.
        main.findViewById(R.id.btnUnInstall).performClick();
        assertFalse(dpm.isAdminActive(admin));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertNull(next(main));

        // The receiver gets the admin-disabled broadcast directly; after idling, the progress
        // closes and the delete prompt follows.
        new DeviceAdminMainReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        idle();
        assertFalse(progress.isShowing());
        assertEquals("package:" + PKG, next(main).getDataString());
    }

    @Test
    public void oldVersionNoticeShowsUntilOk() {
        prefs.setPrivacyPolicyShown(true);
        // Only the policy flag is set, so with no old package installed the new-version notice
        // shows.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.text_new_version_info), message(latestDialog()));

        PackageInfo old = new PackageInfo();
        old.packageName = "com.dalralin.camblockerantispyware";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        // Installing a package under the old package name makes the next start show the
        // old-version notice instead.
        shadowOf(app.getPackageManager()).installPackage(old);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog notice = latestDialog();
        assertEquals(app.getString(R.string.text_old_version_exists), message(notice));
        press(notice, Dialog.BUTTON_POSITIVE);
        assertTrue(prefs.isOldAppInfoDialog());
        assertFalse(notice.isShowing());

        // Clears the recorded dialog so the null check proves the third start showed none.
        ShadowDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());

        // A notice may come without a message.
        AlertDialog bare = new OkDialog(main, R.string.text_not_supported, 0, false).show();
        // OkDialog takes 0 for the message, and the dialog still closes on OK.
        press(bare, Dialog.BUTTON_POSITIVE);
        assertFalse(bare.isShowing());
    }

    @Test
    public void notificationAndWidgetTapsShowTheirDialogs() {
        // The two off extras come from notification and widget taps, and each opens its own
        // dialog.
        ActivityController<MainActivity> controller = controller(new Intent().putExtra("is_single_tap_off", true));
        MainActivity main = controller.setup().get();
        AlertDialog singleTap = latestDialog();
        assertEquals(main.getString(R.string.text_single_tap_is_off), message(singleTap));
        // newIntent on the running screen dismisses the earlier dialog before showing the next
        // one.
        controller.newIntent(new Intent().putExtra("single_tap_widget_off", true));
        AlertDialog widgetOff = latestDialog();
        assertEquals(main.getString(R.string.text_widget_is_off), message(widgetOff));
        assertFalse(singleTap.isShowing());

        controller.newIntent(new Intent().putExtra("is_single_tap_off", true));
        assertFalse(widgetOff.isShowing());
        // OK on the single-tap dialog opens NotificationActivity without the cart flag; OK on the
        // widget dialog below sets it.
        press(latestDialog(), Dialog.BUTTON_POSITIVE);
        Intent prefsScreen = next(main);
        assertOpens(NotificationActivity.class, prefsScreen);
        assertFalse(prefsScreen.getBooleanExtra("is_clicked_on_cart", false));
        controller.newIntent(new Intent().putExtra("single_tap_widget_off", true));
        press(latestDialog(), Dialog.BUTTON_POSITIVE);
        prefsScreen = next(main);
        assertOpens(NotificationActivity.class, prefsScreen);
        assertTrue(prefsScreen.getBooleanExtra("is_clicked_on_cart", false));

        // activate_admin checks the toggle and asks for the admin again.
        controller.newIntent(new Intent().putExtra("activate_admin", true));
        assertTrue(((ToggleButton) main.findViewById(R.id.btnCameraBlock)).isChecked());
        assertEquals(main.getString(R.string.text_admin_permission), message(latestDialog()));
    }

    @Test
    public void singleTapOnSuppressesItsOffDialog() {
        // With single-tap blocking already on, the off extra brings no dialog.
        prefs.setSingleTapBlockOn(true);
        main(new Intent().putExtra("is_single_tap_off", true));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void buyItemOpensCartUntilPurchaseRecorded() {
        ActivityController<MainActivity> controller = controller(null);
        MainActivity main = controller.setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_buy).isVisible());
        // performIdentifierAction returns true when the item was handled; buying opens
        // NotificationActivity with the cart flag set.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_buy, 0));
        Intent cart = next(main);
        assertOpens(NotificationActivity.class, cart);
        assertTrue(cart.getBooleanExtra("is_clicked_on_cart", false));

        // Once a purchase of that product id is recorded, the buy item is expected to be hidden
        // when the screen comes back.
        BillingHelper.recordPurchase("frenzycoderscamerablocker");
        // Pausing and stopping, then restarting and resuming, replays leaving for the cart screen
        // and returning.
        controller.pause().stop();
        Robolectric.buildActivity(NotificationActivity.class, cart).setup();
        idle();
        controller.restart().resume();
        idle();
        assertFalse(toolbar.getMenu().findItem(R.id.action_buy).isVisible());
    }

    /** Robolectric draws no frames by itself; the drawer slides only as frames are drawn. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A software canvas the size of the window receives each drawn frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms give about 640 ms, which the drawer asserts rely on to see the slide
        // finished.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    private static DrawerLayout openDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.DrawerLayout);
        // openDrawer only starts the slide; the frames carry it to the open state checked below.
        drawer.openDrawer(GravityCompat.START);
        frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    /** Opens the drawer and taps a row of it as a finger would: down, then up. */
    private static void tapRow(MainActivity main, int position) {
        DrawerLayout drawer = openDrawer(main);
        RecyclerView list = main.findViewById(R.id.listViewDrawer);
        // RecyclerView lays out only visible rows, so the row is scrolled in before
        // findViewByPosition.
        list.scrollToPosition(position);
        idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        // Taps the row's centre; down and up 50 ms apart make a tap, not a long press.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(main);
        // A handled row tap closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerRowsDoTheirJobs() {
        MainActivity main = main(null);
        Class<?>[] screens = {ApplicationListActivity.class, NotificationActivity.class, AutoBlockActivity.class};
        // Rows 1 to 3 open the camera apps list, the notification preferences and the auto-block
        // screen, in that order.
        for (int i = 0; i < 3; i++) {
            tapRow(main, i + 1);
            assertOpens(screens[i], next(main));
        }
        tapRow(main, 4);
        // Row 4 shares through a chooser that wraps an ACTION_SEND whose text ends with the share
        // link followed by the package name.
        Intent share = next(main);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(main.getString(R.string.text_share_link) + PKG));
        tapRow(main, 5);
        // Row 5 wraps a mailto SENDTO intent in a chooser.
        Intent mail = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        tapRow(main, 6);
        // Row 6 opens the store page by the market: scheme, and row 7 opens the about list, whose
        // rows match the string array one for one.
        assertEquals("market://details?id=" + PKG, next(main).getDataString());
        tapRow(main, 7);
        Intent about = next(main);
        assertOpens(AboutUsListActivity.class, about);
        ListView entries = Robolectric.buildActivity(AboutUsListActivity.class, about).setup().get()
                .findViewById(R.id.lvAboutUs);
        String[] expected = app.getResources().getStringArray(R.array.about_us_entries);
        assertEquals(expected.length, entries.getAdapter().getCount());
        assertEquals(expected[0], entries.getAdapter().getItem(0));
    }

    @Test
    public void rateFallsBackToWebPageAndHeaderDoesNothing() {
        MainActivity main = main(null);
        // Row 0 is the header, which starts nothing.
        tapRow(main, 0);
        assertNull(next(main));
        // Nothing handles market: here, only a browser the http page.
        shadowOf(app).checkActivities(true);
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the market: link fails and the screen must fall back to this page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PKG));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the http store page resolves, to a browser entry registered here.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        tapRow(main, 6);
        assertEquals(web.getDataString(), next(main).getDataString());
    }

    @Test
    public void backClosesOpenDrawerFirst() {
        MainActivity main = main(null);
        DrawerLayout drawer = openDrawer(main);
        // The first back press closes the open drawer without finishing; the second finishes the
        // screen.
        main.onBackPressed();
        frames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startCountsCameraAppsPostsNotificationAndStartsTraffic() throws Exception {
        // Two apps request CAMERA and one requests only INTERNET, so the camera count is 2.
        String[][] apps = {{"a.cam", "android.permission.CAMERA"}, {"b.cam", "android.permission.CAMERA"},
                {"c.net", "android.permission.INTERNET"}};
        for (String[] a : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = a[0];
            info.requestedPermissions = new String[] {a[1]};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = a[0];
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        MainActivity main = main(null);
        assertEquals(2, prefs.getAppCameraCount());
        // getCameraApps stays null until separate work stores the list; this polls up to 100 × 50
        // ms, five seconds.
        for (int i = 0; i < 100 && prefs.getCameraApps() == null; i++) Thread.sleep(50);
        assertEquals(2, prefs.getCameraApps().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));
        // The first start both runs TrafficService now and schedules an alarm for it.
        assertEquals(TrafficService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        boolean scheduled = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            // An alarm's saved intent may lack a component, so that is checked before comparing
            // class names.
            scheduled |= target.getComponent() != null && TrafficService.class.getName().equals(target.getComponent().getClassName());
        }
        assertTrue(scheduled);
    }
}
