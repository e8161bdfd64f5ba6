/*
 * Drives the preferences screen, NotificationActivity, under Robolectric. Each test builds the
 * activity, clicks views or dialog buttons and drains the main looper. It then checks the stored
 * AppPreferences values, the notification posted with id 1 and the latest dialog. setUp calls
 * TestSupport.reset first, so no cached preferences, dialogs or recorded purchase carry over from
 * an earlier test. Purchases are faked with BillingHelper.recordPurchase before or after the
 * activity starts, and the timing decides whether the screen restores, sells or revokes the pro
 * features.
 */
package com.dalralin.camerablockerantispyware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.inapp.billing.util.BillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Locale;

/** The preferences screen (NotificationActivity) and the pro purchase work. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobsTest {

    /**
     * SKU handed to BillingHelper.recordPurchase; tests that record it make the purchase appear in
     * the inventory the screen queries.
     */
    private static final String SKU = "frenzycoderscamerablocker";
    private Context context;
    private AppPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Must run before getInstance below, so the preferences instance is built for this test's
        // application instead of reused from a previous one.
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(context);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs every task queued on the main looper; clicks, dialog handlers and inventory callbacks
     * only show their effects after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationActivity start(Intent intent) {
        // setup() runs the whole create-start-resume cycle; the idle afterwards lets startup work
        // such as the inventory query finish, so preference changes made at start are visible to
        // assertions.
        NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static NotificationActivity start() {
        return start(null);
    }

    /**
     * Idling after the click lets assertions see the effects of handlers that post their work
     * rather than running it at once.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * The cast assumes the newest dialog is the support AlertDialog; the cart test reads its
     * progress dialog as a plain Dialog for this reason.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        latestAlert().getButton(button).performClick();
        idle();
    }

    /**
     * Returns null once the latest alert is dismissed, so a test can tell "no dialog showing" from
     * a dialog with different text.
     */
    private static String message() {
        AlertDialog d = latestAlert();
        return d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /**
     * The buy-pro dialog is recognised only by its message matching text_pro_version_features.
     */
    private static boolean buyProShowing(Activity a) {
        return a.getString(R.string.text_pro_version_features).equals(message());
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    /**
     * Adds one daily usage-stats entry; the tests below show the screen treating non-empty usage
     * stats as usage access granted.
     */
    private void grantUsageAccess() {
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("x").build());
    }

    @Test
    public void showNotificationRowAndCheckboxStoreChoicePostOrCancelAndSetDependentRows() {
        NotificationActivity a = start();
        // The row toggles its checkbox, which starts on, so this first tap turns notifications
        // off, cancels id 1 and disables the rows that depend on it.
        click(a, R.id.layoutShowNotification);
        assertFalse(prefs.isNotificationIsOn());
        assertNull(shadowOf(notifications).getNotification(1));
        assertFalse(a.findViewById(R.id.layoutNotifiCamBlockUnblock).isEnabled());
        assertFalse(a.findViewById(R.id.cbNotifAutoBlock).isEnabled());

        click(a, R.id.cbNotification);
        assertTrue(prefs.isNotificationIsOn());
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertTrue(a.findViewById(R.id.layoutNotifiCamBlockUnblock).isEnabled());
        assertTrue(a.findViewById(R.id.cbNotifBlockUnblock).isEnabled());
    }

    @Test
    public void unpaidProSwitchesShowBuyProWhosePurchaseFailsAndCancelResets() {
        NotificationActivity a = start();
        // Without a purchase the single-tap switch stays unchecked and buy-pro opens instead.
        click(a, R.id.layoutNotifiCamBlockUnblock);
        assertFalse(checked(a, R.id.cbNotifBlockUnblock));
        assertFalse(prefs.isSingleTapBlockOn());
        assertTrue(buyProShowing(a));
        // Buy now with nothing recorded ends in a "Purchase Failed" toast and leaves the pro flag
        // false.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Purchase Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.isInAppDone());

        // The second launcher slot is a pro feature: tapping its icon shows buy-pro instead of the
        // app picker, and Cancel clears the stored name and package and empties the label.
        prefs.setSecondAppName("Snap");
        prefs.setSecondAppPackage("com.snap");
        click(a, R.id.ivSecondAppIcon);
        assertFalse(a.appPopup.isShowing());
        assertTrue(buyProShowing(a));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(prefs.getSecondAppName());
        assertNull(prefs.getSecondAppPackage());
        assertEquals("", ((TextView) a.findViewById(R.id.tvSecondAppLauncher)).getText().toString());
    }

    @Test
    public void recordedPurchaseIsRestoredOrBoughtThenProSwitchesStoreChoices() {
        // Recording before start puts the purchase in the startup inventory, so the screen sets
        // the pro flag and shows the restore message.
        BillingHelper.recordPurchase(SKU);
        NotificationActivity restored = start();
        assertTrue(prefs.isInAppDone());
        assertEquals(restored.getString(R.string.text_purchase_restore), message());
        click(restored, R.id.layoutNotifiCamBlockUnblock);
        assertTrue(prefs.isSingleTapBlockOn());
        click(restored, R.id.layoutNotifiCamAutoBlock);
        assertTrue(prefs.isAutomaticCameraBlock());
        // Turning single tap off disables the automatic-block row; turning it back on enables that
        // checkbox again.
        click(restored, R.id.cbNotifBlockUnblock);
        assertFalse(prefs.isSingleTapBlockOn());
        assertFalse(restored.findViewById(R.id.layoutNotifiCamAutoBlock).isEnabled());
        click(restored, R.id.cbNotifBlockUnblock);
        assertTrue(restored.findViewById(R.id.cbNotifAutoBlock).isEnabled());
    }

    @Test
    public void buyNowWithRecordedPurchaseThanksAndTurnsSingleTapOn() {
        NotificationActivity a = start();
        // Opens buy-pro first; the purchase is recorded only afterwards, so the purchase flow
        // finds it instead of the startup inventory, thanks the user and switches single tap on.
        click(a, R.id.cbNotifBlockUnblock);
        BillingHelper.recordPurchase(SKU);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.isInAppDone());
        assertTrue(prefs.isSingleTapBlockOn());
        assertTrue(checked(a, R.id.cbNotifBlockUnblock));
        assertEquals(a.getString(R.string.text_pro_user_msg), message());
    }

    /**
     * Installs a package with the given requested permissions and label; when launchable it also
     * registers a MAIN/LAUNCHER activity so launcher queries find it.
     */
    private void install(String pkg, boolean launchable, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Snap";
        shadowOf(context.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void launcherSlotChoosesLaunchableCameraAppAndCheckboxesStoreChoices() throws Exception {
        String pkg = "com.example.snap";
        // Only this package is both launchable and requests CAMERA; "hidden" has no launcher
        // activity and "notes" lacks the permission, so the picker lists exactly one row.
        install(pkg, true, Manifest.permission.CAMERA);
        install("com.example.hidden", false, Manifest.permission.CAMERA);
        install("com.example.notes", true, Manifest.permission.INTERNET);
        Drawable icon = new ColorDrawable(Color.RED);
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, icon);

        NotificationActivity a = start();
        // The picker is filled off the main thread, so the test polls up to 500 times at 10 ms,
        // clicking again until the popup shows.
        for (int i = 0; i < 500 && !a.appPopup.isShowing(); i++) {
            Thread.sleep(10);
            click(a, R.id.ivFirstAppIcon);
        }
        assertEquals(1, a.appPopup.getListView().getAdapter().getCount());
        // Clearing notifications first proves that choosing an app reposts notification 1.
        notifications.cancelAll();
        a.appPopup.performItemClick(0);
        idle();
        assertEquals("Snap", prefs.getFirstAppName());
        assertEquals(pkg, prefs.getFirstAppPackage());
        assertEquals("Snap", ((TextView) a.findViewById(R.id.tvFirstAppLauncher)).getText().toString());
        assertSame(icon, ((ImageView) a.findViewById(R.id.ivFirstAppIcon)).getDrawable());
        assertNotNull(shadowOf(notifications).getNotification(1));

        // Reopening the picker shows the chosen app in grey; picking it again does nothing, so the
        // popup stays open and no notification is posted.
        click(a, R.id.tvFirstAppLauncher);
        ListView list = a.appPopup.getListView();
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals(Color.GRAY, row.getCurrentTextColor());
        notifications.cancelAll();
        a.appPopup.performItemClick(0);
        idle();
        assertTrue(a.appPopup.isShowing());
        assertNull(shadowOf(notifications).getNotification(1));

        // Each of these checkboxes starts on, so one click each leaves no launcher slot and no
        // new-install notice enabled.
        click(a, R.id.cbFirstNotification);
        click(a, R.id.cbSecondNotification);
        click(a, R.id.cbThirdNotification);
        click(a, R.id.cbForthNotification);
        click(a, R.id.cbNotificationNewAppInstall);
        assertFalse(prefs.hasAnyNotificationLauncher());
        assertFalse(prefs.isNotificationWhenNewAppInstalled());
    }

    @Test
    public void autoModeWithoutUsageAccessAsksThenFollowsAccessFoundOnReturn() {
        NotificationActivity a = start();
        // Choosing auto without usage access asks first; the positive button starts the
        // usage-access settings screen for a result.
        click(a, R.id.rbAuto);
        assertEquals(a.getString(R.string.text_usage_access_permission), message());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, request.getAction());
        grantUsageAccess();
        // On return the screen checks for actual access, not the result code; with access now
        // granted, auto stays checked and is stored as not timed.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        assertFalse(prefs.isTimeBlockedForLaunchers());
        assertTrue(((RadioButton) a.findViewById(R.id.rbAuto)).isChecked());
    }

    @Test
    public void autoModeWithUsageAccessStoresAutoAndTimeStoresTimed() {
        grantUsageAccess();
        NotificationActivity a = start();
        // With access present at the click, auto is stored directly, and rbTime stores timed
        // reblocking again.
        click(a, R.id.rbAuto);
        assertFalse(prefs.isTimeBlockedForLaunchers());
        click(a, R.id.rbTime);
        assertTrue(prefs.isTimeBlockedForLaunchers());
    }

    @Test
    public void languageChoiceStoresItRestartsTaskAndIsAppliedOnNextStart() {
        NotificationActivity a = start();
        // The language picker offers five entries, with French at index 2.
        click(a, R.id.tvChooseLanguage);
        ListView list = latestAlert().getListView();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("French", list.getAdapter().getItem(2).toString());
        // Picking a language ends the process with System.exit(0); this temporary SecurityManager
        // turns that exit into an exception the test can catch and allows every other check, and
        // finally restores the old one.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            list.performItemClick(null, 2, 2);
            fail("no exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // The choice is stored before the exit, along with a restart of MainActivity in a fresh
        // task (NEW_TASK plus CLEAR_TASK).
        assertEquals("fr", prefs.getSelectedLanguage());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The next activity applies the stored "fr" to its resources' locale.
        NotificationActivity next = start();
        assertEquals("fr", next.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void autoLanguageKeepsSystemLocale() {
        Locale system = context.getResources().getConfiguration().locale;
        // The value "AUTO" leaves the configuration locale at the system one.
        prefs.setSelectedLanguage("AUTO");
        assertEquals(system, start().getResources().getConfiguration().locale);
    }

    @Test
    public void openedFromCartShowsProgressUntilInventoryThenBuyPro() {
        // The cart extra makes create() show a non-alert progress dialog at once; only after idle
        // delivers the inventory is it dismissed and buy-pro shown.
        Intent cart = new Intent(context, NotificationActivity.class).putExtra("is_clicked_on_cart", true);
        NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class, cart).create().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(progress instanceof AlertDialog);
        idle();
        assertFalse(progress.isShowing());
        assertTrue(buyProShowing(a));
    }

    @Test
    public void storedProFlagWithoutPurchaseIsRevokedWhenInventoryArrives() {
        // A stored pro flag with no recorded purchase is revoked when the inventory arrives: the
        // pro flag, single tap, automatic block and fourth slot are cleared, and no dialog is
        // shown.
        prefs.setInAppDone(true);
        prefs.setSingleTapBlockOn(true);
        prefs.setAutomaticCameraBlock(true);
        prefs.setFourthAppName("Snap");
        prefs.setFourthAppPackage("com.snap");
        NotificationActivity a = start();
        assertFalse(prefs.isInAppDone());
        assertFalse(prefs.isSingleTapBlockOn());
        assertFalse(prefs.isAutomaticCameraBlock());
        assertNull(prefs.getFourthAppPackage());
        assertFalse(checked(a, R.id.cbNotifBlockUnblock));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoModeDeclinedOrReturnedWithoutAccessKeepsTimedReblocking() {
        // Declining the usage-access prompt falls back to timed; returning from settings still
        // without access keeps timed stored and leaves auto unchecked.
        NotificationActivity a = start();
        RadioButton auto = a.findViewById(R.id.rbAuto);
        click(a, R.id.rbAuto);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((RadioButton) a.findViewById(R.id.rbTime)).isChecked());
        click(a, R.id.rbAuto);
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(prefs.isTimeBlockedForLaunchers());
        assertFalse(auto.isChecked());
    }
}
