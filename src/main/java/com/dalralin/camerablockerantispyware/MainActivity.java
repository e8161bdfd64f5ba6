/*
 * Main screen of the camera blocker. A toggle blocks or unblocks the camera through the device
 * policy manager, and asks for device admin rights first when they are missing. The uninstall
 * button removes admin rights before it opens the system uninstaller. Code-driven toggle changes
 * go through updateToggleUi, which detaches the checked-change listener, so only user taps and
 * deliberate setChecked calls reach blockCamera or unblockCamera. A RecyclerView drawer routes
 * taps through RecyclerItemClickListener to other screens or to share, feedback and store actions.
 * Lifecycle hooks do nothing until the privacy policy is accepted, register two local broadcast
 * receivers between onStart and onStop, and react to intent extras in both onCreate and
 * onNewIntent.
 */
package com.dalralin.camerablockerantispyware;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalralin.camerablockerantispyware.adapter.DrawerAdapter;
import com.dalralin.camerablockerantispyware.dialog.CallbackDialog;
import com.dalralin.camerablockerantispyware.dialog.OkDialog;
import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.monitor.AppPermissionScanner;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;
import com.dalralin.camerablockerantispyware.traffic.TrafficService;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

/*
 * MainActivity is composed of:
 * ToggleButton to on/off the camera.
 * Button to give the option to uninstal the application.
 * A toggle of camera.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatBaseActivitiy implements CompoundButton.OnCheckedChangeListener {
    private ToggleButton cameraBlockToggle;
    private TextView uninstallButton;

    private DrawerAdapter drawerAdapter;
    private RecyclerView drawerList;
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    RecyclerView.LayoutManager layoutManager;

    private TextView cameraStatusText;

    /**
     * Request codes passed to startActivityForResult; onActivityResult branches only on
     * adminRequestCode.
     */
    private final int adminRequestCode = 111;
    private final int uninstallRequestCode = 123;
    /**
     * At most one of these two dialogs is kept showing. Each show method first dismisses and
     * clears the other, and returns early if its own dialog is already visible.
     */
    private AlertDialog singleTapOffDialog, widgetOffDialog;

    /**
     * Must run after setContentView, because every view here comes from findViewById on the
     * inflated layout.
     */
    private void initViews() {
        cameraBlockToggle = findViewById(R.id.btnCameraBlock);
        uninstallButton = findViewById(R.id.btnUnInstall);
        uninstallButton.setOnClickListener(this);
        cameraBlockToggle.setOnCheckedChangeListener(this);

        cameraStatusText = findViewById(R.id.tvCameraStatus);


        drawerAdapter = new DrawerAdapter(this);
        drawerList = findViewById(R.id.listViewDrawer);
        drawerList.setAdapter(drawerAdapter);
        layoutManager = new LinearLayoutManager(this);
        drawerList.setLayoutManager(layoutManager);
        // Drawer taps arrive with a position. Position 0 only closes the drawer. Every other
        // position is shifted down by one, so index 0 is the first row that does something.
        drawerList.addOnItemTouchListener(new RecyclerItemClickListener(this, drawerList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                drawerLayout.closeDrawer(GravityCompat.START);

                if (position == 0) return;
                final int index = position - 1;
                // The action runs 300 ms after the tap, on the main thread, after the
                // drawerLayout.closeDrawer call above.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a tap on position 3 gives index 2 and opens AutoBlockActivity.
                        // An index outside 0 to 6 matches no case and does nothing.
                        switch (index) {
                            case 0: {
                                startActivity(new Intent(MainActivity.this, ApplicationListActivity.class));
                                break;
                            }
                            case 1:
                                startActivity(new Intent(MainActivity.this, NotificationActivity.class));
                                break;
                            case 2:
                                startActivity(new Intent(MainActivity.this, AutoBlockActivity.class));
                                break;
                            case 3:
                                shareApp();
                                break;
                            case 4:
                                sendFeedback();
                                break;
                            case 5:
                                openPlayStore();
                                break;
                            case 6:
                                startActivity(new Intent(MainActivity.this, AboutUsListActivity.class));
                                break;
                        }
                    }
                }, 300);


            }
        }));

        drawerLayout = findViewById(R.id.DrawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Calling syncState after attaching the toggle makes the toolbar's drawer indicator match
        // the drawer's current open or closed state.
        drawerToggle.syncState();



    }

    /**
     * Pairs with confirmUninstall and runs on the admin-disabled local broadcast registered in
     * onStart. It hides that method's progress dialog and turns the toggle off if blocking no
     * longer holds. It then opens the system uninstall screen for this package.
     */
    private BroadcastReceiver adminStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.dismissProgress();
            refreshState();
            startScan();
            if (!isAdminActive() || !isCameraBlocked())
                updateToggleUi(false);


            // Called unconditionally, so every delivery of this broadcast leads to the uninstall
            // prompt.
            uninstallPackage(getPackageName());
        }
    };

    /**
     * On the notification-updated broadcast, the toggle shows on only when admin rights are active
     * and the camera is reported blocked.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isRunning = isAdminActive() && isCameraBlocked();
            updateToggleUi(isRunning);
        }
    };

    private void sendFeedback() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps, with a fixed subject
        // and a prefilled template body.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Camera Blocker - Anti Spyware");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Suggestion:\n\nIssue:\n\nImprovement:");
        startActivity(Intent.createChooser(emailIntent, "Send Feedback..."));
    }

    private void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text is the description string, a newline, then the link string with the
        // package name appended directly, so the link string must end just before the package id.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_share_desc) + "\n" + getString(R.string.text_share_link) + getPackageName());
        startActivity(Intent.createChooser(sendIntent, getString(R.string.text_share_app_using)));
    }

    /**
     * Same rule as notificationReceiver, written with early returns: the toggle is on only if
     * admin is active and the camera is blocked, and off in every other case.
     */
    private void syncCameraState() {
        refreshState();
        if (!isAdminActive()) {
            updateToggleUi(false);
            return;
        }
        if (!isCameraBlocked()) {
            updateToggleUi(false);
            return;
        }
        updateToggleUi(true);

    }

    /**
     * Active device admins cannot be uninstalled, so admin rights are revoked first. The toggle is
     * unchecked with its listener detached, so unblockCamera does not run. The progress dialog
     * stays up until adminStateReceiver dismisses it.
     */
    private void confirmUninstall() {
        if (!isAdminActive())
            return;
        devicePolicyManager.removeActiveAdmin(adminComponent);
        cameraBlockToggle.setOnCheckedChangeListener(null);
        cameraBlockToggle.setChecked(false);
        cameraBlockToggle.setOnCheckedChangeListener(this);
        AppUtils.showProgress(MainActivity.this, getString(R.string.text_please_wait), getString(R.string.text_disable_protection), false);
    }

    /**
     * Runs when the user declines admin rights, either in the explanation dialog or on the system
     * admin screen. It stores protection as off and resets the toggle. unblockCamera then returns
     * at once while admin is inactive.
     */
    private void onAdminCancelled() {
        appPrefs.setCamProtectionOn(false);
        updateToggleUi(false);
        unblockCamera();
    }

    private void refreshState() {
    }

    private void showSingleTapOffDialog() {
        if (widgetOffDialog != null && widgetOffDialog.isShowing()) {
            widgetOffDialog.dismiss();
            widgetOffDialog = null;
        }
        if (singleTapOffDialog != null && singleTapOffDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_single_tap_is_off);
        // This button opens NotificationActivity without the cart extra.
        builder.setPositiveButton(getString(R.string.text_take_me), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openNotifications(false);
                // Reads the field at click time; it is assigned from builder.show() below.
                singleTapOffDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.text_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });

        singleTapOffDialog = builder.show();
    }

    /**
     * Unlike the single-tap dialog, this one has only a positive button, and that button opens
     * NotificationActivity with the cart extra set.
     */
    private void showWidgetOffDialog() {
        if (singleTapOffDialog != null && singleTapOffDialog.isShowing()) {
            singleTapOffDialog.dismiss();
            singleTapOffDialog = null;
        }
        if (widgetOffDialog != null && widgetOffDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_widget_is_off);
        builder.setTitle(R.string.text_cam_blocker_pro);
        builder.setIcon(R.mipmap.app_launcher);
        builder.setPositiveButton(getString(R.string.text_see_more), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openNotifications(true);
                widgetOffDialog.dismiss();
            }
        });

        widgetOffDialog = builder.show();

    }

    /**
     * Central way to set the toggle from code. Removing the listener around setChecked stops
     * onCheckedChanged from running, which would otherwise save the preference and block or
     * unblock the camera again. The status string is parsed as HTML before display.
     */
    private void updateToggleUi(boolean on) {
        cameraBlockToggle.setOnCheckedChangeListener(null);
        cameraBlockToggle.setChecked(on);
        cameraBlockToggle.setOnCheckedChangeListener(this);
        String statusText = getString(on ? R.string.camera_block : R.string.camera_unblock);
        cameraStatusText.setText(Html.fromHtml(statusText));
    }

    /**
     * The is_clicked_on_cart extra is set from the widget dialog and the buy menu item, but not
     * from the single-tap dialog.
     */
    private void openNotifications(boolean fromCart) {
        Intent intent = new Intent(this, NotificationActivity.class);
        if (fromCart) intent.putExtra("is_clicked_on_cart", true);
        startActivity(intent);
    }

    /*
     * Uninstalling a package.
     */
    public void uninstallPackage(String packageName) {

        // A null name is skipped. An exception while launching the uninstaller is only printed, so
        // the screen stays as it was.
        try {
            if (packageName != null) {
                Intent i = new Intent(Intent.ACTION_DELETE);
                i.setData(Uri.parse("package:" + packageName));
                startActivityForResult(i, uninstallRequestCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void unblockCamera() {
        // Without admin rights the camera cannot be re-enabled here, so the toggle, scan and event
        // log are left untouched.
        if (!isAdminActive())
            return;
        devicePolicyManager.setCameraDisabled(adminComponent, false);
        updateToggleUi(false);
        startScan();
        logEvent("camera_unblocked");
    }

    @Override
    protected void blockCamera() {
        // Without admin rights nothing is blocked yet. The request flow ends in onActivityResult,
        // which calls this method again once rights are granted.
        if (isAdminActive()) {
            devicePolicyManager.setCameraDisabled(adminComponent, true);
            updateToggleUi(true); //on success
            startScan();
            logEvent("camera_blocked");
        } else {
            requestAdminPermission();
        }
    }

    /**
     * Open Play Store
     */
    protected void openPlayStore() {
        final String appPackageName = getPackageName();
        try {
            // The market scheme targets the store app. If no app handles it,
            // ActivityNotFoundException switches to the web store page for the same package id.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
    }


    protected void requestAdminPermission() {
        // Shows no dialog when rights already exist. Confirm opens the system add-admin screen
        // with an explanation text, and its outcome returns to onActivityResult under
        // adminRequestCode. Dismissing the dialog counts as a refusal through onAdminCancelled.
        if (isAdminActive()) return;
        new CallbackDialog(this, 0, R.string.text_admin_permission, R.string.text_continue, R.string.text_cancel) {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, MainActivity.this.getResources().getString(R.string.text_admin_description));
                MainActivity.this.startActivityForResult(intent, adminRequestCode);
            }

            @Override
            public void onDismissed() {
                onAdminCancelled();
            }
        }.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Three outcomes. Granted and actually active: blocks and saves protection on. OK but
        // still inactive: saves it off and resets the toggle. Any other result is treated as a
        // cancellation.
        if (adminRequestCode == requestCode) {

            if (resultCode == RESULT_OK) {
                if (isAdminActive()) {
                    blockCamera();
                    appPrefs.setCamProtectionOn(true);
                } else {
                    appPrefs.setCamProtectionOn(false);
                    updateToggleUi(false);
                }

            } else {
                onAdminCancelled();
            }
        }

    }

    @Override
    public void onBackPressed() {

        // An open drawer consumes the back press by closing, so back leaves the activity only when
        // the drawer is shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    // ToggleButton on change listene. It checks the on and off state of the button.
    @Override
    public void onCheckedChanged(CompoundButton btn, boolean state) {
        // Only the camera toggle is handled. The preference is saved before the action, so a
        // refused admin request later overwrites it with false through onAdminCancelled or
        // onActivityResult.
        switch (btn.getId()) {
            case R.id.btnCameraBlock: {
                appPrefs.setCamProtectionOn(state);
                if (state) blockCamera();
                else unblockCamera();
            }
        }
    }

    // Intial onClick listener from the OnClickListener.
    // It's specifically implemented to know which view is clicked.
    @Override
    public void onClick(View v) {

        // With admin active, the admin is removed first and the uninstaller waits for
        // adminStateReceiver. Without admin, the uninstaller opens straight away.
        switch (v.getId()) {
            case R.id.btnUnInstall:
                if (isAdminActive()) confirmUninstall();
                else uninstallPackage(getPackageName());
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        // Until the privacy policy popup has been accepted, this activity hands off to
        // PolicyActivity and finishes before any views are set up.
        boolean agree = AppPreferences.getInstance(this).isPrivacyPolicyPopupShown();
        if (!agree) {
            Intent i = new Intent(this, PolicyActivity.class);
            startActivity(i);
            finish();
            return;
        }
        setupToolbarTitle(getString(R.string.title_actbar));
        initViews();

        // At most one branch runs, and the same dispatch is repeated in onNewIntent, so both must
        // change together. For activate_admin, setChecked keeps the listener attached, so
        // onCheckedChanged runs and blockCamera starts the admin request.
        if (getIntent().getBooleanExtra("is_single_tap_off", false)) {
            if (!appPrefs.isSingleTapBlockOn())
                showSingleTapOffDialog();
        } else if (getIntent().getBooleanExtra("activate_admin", false)) {
            if (!isAdminActive()) {
                cameraBlockToggle.setChecked(true);
            }
        } else if (getIntent().getBooleanExtra("single_tap_widget_off", false)) {
            showWidgetOffDialog();
        }
        trackScreen("Main Screen");

        loadAdView();

        // The info dialog is shown once. Only onOk stores the flag that skips it later, and
        // isAppInstalled chooses which of the two messages appears.
        boolean isShown = AppPreferences.getInstance(this).isOldAppInfoDialog();
        if(!isShown) {
            if(isAppInstalled()) {
                new OkDialog(this, R.string.text_not_supported, R.string.text_old_version_exists, false) {
                    @Override public void onOk() {
                        AppPreferences.getInstance(MainActivity.this).setOldAppInfoDialog(true);
                    }
                }.show();
            } else {
                new OkDialog(this, R.string.text_not_supported, R.string.text_new_version_info, false) {
                    @Override public void onOk() {
                        AppPreferences.getInstance(MainActivity.this).setOldAppInfoDialog(true);
                    }
                }.show();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem buyItem = menu.findItem(R.id.action_buy);
        // Hides the buy item after a completed purchase. onResume calls invalidateOptionsMenu, so
        // this check reruns each time the screen returns to the foreground.
        boolean isBought = appPrefs.isInAppDone();
        if (isBought) buyItem.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so getIntent below sees the new extras rather than
        // the launch intent.
        setIntent(intent);
        if (getIntent().getBooleanExtra("is_single_tap_off", false)) {
            if (!appPrefs.isSingleTapBlockOn())
                showSingleTapOffDialog();
        } else if (getIntent().getBooleanExtra("activate_admin", false)) {
            if (!isAdminActive()) {
                cameraBlockToggle.setChecked(true);
            }
        } else if (getIntent().getBooleanExtra("single_tap_widget_off", false)) {
            showWidgetOffDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_buy) {
            openNotifications(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This work repeats each time the activity becomes visible, but only after the policy is
        // accepted. The receivers registered here are removed in onStop, so they listen only while
        // the activity is started.
        if (AppPreferences.getInstance(this).isPrivacyPolicyPopupShown()) {
            // refreshes state
            syncCameraState();
            LocalBroadcastManager.getInstance(this).registerReceiver(adminStateReceiver, new IntentFilter("com.dalralin.camerablockerantispyware.ACTION_ADMIN_STATE_CHANGED_DISABLE"));
            // The count of apps requesting CAMERA is computed on the main thread at every start.
            // The full CameraApp list is built on a background thread only on Oreo or later and
            // only when none is stored, so it is filled once and then reused.
            int cameraApps = new AppPermissionScanner(this).countAppsRequestingPermission("android.permission.CAMERA");
            appPrefs.setAppCameraCount(cameraApps);
            if (AppUtils.isOreoOrLater() && (appPrefs.getCameraApps() == null || appPrefs.getCameraApps().size() == 0)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<CameraApp> cameraApps = new ArrayList<>();
                        AppPermissionScanner appPermissionScanner = new AppPermissionScanner(MainActivity.this);
                        appPermissionScanner.addAppsRequestingPermission(cameraApps, "android.permission.CAMERA",
                                (ActivityManager) getSystemService(ACTIVITY_SERVICE));
                        appPrefs.setCameraApps(cameraApps);
                    }
                }).start();
            }
            setScanEnabled(false);
            LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("com.dalralin.camerablockerantispyware.ACTION_NOTFICATION_UPDATED"));
            TrafficService.startMonitoring(this);
            TrafficService.scheduleMonitoring(this);
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adminStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onStop();
    }

    /**
     * Turns raw touches into item clicks. onInterceptTouchEvent feeds the gesture detector only
     * while the touch is over a child, and reports a click on the finger lift when onSingleTapUp
     * returns true, passing the adapter position. A long press uses the same callback but passes
     * the layout position.
     */
    static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private OnItemClickListener itemClickListener;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {

            this.itemClickListener = listener;

            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemClick(child, recyclerView.getChildLayoutPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View childView = rv.findChildViewUnder(e.getX(), e.getY());

            if (childView != null && itemClickListener != null && gestureDetector.onTouchEvent(e)) {
                itemClickListener.onItemClick(childView, rv.getChildAdapterPosition(childView));
                // Returning true claims the gesture for this listener, and its empty onTouchEvent
                // ignores the events that follow.
                return true;
            }

            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Callback from RecyclerItemClickListener. The position is the adapter position for taps and
     * the layout position for long presses.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, int position);
    }
}
