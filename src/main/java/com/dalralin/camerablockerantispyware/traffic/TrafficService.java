/*
 * Logs device-wide traffic at intervals. startMonitoring runs the service once now, and
 * scheduleMonitoring arms one wake-up alarm that runs it 15 minutes later. Each run compares a
 * fresh TrafficSnapshot with the one the previous run kept in a static field. The service accepts
 * no binding and stops itself at the end of every run.
 */
package com.dalralin.camerablockerantispyware.traffic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

/**
 * Each run takes a device-wide TrafficSnapshot, logs the bytes sent and received since the previous
 * run, keeps the snapshot for the next run and stops.
 */
public class TrafficService extends Service {

    /**
     * Static, so it lives only as long as the process; the first run after a process start has
     * nothing to compare and logs no delta.
     */
    private static TrafficSnapshot previousSnapshot;

    public static void startMonitoring(Context context) {
        context.startService(new Intent(context, TrafficService.class));
    }

    /**
     * The alarm fires 15 minutes from now, and any earlier alarm with request code 1007 is
     * replaced.
     */
    public static void scheduleMonitoring(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 15);

        Intent intent = new Intent(context, TrafficService.class);
        // The same request code and target intent give back the same PendingIntent, so the cancel
        // below reaches an alarm set by an earlier call.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1007, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // From KitKat on, set() may be deferred by the system, so setExact keeps the 15-minute
        // mark.
        if (AppUtils.isKitKatOrLater()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TrafficSnapshot snapshot = new TrafficSnapshot();
        if (previousSnapshot != null) {
            DebugLog.log(AppTag.TAG, "Traffic sent " + (snapshot.getTxBytes() - previousSnapshot.getTxBytes())
                    + " B, received " + (snapshot.getRxBytes() - previousSnapshot.getRxBytes()) + " B");
        }
        previousSnapshot = snapshot;
        stopSelf();
        return START_NOT_STICKY;
    }
}
