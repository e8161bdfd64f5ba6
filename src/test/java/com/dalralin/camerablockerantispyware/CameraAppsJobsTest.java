/*
 * Drives the camera-app screens against a faked package list. setUp installs five packages with
 * differing permissions and service counts, plus a running-services list. fromDrawer reaches a
 * screen as a drawer tap would, and stats opens the statistics screen with a scanned app passed
 * through a parcel. The UidTraffic shadow, registered through @Config, supplies the per-uid byte
 * counts that screen reads. The tests check list rows, risk and traffic, the chosen auto-block
 * delay with its alarm and notification, and result routing to a fragment.
 */
package com.dalralin.camerablockerantispyware;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.monitor.AppPermissionScanner;
import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;
import com.dalralin.camerablockerantispyware.receivers.DeviceAdminMainReceiver;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Arrays;

/** The camera apps list, the app statistics screen and the auto-block delay screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraAppsJobsTest.UidTraffic.class)
public class CameraAppsJobsTest {
    static final String CAM = "android.permission.CAMERA", NET = "android.permission.INTERNET";
    Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Declared service counts rise with the expected risk. a.safe lacks INTERNET, b.low has no
        // services, c.med has two and d.high three. e.net lacks CAMERA, so it never appears among
        // the camera apps.
        install(app, "com.a.safe", 0, CAM);
        install(app, "com.b.low", 0, CAM, NET);
        install(app, "com.c.med", 2, CAM, NET);
        install(app, "com.d.high", 3, NET, CAM);
        install(app, "com.e.net", 1, NET);
        // d.high is listed twice, so its running count comes out as 2; e.net's entry belongs to an
        // app outside the camera list.
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(
                Arrays.asList(running("com.d.high"), running("com.d.high"), running("com.e.net")));
    }

    static void install(Application app, String pkg, int services, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // substring(4) drops the "com." prefix, so com.d.high is labelled "App d.high".
        info.applicationInfo.nonLocalizedLabel = "App " + pkg.substring(4);
        // The uid comes from the fifth character: 'd' is 100, so com.d.high gets 10100, which
        // UidTraffic later records.
        info.applicationInfo.uid = 10000 + pkg.charAt(4);
        info.services = new ServiceInfo[services];
        for (int i = 0; i < services; i++) {
            info.services[i] = new ServiceInfo();
            info.services[i].packageName = pkg;
            info.services[i].name = pkg + ".Service" + i;
            info.services[i].applicationInfo = info.applicationInfo;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static RunningServiceInfo running(String pkg) {
        RunningServiceInfo info = new RunningServiceInfo();
        // Always Service1, so both d.high entries name the same component and still count as two
        // running services.
        info.service = new ComponentName(pkg, pkg + ".Service1");
        return info;
    }

    /** Taps a drawer row of the main screen and returns the screen it opens. */
    Intent fromDrawer(int row) {
        // Marking the policy as shown keeps MainActivity from redirecting to the policy screen, so
        // the drawer is on screen.
        AppPreferences.getInstance(app).setPrivacyPolicyShown(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = main.findViewById(R.id.listViewDrawer);
        View child = drawer.getChildAt(row);
        // A point one pixel inside the row's left edge, at half its height, lands on the row
        // whatever its width.
        float x = child.getLeft() + 1, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down, then up 50 ms later, makes a tap rather than a long press.
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the tap's posted and delayed work 300 ms of looper time to run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void cameraAppsListScansThenShowsRowsByRiskAndOpensStatistics() throws Exception {
        // Row 1 of the drawer opens the camera apps list.
        Intent toList = fromDrawer(1);
        assertEquals(ApplicationListActivity.class.getName(), toList.getComponent().getClassName());
        // Lifecycle steps before visible() don't idle the main looper, so the scan can't have posted yet.
        ApplicationListActivity list = Robolectric.buildActivity(ApplicationListActivity.class, toList)
                .create().start().resume().get();
        ListView listView = list.findViewById(R.id.lvCameraApplication);
        View progress = list.findViewById(R.id.pBar);
        // The progress bar shows and the list stays hidden while the scan is under way.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, listView.getVisibility());
        // Polls for up to 1000 rounds of 10 ms, idling the main looper each time so the scan's
        // posted result can install the adapter.
        for (int i = 0; i < 1000 && listView.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, listView.getVisibility());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            TextView status = row.findViewById(R.id.tvStatus);
            // Each row becomes label/package/status/text colour in hex, one row per line.
            rows.append(text(row, R.id.tvAppName)).append('/').append(text(row, R.id.tvPackageName)).append('/')
                    .append(status.getText()).append('/').append(Integer.toHexString(status.getCurrentTextColor())).append('\n');
        }
        String may = "May upload photos or videos";
        // There are four rows only, because com.e.net lacks CAMERA; each status colour is compared
        // as the eight hex digits of its ARGB int.
        assertEquals("App a.safe/com.a.safe/Safe/ff43a047\nApp b.low/com.b.low/" + may + "/fffbc02d\n"
                + "App c.med/com.c.med/" + may + "/fffb8c00\nApp d.high/com.d.high/" + may + "/ffe53935\n", rows.toString());

        // Position 3 is com.d.high, whose CameraApp must reach the statistics screen under the
        // extra key app_statstic.
        shadowOf(listView).performItemClick(3);
        Intent toStats = shadowOf(list).getNextStartedActivity();
        assertEquals(AppStatDetailActivity.class.getName(), toStats.getComponent().getClassName());
        assertEquals("com.d.high", toStats.<CameraApp>getParcelableExtra("app_statstic").getPackageName());
    }

    /** TrafficStats per uid: Robolectric's own shadow answers -1 and has no setter. */
    @Implements(TrafficStats.class)
    public static class UidTraffic {
        /**
         * Static because the shadow's methods are static. stats sets tx and rx before each screen
         * and tests read uid afterwards, so values carry over between calls.
         */
        static long tx, rx;
        static int uid;

        @Implementation
        protected static long getUidTxBytes(int forUid) {
            // Only the sent-bytes query records the uid, which is enough to check which uid the
            // screen asked about.
            uid = forUid;
            return tx;
        }

        @Implementation
        protected static long getUidRxBytes(int forUid) {
            return rx;
        }
    }

    /** Opens the statistics as the new-app notification does: the scanned app, parcelled in the intent. */
    AppStatDetailActivity stats(String pkg, long rx, long tx) {
        UidTraffic.rx = rx;
        UidTraffic.tx = tx;
        // The scanner looks the package up as one requesting CAMERA and returns its CameraApp, the
        // object the new-app notification carries.
        CameraApp cameraApp = new AppPermissionScanner(app).findAppRequestingPermission(pkg, CAM,
                (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE));
        Parcel parcel = Parcel.obtain();
        // The intent with its CameraApp extra is written into a Parcel and read back, so the
        // screen gets an app rebuilt through its Parcelable code rather than the scanned instance.
        new Intent(app, AppStatDetailActivity.class).putExtra("app_statstic", cameraApp).writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding to 0 lets createFromParcel read from
        // the start.
        parcel.setDataPosition(0);
        AppStatDetailActivity screen = Robolectric.buildActivity(AppStatDetailActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // Idles 1.1 s of main-looper time so that work the screen delays after setup has run
        // before its views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return screen;
    }

    static void assertRisk(AppStatDetailActivity screen, String text, int color, int icon) {
        TextView risk = screen.findViewById(R.id.tvRiskState);
        assertEquals(text, risk.getText().toString());
        // Colours are compared as hex strings so that a failure prints readable values.
        assertEquals(Integer.toHexString(color), Integer.toHexString(risk.getCurrentTextColor()));
        ImageView riskIcon = screen.findViewById(R.id.ivRiskState);
        assertEquals(icon, shadowOf(riskIcon.getDrawable()).getCreatedFromResId());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String traffic(View v) {
        return text(v, R.id.tvReceived) + " " + text(v, R.id.tvReceivedIn) + ", " + text(v, R.id.tvDataSent) + " "
                + text(v, R.id.tvSentIn);
    }

    @Test
    public void statisticsShowRiskServicesAndTrafficThenScrollToDisclaimer() {
        // 5,000,000 received bytes divided by 1,048,576 is 4.77, shown as "4 Mb"; 2048 sent bytes
        // are "2 Kb".
        AppStatDetailActivity screen = stats("com.d.high", 5000000, 2048);
        View root = screen.getWindow().getDecorView();
        assertEquals("Statistics for App d.high", screen.getSupportActionBar().getTitle().toString());
        assertRisk(screen, "HIGH RISK", 0xffe53935, R.drawable.high_risk);
        assertEquals("3", text(root, R.id.tvTotalService));
        // There are three declared services, and two running records for the same component.
        assertEquals("2", text(root, R.id.tvRunningServices));
        // Proves the screen queried com.d.high's own uid.
        assertEquals(10000 + 'd', UidTraffic.uid);
        assertEquals("4 Mb, 2 Kb", traffic(root));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvDesclaimTitle).getVisibility());

        // Tapping the risk icon scrolls toward the disclaimer; 600 ms of looper time lets the
        // smooth scroll move.
        screen.findViewById(R.id.ivRiskState).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(screen.findViewById(R.id.scrollView).getScrollY() > 0);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void statisticsOfOtherRiskStatesAndTrafficUnits() {
        // 1025 bytes shows "1 Kb" but 1024 stays "1024 B", so the expected unit switches only
        // above 1024.
        AppStatDetailActivity screen = stats("com.b.low", 1025, 1024);
        assertRisk(screen, "LOW RISK", 0xfffbc02d, R.drawable.low_risk);
        assertEquals("1 Kb, 1024 B", traffic(screen.getWindow().getDecorView()));

        // A receive count of -1 means no data.
        screen = stats("com.c.med", -1, 5);
        // Although 5 sent bytes are stubbed, both figures are expected as 0 B once the receive
        // count is -1.
        assertRisk(screen, "MEDIUM RISK", 0xfffb8c00, R.drawable.medium_risk);
        assertEquals("0 B, 0 B", traffic(screen.getWindow().getDecorView()));

        // Without INTERNET the app is safe: N/A without units, no disclaimer, and the icon scrolls nowhere.
        screen = stats("com.a.safe", 1, 1);
        // com.a.safe requests CAMERA alone, which the screen rates SAFE.
        assertRisk(screen, "SAFE", 0xff43a047, R.drawable.no_risk);
        View root = screen.getWindow().getDecorView();
        assertEquals("N/A", text(root, R.id.tvReceived));
        assertEquals("N/A", text(root, R.id.tvDataSent));
        // Both unit labels and both disclaimer views are hidden.
        for (int id : new int[] {R.id.tvReceivedIn, R.id.tvSentIn, R.id.tvDesclaimTitle, R.id.tvDesclaimDesc}) {
            assertEquals(View.GONE, root.findViewById(id).getVisibility());
        }
        root.findViewById(R.id.ivRiskState).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, root.findViewById(R.id.scrollView).getScrollY());
    }

    static String marked(ListView list) {
        // Collects the duration text of each row whose check icon is visible, with ';' after each,
        // so exactly one mark gives "text;".
        String marked = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.ivSelected).getVisibility() == View.VISIBLE) marked += text(row, R.id.tvDuration) + ";";
        }
        return marked;
    }

    @Test
    public void autoBlockDelayMarksTappedOptionAndNotificationCountsDownFromIt() {
        Intent toDelays = fromDrawer(3);
        assertEquals(AutoBlockActivity.class.getName(), toDelays.getComponent().getClassName());
        AutoBlockActivity screen = Robolectric.buildActivity(AutoBlockActivity.class, toDelays).setup().get();
        ListView list = screen.findViewById(R.id.lvCamBlockDuration);
        // There are six delay options, and the default mark is on 1 minute.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("1 minute;", marked(list));
        // Tapping position 3 moves the single mark to 2 minutes and stores 120 seconds.
        shadowOf(list).performItemClick(3);
        assertEquals("2 minutes;", marked(list));
        assertEquals(120, AppPreferences.getInstance(app).getCameraAutoBlockTimeInSeconds());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Application.DEVICE_POLICY_SERVICE);
        // The device admin is made active before the re-block alarm is scheduled and its
        // notification built.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminMainReceiver.class));
        CameraBlockNotifier notifier = new CameraBlockNotifier(app);
        notifier.scheduleAutoBlock();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        long at = 0;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Request code 1005 picks the auto-block alarm out of any others scheduled.
            if (shadowOf(alarm.operation).getRequestCode() == 1005) at = alarm.triggerAtTime;
        }
        // Adding 500 ms before dividing rounds to the nearest second: a trigger 119,900 ms away
        // gives 120,400 / 1000 = 120.
        assertEquals(120, (at - System.currentTimeMillis() + 500) / 1000);
        notifier.createNotification(false);
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The notification text counts down from the stored 2-minute delay.
        assertEquals("Camera will be blocked again in 2 minutes.",
                shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString());
    }

    public static class AskingFragment extends Fragment {
        /**
         * Holds what onActivityResult received so the test can check the routing.
         */
        int requestCode, resultCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    @Test
    public void resultOfAFragmentsRequestReachesThatFragment() {
        AutoBlockActivity screen = Robolectric.buildActivity(AutoBlockActivity.class).setup().get();
        AskingFragment fragment = new AskingFragment();
        screen.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();
        Intent pick = new Intent(Intent.ACTION_PICK);
        // Started through the fragment, so the support library marks the request code with the
        // fragment's index; only routing through the host gives the fragment back code 7.
        fragment.startActivityForResult(pick, 7);
        // receiveResult matches the pick intent to the recorded launch and delivers RESULT_OK with
        // no data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals(7, fragment.requestCode);
        assertEquals(Activity.RESULT_OK, fragment.resultCode);
    }
}
