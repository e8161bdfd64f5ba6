/*
 * Decides which app is in the foreground and whether it is one of a given list of CameraApps.
 * getForegroundApp picks the source by platform level: usage statistics on Lollipop or later, the
 * running-task list before that. Both paths return 1 and write the matched app's name into the
 * NamedEntry when the foreground package is in the list, -1 when it is this app itself, and 0
 * otherwise.
 */
package com.dalralin.camerablockerantispyware.monitor;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.model.NamedEntry;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ForegroundAppDetector {
    private Context context;
    /**
     * Fetched once in the constructor; only the running-task path uses it.
     */
    private ActivityManager activityManager;

    public ForegroundAppDetector(Context context) {
        this.context = context;
        activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * The candidate is the package used most recently over the last 1,000,000 ms (about 16.7
     * minutes). It counts as foreground only if the last usage event of the last 100,000 ms (100
     * seconds) is a MOVE_TO_FOREGROUND for that same package. Without usage access granted the
     * stats come back empty and the result is 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private int getForegroundAppFromUsageStats(ArrayList<CameraApp> cameraApps,
                                               NamedEntry detectedCurrentApp) {
        UsageStatsManager usage = (UsageStatsManager)
                context.getSystemService(Context.USAGE_STATS_SERVICE);

        long currentTime = System.currentTimeMillis();
        List<UsageStats> stats = usage.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 1000,
                currentTime);

        if (stats != null && stats.size() > 0) {
            // Sort the stats by the last time used
            SortedMap<Long, UsageStats> sortedStats = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                // Keyed by last-used time, so two packages with the same time leave only the later
                // one in the map; lastKey then picks the newest.
                sortedStats.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (sortedStats != null && !sortedStats.isEmpty()) {
                String packageName = sortedStats.get(sortedStats.lastKey())
                        .getPackageName();

                // Walk to the most recent usage event
                UsageEvents uEvents = usage.queryEvents(currentTime - 1000 * 100,
                        currentTime);
                UsageEvents.Event event = new UsageEvents.Event();
                // One Event object is reused, so after the loop it holds the last event in the
                // window.
                while (uEvents.hasNextEvent()) {
                    uEvents.getNextEvent(event);
                }

                boolean isForeground = false;
                if (packageName.equals(event.getPackageName())) {
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        isForeground = true;
                    }
                }
                if (!TextUtils.isEmpty(packageName)) {
                    // Checked before the foreground test, so this app gives -1 even when the last
                    // event does not confirm it is in the foreground.
                    if (packageName.equals(context.getPackageName())) {
                        return -1;
                    }

                    if (isForeground) {
                        for (CameraApp app : cameraApps) {
                            if (app.getPackageName().equals(packageName)) {
                                detectedCurrentApp.name = app.getName();
                                return 1;
                            }
                        }
                    }
                }
            }
        } else {
            Log.i("Package", "");
        }

        return 0;
    }

    /**
     * On Lollipop and later getRunningTasks is limited to the caller's own tasks; getForegroundApp
     * sends those versions to the usage-stats path instead.
     */
    public int getForegroundAppFromRunningTasks(ArrayList<CameraApp> cameraApps,
                                                NamedEntry detectedCurrentApp) {
        // The first in the list of RunningTasks is always the foreground task.
        ActivityManager.RunningTaskInfo foregroundTask = activityManager.
                getRunningTasks(1).get(0);
        String packageName = foregroundTask.topActivity
                .getPackageName();

        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }

        if (!TextUtils.isEmpty(packageName)) {
            if (packageName.equals(context.getPackageName())) {
                return -1;
            }

            // Linear scan in which the first CameraApp with an equal package name wins.
            for (CameraApp app : cameraApps) {
                if (app.getPackageName().equals(packageName)) {
                    detectedCurrentApp.name = app.getName();
                    return 1;
                }
            }

        }
        return 0;
    }

    public int getForegroundApp(ArrayList<CameraApp> cameraApps,
                                NamedEntry detectedCurrentApp) {
        if (AppUtils.isLollipopOrLater()) {
            return getForegroundAppFromUsageStats(cameraApps, detectedCurrentApp);
        } else {
            return getForegroundAppFromRunningTasks(cameraApps, detectedCurrentApp);
        }
    }
}
