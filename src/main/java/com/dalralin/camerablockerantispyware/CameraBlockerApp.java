/*
 * Counts how many of the app's activities are currently started and resumed by registering itself
 * for activity lifecycle callbacks in onCreate. The counters are static, so isAnyActivityStarted
 * can read them without an instance. It reports whether at least one activity is between onStart
 * and onStop.
 */
package com.dalralin.camerablockerantispyware;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class CameraBlockerApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static Context appContext;
    // Counters of activities currently started / resumed
    private static int startedCount = 0;
    private static int resumedCount = 0;

    public static boolean isAnyActivityStarted(){
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each start is paired with a stop, so one visible activity gives 1. During a switch it
        // can briefly read 2, because the new activity starts before the old one stops.
        startedCount ++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount ++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount --;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount --;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Registering here, at process start, means every activity created afterwards is counted
        // from zero.
        registerActivityLifecycleCallbacks(this);
    }
}
