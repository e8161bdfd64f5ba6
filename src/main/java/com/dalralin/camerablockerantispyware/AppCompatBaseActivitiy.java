/*
 * Base activity that, in onCreate, applies a saved language, colours the status bar, and prepares
 * shared state: preferences, the device policy manager and the admin component for
 * DeviceAdminMainReceiver. Camera blocking and camera status checks go through the device policy
 * manager and act only while that admin is active. A banner AdView is paused, resumed and
 * destroyed with the activity and is visible only when the network is up and the in-app flag is
 * false. An interstitial must be initialised and loaded before it can be shown. Activity results
 * go to one pending fragment when one is set.
 */
package com.dalralin.camerablockerantispyware;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.monitor.CameraBlockNotifier;
import com.dalralin.camerablockerantispyware.receivers.DeviceAdminMainReceiver;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses must call super.onCreate before using appPrefs, devicePolicyManager, adminComponent
 * or any helper that reads them, because all of these stay null until that call.
 */
@SuppressLint("NewApi")
public abstract class AppCompatBaseActivitiy extends AppCompatActivity
        implements View.OnClickListener {


    /**
     * Static, so every instance of this class shares one request object; releaseInterstitialAd
     * clears it for all of them, and initInterstitialAd builds a new one.
     */
    private static AdRequest interstitialAdRequest;
    private InterstitialAd interstitialAdLoader;
    public ActionBar actionBar;
    protected Toolbar toolbar;
    // app ads
    protected AdView adView;
    protected AppPreferences appPrefs;
    protected ArrayList<CameraApp> appStatistics;
    protected DevicePolicyManager devicePolicyManager;
    protected ComponentName adminComponent;
    /**
     * Choose which fragment receives onActivityResult. An id above 0 takes priority over the tag.
     * An id of 0 with a null or empty tag means no fragment is picked here.
     */
    private int pendingFragmentId = 0;
    private String pendingFragmentTag = null;

    static {
        // Runs once when the class loads, so vector drawables referenced from resources work in
        // every subclass before any of them inflate a layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /*
      Enable camera blocker
     */
    protected void blockCamera() {
        // With the admin inactive the call is skipped silently and no event is logged, so the
        // camera state stays as it was.
        if (isAdminActive()) {
            devicePolicyManager.setCameraDisabled(adminComponent, true);
            logEvent("camera_blocked");
        }
    }

    /*
     Unblock camera
    */
    protected void unblockCamera() {
        // Same guard as blockCamera: nothing changes and nothing is logged unless the admin is
        // active.
        if (isAdminActive()) {
            devicePolicyManager.setCameraDisabled(adminComponent, false);
            logEvent("camera_unblocked");
        }
    }

    /*
     Hook for logging event
    */
    protected void logEvent(String eventName) {
    }

    protected void trackScreen(String screenName) {
    }

    /*
     Get application pkg icon
    */
    protected Drawable getAppIcon(String pkgname) {
        // Stays null when the package is not installed, so callers must handle a missing icon.
        Drawable appIcon = null;
        try {
            appIcon = getPackageManager().getApplicationIcon(pkgname);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }

    private void applyLanguage() {
        AppPreferences pref = AppPreferences.getInstance(this);
        String currentLanguage = pref.getSelectedLanguage();
        // "auto", in any letter case, leaves the system locale untouched. Any other value is
        // lower-cased and used as a language code, so "FR" becomes Locale("fr").
        if (currentLanguage.equalsIgnoreCase("auto"))
            return;
        Resources res = getResources();
// Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(currentLanguage.toLowerCase());
        // Updating the Resources here, before subclasses call setContentView, makes their layouts
        // and getString calls resolve in the chosen language.
        res.updateConfiguration(conf, dm);
    }

    private void initInterstitialAd() {
        // Each call creates a new loader and a new request; the request goes into the static field
        // and replaces any earlier one.
        interstitialAdLoader = new InterstitialAd(this);
        interstitialAdLoader.setAdUnitId(getString(R.string.adUnitId_full));
        interstitialAdRequest = new AdRequest.Builder().addTestDevice("324CCCEC36CB937687E41DABC6955221").build();
    }

    /*
     Check admin is active or not
    */
    protected boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /*
     Is camera blocked
    */
    protected boolean isCameraBlocked() {
        // Returns false whenever the admin is inactive, because the policy manager is not asked in
        // that case.
        boolean isBlocked = false;
        if (isAdminActive()) {
            isBlocked = devicePolicyManager.getCameraDisabled(adminComponent);
        }
        return isBlocked;
    }

    /*
  Check whether the camblockerantispyware package is installed
 */
    protected boolean isAppInstalled() {
        boolean installed;
        PackageManager pm = getPackageManager();
        try {
            // Only the outcome of the lookup matters: success means installed,
            // NameNotFoundException means not installed, and the returned info is discarded.
            pm.getApplicationInfo("com.dalralin.camblockerantispyware", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Cancel notification
     */
    public void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }

    /*
        Update the camera block notification
    */
    protected void setScanEnabled(boolean isEnabled) {
        new CameraBlockNotifier(this).createNotification(isEnabled);
    }

    /*
     Reset admin notification scan
    */
    protected void resetScan() {
        // Cancels notification id 1 first, then posts the default notification from
        // CameraBlockNotifier.
        cancelNotification(this, 1);
        startScan();
    }

    /*
     Setup toolbar with titel
    */
    protected void setupToolbar(String title, String subtitle) {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title comes from the subtitle argument, and only when it is non-empty;
        // otherwise the title is left unchanged. Up navigation is always enabled, and
        // onOptionsItemSelected turns that button into onBackPressed.
        if (!TextUtils.isEmpty(subtitle)) {
            getSupportActionBar().setTitle(subtitle);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setupToolbarTitle(String title) {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }
    }

    protected void startScan() {
        new CameraBlockNotifier(this).createDefaultNotification();
    }

    protected void loadAdView() {
        // The subclass layout needs a view with id addView. A banner is requested only when the
        // network is connected and the in-app flag is false; otherwise the banner is hidden.
        adView = findViewById(R.id.addView);
        if (AppUtils.isNetworkConnected(this) && appPrefs.isInAppDone() == false) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("2A2AEE8774A24D9F9B0A2171783C02A7").build();
            if (adRequest != null) {
                adView.loadAd(adRequest);
            }
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    public void initAndLoadInterstitial() {
        initInterstitialAd();
        // The request must exist before loading, so init always runs first; calling this after
        // releaseInterstitialAd recreates both objects.
        interstitialAdLoader.loadAd(interstitialAdRequest);
    }

    public void showInterstitialAd() {
        // Does nothing when the loader was never created, has been released, or has not finished
        // loading.
        if (interstitialAdLoader != null && interstitialAdLoader.isLoaded()) {
            interstitialAdLoader.show();
        }
    }

    public void releaseInterstitialAd() {
        interstitialAdLoader = null;
        interstitialAdRequest = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to a single fragment. The id is used when above 0, otherwise a non-empty tag.
        // If no such fragment matches, super hands the result to the fragment that asked for it.
        Fragment f = null;

        if (pendingFragmentId > 0) {
            f = getSupportFragmentManager().findFragmentById(pendingFragmentId);
        } else if (pendingFragmentTag != null && !pendingFragmentTag.equalsIgnoreCase("")) {
            f = getSupportFragmentManager().findFragmentByTag(pendingFragmentTag);
        }

        if (f != null) {
            // super is skipped in this branch, so the matched fragment gets the result only
            // through this call.
            f.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply any selected language if exist
        applyLanguage();
        // Status bar colouring needs API 21 or later; earlier versions keep the theme's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ResourcesCompat.getColor(getResources(),R.color.ColorPrimaryDark,null));
        }
        appPrefs = AppPreferences.getInstance(this);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // isAdminActive and the camera policy calls all check against this component.
        adminComponent = new ComponentName(this, DeviceAdminMainReceiver.class);
        // Read before subclasses install their toolbar, and neither setupToolbar nor
        // setupToolbarTitle updates it, so it holds whatever action bar existed at this point.
        actionBar = getSupportActionBar();
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Every item is reported as handled, so items not matched here are consumed and go no
        // further.
        return true;
    }

    @Override
    protected void onPause() {
        // Pause the AdView.
        if (adView != null) {
            // Paused before super.onPause, and resumed after super.onResume below, so the banner
            // follows the activity's lifecycle order.
            adView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is recomputed on each resume because the network or the in-app flag can
        // change while the activity is paused. This is skipped until loadAdView has assigned
        // adView.
        if (adView != null) {
            adView.resume();
            int visibility = View.GONE;
            if (AppUtils.isNetworkConnected(this) && appPrefs.isInAppDone() == false) {
                visibility = View.VISIBLE;
            }
            adView.setVisibility(visibility);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // These overrides only pass their arguments to super and add no behaviour.
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    @Deprecated
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
                                           Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    @Deprecated
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
                                           Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }
}
