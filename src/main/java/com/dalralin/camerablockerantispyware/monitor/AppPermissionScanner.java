/*
 * Finds installed packages that request a given permission and turns each match into a CameraApp
 * carrying its label and package name; the other variants also set system, internet, launchable or
 * service data. The add methods append to a list the caller owns. The find method does the same
 * for one named package. fillServiceInfo joins PackageManager and ActivityManager data: it takes
 * declared services from getServiceInfos, appends them as items, then marks those the system
 * reports running. Every call fetches package data again, so results reflect the moment of the
 * call and only the Context is kept between calls.
 */
package com.dalralin.camerablockerantispyware.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.model.RunningAppInfo;
import com.dalralin.camerablockerantispyware.traffic.AppTag;
import com.dalralin.camerablockerantispyware.traffic.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPermissionScanner {
    /**
     * Used only to reach the PackageManager at the start of each method; nothing else is cached.
     */
    private Context context;

    public AppPermissionScanner(Context context) {
        this.context = context;
    }

    /**
     * Appends one CameraApp per installed package whose requested permissions include the exact
     * permission string, setting only name and package name. Packages that request no permissions
     * at all are skipped. Nothing is deduplicated, so two calls with the same list add every match
     * twice.
     */
    public void addAppsRequestingPermission(ArrayList<CameraApp> appItems,
                                            String permission,
                                            ActivityManager activityManager) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(
                PackageManager.GET_PERMISSIONS);


        for (PackageInfo packageInfo : packages) {
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions == null) {
                continue;
            }

            List<String> reqPermissions = Arrays.asList(requestedPermissions);
            if (reqPermissions.contains(permission)) {

                CameraApp item = new CameraApp();
                String label = packageInfo.applicationInfo.loadLabel(pm).toString();
                if (!TextUtils.isEmpty(label)) {
                    item.setName(label);
                } else {
                    item.setName("");
                }


                item.setPackageName(packageInfo.packageName);

                appItems.add(item);
            }
        }
    }

    /**
     * Counts packages, not permissions: the inner loop breaks at the first hit, so a package
     * counts at most once. A hit is a substring match, so "CAMERA" matches any requested
     * permission whose name contains it. Example: one package requesting a.CAMERA and b.CAMERA
     * plus one requesting nothing gives 1.
     */
    public int countAppsRequestingPermission(String permission) {
        int count = 0;
        PackageManager pm = context.getPackageManager();

        List<PackageInfo> packages = pm.getInstalledPackages(
                PackageManager.GET_PERMISSIONS);

        for (PackageInfo packageInfo : packages) {
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions == null) {
                continue;
            }

            for (int i = 0; i < requestedPermissions.length; i++) {
                if (requestedPermissions[i].contains(permission)) {
                    count++;
                    break;
                }
            }
        }

        return count;
    }

    /**
     * Returns null when the package is not installed (the exception is printed, not thrown),
     * requests no permissions, or does not request the given one. Otherwise the CameraApp is fully
     * built, including service data.
     */
    public CameraApp findAppRequestingPermission(String packageName,
                                                 String permission, ActivityManager activityManager) {
        CameraApp cameraApp = null;
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);

            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions == null) {
                return null;
            }

            List<String> reqPermissions = Arrays.asList(requestedPermissions);
            if (reqPermissions.contains(permission)) {
                cameraApp = new CameraApp();
                // If loadLabel gives an empty label, getApplicationLabel is tried before falling
                // back to an empty name.
                String label = packageInfo.applicationInfo.loadLabel(pm).toString();
                if (!TextUtils.isEmpty(label)) {
                    cameraApp.setName(label);
                } else {
                    label = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                    if (!TextUtils.isEmpty(label)) {
                        cameraApp.setName(label);
                    } else {
                        cameraApp.setName("");
                    }
                }
                cameraApp.setPackageName(packageInfo.packageName);
                // The internet flag starts false and becomes true only if INTERNET is requested, so
                // it reflects that one permission.
                cameraApp.setInternetRequested(false);

                // Only ever switched on; a non-system package keeps whatever CameraApp starts
                // with.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    cameraApp.setSystemApp(true);
                }



                if (reqPermissions.contains("android.permission.INTERNET")) {
                    cameraApp.setInternetRequested(true);
                }

                // Runs after the package name is set, because the service lookup is made with that
                // name.
                fillServiceInfo(cameraApp, cameraApp.getPackageName(), activityManager);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return cameraApp;
    }

    /**
     * Appends one RunningAppInfo per declared service to the app's existing items, then marks the
     * ones found running. The service count is the number of declared services. The running count
     * is the number of running services of the package among the first 100 reported. If the package declares no
     * services or cannot be found, it returns early and both values stay unset.
     */
    public void fillServiceInfo(CameraApp cameraApp, String packageName, ActivityManager am) {
        ArrayList<RunningAppInfo> services = cameraApp.getItems();
        DebugLog.log(AppTag.TAG, "Packaage Name service " + packageName);
        List<ServiceInfo> foundServices = getServiceInfos(packageName);

        if (foundServices == null)
            return;

        int foundServiceCount = foundServices.size();
        for (int i = 0; i < foundServiceCount; i++) {
            // Each item starts with both flags false and takes the service's class name as its
            // name; the running loop below switches on the matching ones.
            RunningAppInfo serviceItem = new RunningAppInfo(
                    false,
                    false,
                    foundServices.get(i).name);
            services.add(serviceItem);
        }
        cameraApp.setServiceCount(foundServiceCount);

        // check all the running services
        List<ActivityManager.RunningServiceInfo> runningServices = am
                .getRunningServices(100);
        int activeServicesCount = 0;
        // Outer loop over running services, inner loop over declared ones. The inner break stops
        // after the first match, so one running service adds at most 1 to the count.
        for (int i = 0; i < runningServices.size(); i++) {
            String runningServicePackage = runningServices.get(i).service.getPackageName();
            // The foreground flag is what gets stored for each running service.
            boolean serviceEnabled = runningServices.get(i).foreground;

            for (int y = 0; y < foundServices.size(); y++) {
                String foundServicePackage = foundServices.get(y).packageName;
                String foundServiceName = foundServices.get(y).name;

                // Matching is by package and service name, so each running service marks its own
                // entry. The count rises once per running service. Example: 3 declared and 2
                // running gives a service count of 3 and a running count of 2.
                if (foundServicePackage.equalsIgnoreCase(runningServicePackage)
                        && foundServiceName.equals(runningServices.get(i).service.getClassName())) {
                    activeServicesCount++;
                    for (int s = 0; s < services.size(); s++) {
                        RunningAppInfo serviceItem = services.get(s);
                        // Items are matched by name, so if two items share a name only the first
                        // one is updated.
                        if (serviceItem.getName().equals(foundServiceName)) {
                            serviceItem.setForeground(serviceEnabled);
                            serviceItem.setRunning(true);
                            break;
                        }
                    }
                    break;
                }
            }

        }
        cameraApp.setRunningServiceCount(activeServicesCount);

        // The background-service flag is set when any item is running but not in the foreground.
        // This scan also covers items that were in the list before this call.
        for (int i = 0; i < cameraApp.getItems().size(); i++) {
            if (!cameraApp.getItems().get(i).isForeground() && cameraApp.getItems().get(i).isRunning()) {
                cameraApp.setBackgroundServiceRunning(true);
                break;
            }
        }
    }

    /**
     * Every matching package is added. "launchable" holds whether the package has a launcher intent;
     * it does not decide whether the package is added.
     */
    public void addLaunchableAppsRequestingPermission(ArrayList<CameraApp> appItems,
                                                      String permission) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(
                PackageManager.GET_PERMISSIONS);


        for (PackageInfo packageInfo : packages) {
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions == null) {
                continue;
            }

            List<String> reqPermissions = Arrays.asList(requestedPermissions);
            if (reqPermissions.contains(permission)) {

                CameraApp item = new CameraApp();
                String label = packageInfo.applicationInfo.loadLabel(pm).toString();
                if (!TextUtils.isEmpty(label)) {
                    item.setName(label);
                } else {
                    item.setName("");
                }
                item.setPackageName(packageInfo.packageName);
                item.setInternetRequested(false);

                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    item.setSystemApp(true);
                }



                if (reqPermissions.contains("android.permission.INTERNET")) {
                    item.setInternetRequested(true);
                }



                // True when the PackageManager returns a launch intent for the package, meaning it
                // has an activity that can be started as its entry point.
                boolean launchable = false;
                if (pm.getLaunchIntentForPackage(item.getPackageName()) != null) {
                    launchable = true;
                }
                item.setLaunchable(launchable);

                appItems.add(item);
            }
        }
    }

    /**
     * Same checks as the launchable variant, but without the launcher test; instead each match
     * gets service data from fillServiceInfo, which asks ActivityManager for running services once
     * per matching package.
     */
    public void addAppsRequestingPermissionWithServices(ArrayList<CameraApp> appItems,
                                                        String permission, ActivityManager activityManager) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(
                PackageManager.GET_PERMISSIONS);


        for (PackageInfo packageInfo : packages) {
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions == null) {
                continue;
            }

            List<String> reqPermissions = Arrays.asList(requestedPermissions);
            if (reqPermissions.contains(permission)) {

                CameraApp item = new CameraApp();
                String label = packageInfo.applicationInfo.loadLabel(pm).toString();
                if (!TextUtils.isEmpty(label)) {
                    item.setName(label);
                } else {
                    item.setName("");
                }
                item.setPackageName(packageInfo.packageName);
                item.setInternetRequested(false);

                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    item.setSystemApp(true);
                }



                if (reqPermissions.contains("android.permission.INTERNET")) {
                    item.setInternetRequested(true);
                }



                // Runs before the add, so the item enters the list with its service counts already
                // filled.
                fillServiceInfo(item, item.getPackageName(), activityManager);

                appItems.add(item);
            }
        }
    }

    /**
     * Returns the system label, or "(unknown)" when the package is not installed, so the result is
     * never null.
     */
    public String getAppLabel(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {

        }

        return (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)").toString();
    }

    /**
     * Returns null, not an empty list, both when the package declares no services and when it is
     * not installed, so callers must check for null. A non-empty result is a new ArrayList built
     * from the services array.
     */
    public ArrayList<ServiceInfo> getServiceInfos(String packageName) {
        PackageManager pmanager = context.getPackageManager();
        ServiceInfo serInfo[] = null;

        try {
            PackageInfo packageInfo =
                    pmanager.getPackageInfo(packageName, PackageManager.GET_SERVICES);


            serInfo = packageInfo.services;

            if (serInfo == null) {
                return null;
            }

            if (serInfo.length == 0) {
                return null;
            }
            return new ArrayList<ServiceInfo>(Arrays.asList(serInfo));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;

    }

}
