/*
 * Checks AppPermissionScanner against packages installed in Robolectric's package manager with
 * chosen permissions and services. addAppsRequestingPermissionWithServices and
 * findAppRequestingPermission match a permission name exactly and build CameraApp entries.
 * countAppsRequestingPermission counts any package with a permission containing the given text.
 * fillServiceInfo compares declared services with ActivityManager's running list to fill the
 * counts, the per-service running flags and the background flag.
 */
package com.dalralin.camerablockerantispyware.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.text.SpannedString;

import com.dalralin.camerablockerantispyware.TestSupport;
import com.dalralin.camerablockerantispyware.model.CameraApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The scanning rules behind the camera apps list, the statistics and the new-app check. */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionScannerTest {
    static final String CAM = "android.permission.CAMERA";
    Application app;
    ActivityManager am;
    AppPermissionScanner scanner;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        scanner = new AppPermissionScanner(app);
    }

    /**
     * Declares services named pkg + ".S" + i, counting from 0, so running entries can refer to
     * them by name; permissions may be null to model a package that requests none.
     */
    void install(String pkg, int services, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Labels come as styled text, as a label resource with markup does.
        info.applicationInfo.nonLocalizedLabel = new SpannedString(pkg);
        info.services = new ServiceInfo[services];
        for (int i = 0; i < services; i++) {
            info.services[i] = new ServiceInfo();
            info.services[i].packageName = pkg;
            info.services[i].name = pkg + ".S" + i;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds one entry for the running-services list; foreground false marks it as running in the
     * background.
     */
    static RunningServiceInfo running(String pkg, String name, boolean foreground) {
        RunningServiceInfo info = new RunningServiceInfo();
        info.service = new ComponentName(pkg, name);
        info.foreground = foreground;
        return info;
    }

    @Test
    public void listsMatchThePermissionExactlyWhileTheCountMatchesASubstring() {
        install("com.cam", 0, CAM, "android.permission.INTERNET");
        install("com.vendor", 0, "com.vendor.permission.CAMERA_EXTRA");
        install("com.none", 0, (String[]) null);

        ArrayList<CameraApp> apps = new ArrayList<>();
        // com.vendor's permission contains "CAMERA" but is not equal to CAM, so only com.cam is
        // listed; its name is the label as plain text.
        scanner.addAppsRequestingPermissionWithServices(apps, CAM, am);
        assertEquals(1, apps.size());
        assertEquals("com.cam", apps.get(0).getPackageName());
        assertEquals("com.cam", apps.get(0).getName());
        assertTrue(apps.get(0).isInternetRequested());
        // A second pass with the bare substring adds nothing, because listing matches whole names
        // only.
        scanner.addAppsRequestingPermissionWithServices(apps, "CAMERA", am);
        assertEquals(1, apps.size());

        assertEquals(1, scanner.countAppsRequestingPermission(CAM));
        // Counting matches substrings: com.cam and com.vendor both contain "CAMERA", giving 2;
        // com.none has no permissions.
        assertEquals(2, scanner.countAppsRequestingPermission("CAMERA"));

        // The new-app check gets null for a missing package, one without permissions or without this one.
        assertNull(scanner.findAppRequestingPermission("com.missing", CAM, am));
        assertNull(scanner.findAppRequestingPermission("com.none", CAM, am));
        assertNull(scanner.findAppRequestingPermission("com.vendor", CAM, am));
    }

    @Test
    public void serviceInfoCountsDeclaredAndRunningServicesAndFlagsBackgroundOnes() {
        install("com.bg", 3, CAM);
        install("com.fg", 2, CAM);
        install("com.idle", 0, CAM);
        // com.bg runs S1 and S2 in the background, com.fg runs S1 in the foreground, and com.idle
        // runs a service it does not declare.
        shadowOf(am).setServices(Arrays.asList(running("com.bg", "com.bg.S2", false),
                running("com.bg", "com.bg.S1", false), running("com.fg", "com.fg.S1", true),
                running("com.idle", "com.idle.Other", false)));

        CameraApp bg = scanner.findAppRequestingPermission("com.bg", CAM, am);
        // Three declared and two running; items follow declaration order, so S0 is idle while S1
        // and S2 run, and any running background service sets the background flag.
        assertEquals(3, bg.getServiceCount());
        assertEquals(2, bg.getRunningServiceCount());
        // Each running service marks its own entry.
        assertFalse(bg.getItems().get(0).isRunning());
        assertTrue(bg.getItems().get(1).isRunning() && bg.getItems().get(2).isRunning());
        assertTrue(bg.isBackgroundServiceRunning());
        assertFalse(bg.isInternetRequested());

        CameraApp fg = new CameraApp();
        scanner.fillServiceInfo(fg, "com.fg", am);
        assertEquals(2, fg.getServiceCount());
        assertEquals(1, fg.getRunningServiceCount());
        // com.fg's one running service is in the foreground, so its background flag stays false.
        assertFalse(fg.isBackgroundServiceRunning());

        // No declared services: nothing is counted, even with a running one.
        CameraApp idle = new CameraApp();
        scanner.fillServiceInfo(idle, "com.idle", am);
        assertEquals(0, idle.getRunningServiceCount());
        assertEquals(0, idle.getItems().size());
    }
}
