/*
 * Polls once a second for the foreground app and, through a handler, blocks the camera for some
 * results. start reads up to four configured apps from preferences into entries, ends any earlier
 * polling, and schedules checkTask on a single-thread executor. checkTask runs on that executor
 * thread and passes its verdict to handler as a message whose what is codeActive or codeIdle. stop
 * shuts the executor down with a bounded wait, and the handler drops every verdict while the
 * notifier reports an auto-block alarm.
 */
package com.dalralin.camerablockerantispyware.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalralin.camerablockerantispyware.CameraBlockerApp;
import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.model.NamedEntry;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;
import com.dalralin.camerablockerantispyware.traffic.AppTag;
import com.dalralin.camerablockerantispyware.traffic.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CameraWatcher {
    /**
     * Message what values sent from checkTask to handler; only codeActive can lead to blocking the
     * camera.
     */
    private final int codeActive = 1;
    private final int codeIdle = 0;
    /**
     * Apps read by buildEntries and given to the foreground detector on every tick; rebuilt on
     * each start.
     */
    private ArrayList<CameraApp> entries;
    private ScheduledExecutorService executor;
    private ForegroundAppDetector foregroundAppDetector;
    private Handler handler;
    /**
     * Written from the executor thread in checkTask, and cleared by stop and by the handler when
     * an auto-block alarm is set.
     */
    private String lastName = "";
    private String lastDetail = "";
    private boolean paused = false;
    private String label;
    private boolean forceCheck;
    private Context appContext;
    private Runnable checkTask;
    private int counter = 0;
    private CameraBlockNotifier notifier;

    public CameraWatcher(Context context) {
        // The callback runs on the looper of the thread that builds this watcher, so that thread
        // needs a Looper, and the notifier calls run there rather than on the executor thread.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                DebugLog.log(AppTag.TAG, label + " Checking");
                // While an auto-block alarm is set, each verdict is dropped and both remembered
                // names are reset, so polling takes no block action.
                if (notifier.isAutoBlockAlarmSet()) {
                    lastName = "";
                    lastDetail = "";
                    return true;
                }

                if (msg.what == codeActive) {
                    // Checking isCameraBlocked first means codeActive ticks, one per second,
                    // block, broadcast and stop the service only once until the camera is
                    // unblocked.
                    if (!notifier.isCameraBlocked()) {
                        notifier.blockCamera();
                        notifier.sendBlockUpdateBroadcast(false, false, "", true);
                        notifier.stopAccessManagerService();
                    }
                } else {

                    onIdle();
                }
                return true;
            }
        });
        checkTask = new Runnable() {
            public void run() {
                NamedEntry entry = new NamedEntry();
                // The detector result picks the message: 1 sends codeIdle and keeps entry.name as
                // lastName, 0 sends codeActive, and any other value sends codeActive only if an
                // activity of the app has started; for example, result 2 with no activity sends
                // nothing.
                int result = foregroundAppDetector.getForegroundApp(entries, entry);
                if (result == 1) {
                    Message message = new Message();
                    message.what = codeIdle;
                    lastName = entry.name;
                    handler.sendMessage(message);
                } else if (result == 0) {
                    Message message = new Message();
                    message.what = codeActive;
                    handler.sendMessage(message);
                } else if (!CameraBlockerApp.isAnyActivityStarted()) {
                    // no activity of the app is running: nothing to report
                } else {
                    Message message = new Message();
                    message.what = codeActive;
                    handler.sendMessage(message);
                }
            }
        };
        this.appContext = context;
        this.foregroundAppDetector = new ForegroundAppDetector(context);
        this.notifier = new CameraBlockNotifier(context);
    }

    private void onIdle() {


    }

    /**
     * Adds one CameraApp per slot, first to fourth, whose status flag is on and whose stored name
     * is not empty. A slot with its flag on but an empty name is skipped. It also replaces the
     * entries field, leaving an empty list when no slot qualifies.
     */
    private ArrayList<CameraApp> buildEntries() {
        entries = new ArrayList<CameraApp>();
        AppPreferences preferences = AppPreferences.getInstance(appContext);


        if (preferences.isFirstNotificationLauncherStatus()) {
            if (!TextUtils.isEmpty(preferences.getFirstAppName())) {
                CameraApp entry = new CameraApp();
                entry.setName(preferences.getFirstAppName());
                entry.setPackageName(preferences.getFirstAppPackage());
                entries.add(entry);
            }
        }

        if (preferences.isSecondNotificationLauncherStatus()) {
            if (!TextUtils.isEmpty(preferences.getSecondAppName())) {
                CameraApp entry = new CameraApp();
                entry.setName(preferences.getSecondAppName());
                entry.setPackageName(preferences.getSecondAppPackage());
                entries.add(entry);
            }
        }
        if (preferences.isThirdNotificationLauncherStatus()) {
            if (!TextUtils.isEmpty(preferences.getThirdAppName())) {
                CameraApp entry = new CameraApp();
                entry.setName(preferences.getThirdAppName());
                entry.setPackageName(preferences.getThirdAppPackage());
                entries.add(entry);
            }
        }
        if (preferences.isForthNotificationLauncherStatus()) {
            if (!TextUtils.isEmpty(preferences.getFourthAppName())) {
                CameraApp entry = new CameraApp();
                entry.setName(preferences.getFourthAppName());
                entry.setPackageName(preferences.getFourthAppPackage());
                entries.add(entry);
            }
        }


        return entries;
    }

    public boolean start(String label, boolean force) {
        this.label = label;
        this.forceCheck = force;
        entries = buildEntries();

        // stop runs before any check, so a start that returns false still ends earlier polling.
        stop();

        if (entries.size() > 0) {
            // Polling is not started without usage stats access, and false is returned.
            if (!AppUtils.hasUsageStatsAccess(appContext)) {
                return false;
            }
            executor = Executors.newSingleThreadScheduledExecutor();
            // The first check runs at once, then every 1000 ms. With fixed-rate scheduling on one
            // thread, a slow run delays the next one instead of overlapping it.
            executor.scheduleAtFixedRate(checkTask, 0, 1000, TimeUnit.MILLISECONDS);
            return true;
        }

        return false;
    }


    public void stop() {
        // lastName is cleared even when no executor exists.
        lastName = "";
        if (executor != null) {
            executor.shutdown();
            DebugLog.log(AppTag.TAG, label + " Shutdown" + executor.isShutdown());
            DebugLog.log(AppTag.TAG, label + " Terminated" + executor.isTerminated());
            try {
                // Waits up to one second for a running check, then interrupts it with shutdownNow
                // and waits one more second, so stop can block its caller for about two seconds.
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                        System.err.println("Pool did not terminate");
                    } else {

                        DebugLog.log(AppTag.TAG, label + " Terminated");
                    }

                }
                DebugLog.log(AppTag.TAG, label + " Terminated" + executor.isTerminated());
            } catch (InterruptedException ie) {

                // If the caller is interrupted while waiting, the executor is forced down and the
                // interrupt flag is restored for the caller.
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

}
