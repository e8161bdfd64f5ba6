/*
 * Runs the notification preferences screen. onCreate binds the views, copies stored preferences
 * into the check boxes and radio buttons through updateCheckStates, then builds a popup listing
 * launchable camera-permission apps that fill up to four launcher slots. Each check-box change
 * goes through onCheckedChanged into appPrefs, and updateBlockUnblockState and
 * updateAutoBlockState re-enable or grey the dependent rows. The block and auto-block options and
 * slots two to four are gated on the in-app purchase flag, which the BillingHelper callbacks set
 * before either unlocking the features or clearing them through resetBlockSettings. The
 * usage-access radio group makes a round trip through the system usage-access settings screen and
 * back into onActivityResult.
 */
package com.dalralin.camerablockerantispyware;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inapp.billing.util.BillingCallbacks;
import com.inapp.billing.util.BillingHelper;
import com.inapp.billing.util.BillingResult;
import com.inapp.billing.util.Inventory;
import com.inapp.billing.util.Purchase;

import com.dalralin.camerablockerantispyware.adapter.NotificationAdapter;
import com.dalralin.camerablockerantispyware.choice.ChoiceDialog;
import com.dalralin.camerablockerantispyware.dialog.CallbackDialog;
import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.monitor.AppPermissionScanner;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;

import java.util.ArrayList;

/**
 * Acts as its own listener for the check boxes, the mode radio group and the billing callbacks.
 * onClick is an override and views register this activity for clicks, so the click listener type
 * comes from the base activity.
 */
public class NotificationActivity extends AppCompatBaseActivitiy implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, BillingCallbacks {
    private CheckBox notificationCheck;
    private CheckBox firstNotificationCheck;
    private CheckBox secondNotificationCheck;
    private CheckBox thirdNotificationCheck;
    private CheckBox forthNotificationCheck;
    private CheckBox blockUnblockCheck;
    private CheckBox autoBlockCheck;
    private CheckBox newAppInstallCheck;
    private TextView notifTextDesc;
    private TextView notifBlockTitle;
    private TextView notifBlockDesc;
    private TextView autoBlockTitle;
    private TextView autoBlockDesc;
    private RelativeLayout showNotificationLayout;
    private RelativeLayout blockUnblockLayout;
    private RelativeLayout autoBlockLayout;
    private RelativeLayout newAppInstallLayout;
    private ImageView firstAppIcon;
    private ImageView secondAppIcon;
    private ImageView thirdAppIcon;
    private ImageView forthAppIcon;
    private TextView firstAppLabel;
    private TextView secondAppLabel;
    private TextView thirdAppLabel;
    private TextView forthAppLabel;
    private NotificationAdapter appAdapter;
    /**
     * Screen pixel size, read from the display in onCreate after setupAppPopup. A zero here is
     * treated by showAppPopup as unknown, and it then uses the fixed fallback size.
     */
    private int height;
    private int width;
    /**
     * Fallback popup size in pixels, used only when the display metrics were not read.
     */
    private final int popupHeight = 400;
    private final int popupWidth = 300;
    /**
     * Static, so it is shared by every instance of this activity. setupAppPopup clears it before
     * building the popup and sets it once the adapter is attached, either at once or on the UI
     * thread after the background scan. Until then showAppPopup ignores taps.
     */
    private static boolean appListReady;
    ListPopupWindow appPopup;
    private TextView languageLabel;
    /**
     * Kept so showBuyProDialog can refuse to open a second copy and so the button handlers can
     * dismiss it.
     */
    private AlertDialog purchaseDialog;
    private BillingHelper billingHelper;
    /**
     * Compared against the purchased SKU and the inventory, and passed to launchPurchaseFlow.
     */
    protected final String STR_PRODUCT_ID = "frenzycoderscamerablocker";
    /**
     * Snapshot of the purchase flag taken once in onCreate. A purchase completed on this screen
     * does not update it.
     */
    private boolean isPro;
    private RadioGroup modeGroup;
    /**
     * Cached result of checkUsageAccess. updateUsageModeRadio and the auto radio handler read this
     * field instead of querying again, so checkUsageAccess must run before them.
     */
    private boolean usageAccessGranted;
    private RadioButton autoModeRadio;
    private RadioButton timeModeRadio;
    private TextView noteView;

    /**
     * The anchor must be one of the four launcher labels, because the item-click listener in
     * setupAppPopup reads the anchor's id back to decide which slot to fill. Size example: on a
     * 1080x1920 screen, the width is 1080 / 1.1 = 981.8, truncated to 981, and the height is 1920
     * / 2 = 960.
     */
    private void showAppPopup(View anchorView) {
        if (appPopup != null && appListReady) {
            appPopup.setAnchorView(anchorView);
            appPopup.setModal(true);
            if (height != 0 && width != 0) {
                appPopup.setWidth((int) (width / 1.1f));
                appPopup.setHeight(height / 2);
            } else {
                appPopup.setWidth(popupWidth);
                appPopup.setHeight(popupHeight);
            }
            appPopup.show();
        }
    }

    /**
     * Returns the display name at index in R.array.languages, or "Auto" when the index is past the
     * end. The index comes from getLanguageIndex, which returns 0 when no saved id matches, so an
     * unknown saved language shows the first entry.
     */
    private String languageName(int index) {
        String[] names = getResources().getStringArray(R.array.languages);
        if (names != null && names.length > index)
            return names[index];
        else
            return "Auto";
    }

    /**
     * Reads the id array that runs parallel to R.array.languages. Both arrays must list the
     * languages in the same order, because one index is used for both and ChoiceDialog receives
     * both.
     */
    private String languageId(int index) {
        String[] langId = getResources().getStringArray(R.array.language_id);
        if (langId != null && langId.length > index)
            return langId[index];
        else
            return "auto";
    }

    /**
     * For every check box the listener is detached, the stored value is set, and the listener is
     * reattached. Restoring state therefore never reaches onCheckedChanged, which would write the
     * value back and call startScan or setScanEnabled. Must run after the views are bound.
     */
    private void updateCheckStates() {
        // Before Jelly Bean only the note text changes; the controls are still filled from
        // preferences.
        if (!AppUtils.isJellyBeanOrLater()) {
            noteView.setText(R.string.text_notif_not_supported);
        }
        notificationCheck.setOnCheckedChangeListener(null);
        notificationCheck.setChecked(appPrefs.isNotificationIsOn());
        notificationCheck.setOnCheckedChangeListener(this);

        blockUnblockCheck.setOnCheckedChangeListener(null);
        blockUnblockCheck.setChecked(appPrefs.isSingleTapBlockOn());
        blockUnblockCheck.setOnCheckedChangeListener(this);

        autoBlockCheck.setOnCheckedChangeListener(null);
        autoBlockCheck.setChecked(appPrefs.isAutomaticCameraBlock());
        autoBlockCheck.setOnCheckedChangeListener(this);

        firstNotificationCheck.setOnCheckedChangeListener(null);
        firstNotificationCheck.setChecked(appPrefs.isFirstNotificationLauncherStatus());
        firstNotificationCheck.setOnCheckedChangeListener(this);

        secondNotificationCheck.setOnCheckedChangeListener(null);
        secondNotificationCheck.setChecked(appPrefs.isSecondNotificationLauncherStatus());
        secondNotificationCheck.setOnCheckedChangeListener(this);
        thirdNotificationCheck.setOnCheckedChangeListener(null);
        thirdNotificationCheck.setChecked(appPrefs.isThirdNotificationLauncherStatus());
        thirdNotificationCheck.setOnCheckedChangeListener(this);
        forthNotificationCheck.setOnCheckedChangeListener(null);
        forthNotificationCheck.setChecked(appPrefs.isForthNotificationLauncherStatus());
        forthNotificationCheck.setOnCheckedChangeListener(this);
        newAppInstallCheck.setOnCheckedChangeListener(null);
        newAppInstallCheck.setChecked(appPrefs.isNotificationWhenNewAppInstalled());
        newAppInstallCheck.setOnCheckedChangeListener(this);
        // These follow the setChecked calls above because the two enable-state methods read
        // notificationCheck and blockUnblockCheck through isChecked.
        updateAppLaunchers();
        updateBlockUnblockState();
        updateAutoBlockState();
        updateLanguageText();
        //calling methods for checking usage access and updating the mode radio button to proper state
        checkUsageAccess();
        updateUsageModeRadio();
    }

    private void updateLanguageText() {
        int index = getLanguageIndex();
        languageLabel.setText(languageName(index));
    }

    /**
     * The block row is usable only while notifications are on. Disabling it changes only colours
     * and enabled flags, and the box keeps its checked state.
     */
    private void updateBlockUnblockState() {
        if (notificationCheck.isChecked()) {
            notifBlockTitle.setEnabled(true);
            blockUnblockCheck.setEnabled(true);
            notifBlockTitle.setTextColor(Color.WHITE);
            notifBlockDesc.setTextColor(getResources().getColor(R.color.light_gray));
            blockUnblockLayout.setEnabled(true);
        } else {
            notifBlockTitle.setEnabled(false);
            blockUnblockCheck.setEnabled(false);
            blockUnblockLayout.setEnabled(false);
            notifBlockTitle.setTextColor(Color.GRAY);
            notifBlockDesc.setTextColor(Color.GRAY);
        }
    }

    /**
     * Auto block needs both notifications and block to be checked. Turning notifications off
     * therefore greys this row as well as the block row.
     */
    private void updateAutoBlockState() {
        if (notificationCheck.isChecked() && blockUnblockCheck.isChecked()) {
            autoBlockTitle.setEnabled(true);
            autoBlockCheck.setEnabled(true);
            autoBlockTitle.setTextColor(Color.WHITE);
            autoBlockDesc.setTextColor(getResources().getColor(R.color.light_gray));
            autoBlockLayout.setEnabled(true);
        } else {
            autoBlockTitle.setEnabled(false);
            autoBlockCheck.setEnabled(false);
            autoBlockLayout.setEnabled(false);
            autoBlockDesc.setTextColor(Color.GRAY);
            autoBlockTitle.setTextColor(Color.GRAY);
        }
    }

    /**
     * Extract saved launcher apps names and update texts and icons accordingly
     */
    private void updateAppLaunchers() {
        // update first app launcher info
        if (!TextUtils.isEmpty(appPrefs.getFirstAppName())) {
            // A slot counts as filled when its stored name is non-empty. The icon is looked up
            // from the stored package, and when getAppIcon returns null the image view is left
            // unchanged.
            firstAppLabel.setText(appPrefs.getFirstAppName());
            firstAppLabel.setTextColor(Color.WHITE);
            Drawable drawable = getAppIcon(appPrefs.getFirstAppPackage());
            if (drawable != null)
                firstAppIcon.setImageDrawable(drawable);
        } else {
            // An empty slot shows a blank label and the add image. This branch does not touch the
            // label colour.
            firstAppLabel.setText("");
            firstAppIcon.setImageResource(R.drawable.add);
        }
        // update second app launcher info
        if (!TextUtils.isEmpty(appPrefs.getSecondAppName())) {
            secondAppLabel.setText(appPrefs.getSecondAppName());
            secondAppLabel.setTextColor(Color.WHITE);
            Drawable drawable = getAppIcon(appPrefs.getSecondAppPackage());
            if (drawable != null)
                secondAppIcon.setImageDrawable(drawable);
        } else {
            secondAppLabel.setText("");
            secondAppIcon.setImageResource(R.drawable.add);
        }
        // update third app launcher info
        if (!TextUtils.isEmpty(appPrefs.getThirdAppName())) {
            thirdAppLabel.setText(appPrefs.getThirdAppName());
            thirdAppLabel.setTextColor(Color.WHITE);
            Drawable drawable = getAppIcon(appPrefs.getThirdAppPackage());
            if (drawable != null)
                thirdAppIcon.setImageDrawable(drawable);
        } else {
            thirdAppLabel.setText("");
            thirdAppIcon.setImageResource(R.drawable.add);
        }
        // update fourth app launcher info
        if (!TextUtils.isEmpty(appPrefs.getFourthAppName())) {
            forthAppLabel.setTextColor(Color.WHITE);
            forthAppLabel.setText(appPrefs.getFourthAppName());
            Drawable drawable = getAppIcon(appPrefs.getFourthAppPackage());
            if (drawable != null)
                forthAppIcon.setImageDrawable(drawable);
        } else {
            forthAppLabel.setText("");
            forthAppIcon.setImageResource(R.drawable.add);
        }
    }

    /**
     * Setup an app popup panel for showing installed apps
     */
    private void setupAppPopup() {
        // Cleared first so the popup cannot be shown while its adapter is missing or stale.
        appListReady = false;
        appPopup = new ListPopupWindow(this);
        appPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_rect));
        // appStatistics is inherited. When it already holds entries, the adapter is built right
        // away without a rescan.
        if (appStatistics != null && appStatistics.size() > 0) {
            // we already have app stats
            ArrayList<CameraApp> apps = getInstalledAppList();
            appAdapter = new NotificationAdapter(this, apps);
            appPopup.setAdapter(appAdapter);
            appListReady = true;
        } else {
            // Otherwise a new list is assigned to the field and the scanner fills it on a worker
            // thread with launchable apps that request the CAMERA permission. The list is read to
            // build the adapter only after the scan returns, through runOnUiThread.
            appStatistics = new ArrayList<>();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    AppPermissionScanner scanner = new AppPermissionScanner(NotificationActivity.this);
                    scanner.addLaunchableAppsRequestingPermission(appStatistics, Manifest.permission.CAMERA);
                    // The adapter and the popup are view objects, so they are created and attached
                    // on the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ArrayList<CameraApp> apps = getInstalledAppList();
                            appAdapter = new NotificationAdapter(NotificationActivity.this, apps);
                            appPopup.setAdapter(appAdapter);
                            appListReady = true;
                        }
                    });
                }
            }).start();
        }
        // Fills the slot whose label the popup is anchored to with the tapped app's name and
        // package.
        appPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                // getInstalledAppList marks every app already assigned to any slot as checked, so
                // tapping one does nothing and one app cannot fill two slots.
                if (appAdapter.getItemAt(pos).isChecked())
                    return;
                switch (appPopup.getAnchorView().getId()) {
                    case R.id.tvFirstAppLauncher:
                        appPrefs.setFirstAppName(appAdapter.getItemAt(pos).getName());
                        appPrefs.setFirstAppPackage(appAdapter.getItemAt(pos).getPackageName());
                        firstAppLabel.setText(appPrefs.getFirstAppName());
                        break;
                    case R.id.tvSecondAppLauncher:
                        appPrefs.setSecondAppName(appAdapter.getItemAt(pos).getName());
                        appPrefs.setSecondAppPackage(appAdapter.getItemAt(pos).getPackageName());
                        secondAppLabel.setText(appPrefs.getSecondAppName());
                        break;
                    case R.id.tvThirdAppLauncher:
                        appPrefs.setThirdAppName(appAdapter.getItemAt(pos).getName());
                        appPrefs.setThirdAppPackage(appAdapter.getItemAt(pos).getPackageName());
                        thirdAppLabel.setText(appPrefs.getThirdAppName());
                        break;
                    case R.id.tvFourthAppLauncher:
                        appPrefs.setFourthAppName(appAdapter.getItemAt(pos).getName());
                        appPrefs.setFourthAppPackage(appAdapter.getItemAt(pos).getPackageName());
                        forthAppLabel.setText(appPrefs.getFourthAppName());
                        break;
                }
                // After saving, the slot icons and labels are redrawn and the adapter's check
                // marks are refreshed so the new choice shows as taken. The popup is then closed,
                // and setScanEnabled(false) is called as the other setting changes do.
                updateAppLaunchers();
                appAdapter.refreshChecked();
                appPopup.dismiss();
                setScanEnabled(false);
            }
        });
    }

    /**
     * The Done handler is empty because an AlertDialog closes itself when one of its buttons is
     * pressed.
     */
    private void showProThanksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_pro_user_msg);
        builder.setTitle(getString(R.string.text_congo));
        builder.setIcon(R.mipmap.app_launcher);
        builder.setPositiveButton(getString(R.string.text_done),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Shown only when isPro was false at onCreate, which means the purchase was found in the
     * inventory rather than already known when the screen opened.
     */
    private void showRestoreDialog() {
        if (!isPro) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.text_purchase_restore);
            builder.setTitle(getString(R.string.text_congo));
            builder.setIcon(R.mipmap.app_launcher);
            builder.setPositiveButton(getString(R.string.text_ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        }
    }

    private void showNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_notif_not_supported);
        builder.setTitle(getString(R.string.text_not_supported));
        builder.setPositiveButton(R.string.text_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int position) {
                    }
                });
        builder.show();
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase info) {
        // On success the flag is set true only when the SKU equals STR_PRODUCT_ID. Any other SKU
        // leaves it false and goes to resetBlockSettingsWithPrompt, which also calls resetScan.
        if (result.isFailure()) {
            Toast.makeText(NotificationActivity.this, "Purchase Failed", Toast.LENGTH_SHORT).show();
        } else {
            // in app successful, update preference and UI accordingly
            appPrefs.setInAppDone(info.getSku().equals(STR_PRODUCT_ID));
            if (appPrefs.isInAppDone()) {
                enableProFeatures();
                showProThanksDialog();
            } else // purchase failed, reset the block settings
                resetBlockSettingsWithPrompt();
        }
    }

    @Override
    public void onInventoryReceived(BillingResult result, Inventory info) {
        // The custom dialog opened by openCartIfRequested is dismissed whether or not the query
        // failed.
        if (result.isFailure()) {
            AppUtils.dismissCustomDialog();
        } else {
            AppUtils.dismissCustomDialog();
            // When the product is not owned, the pro settings are cleared without resetScan, and
            // the buy dialog follows only if the screen was opened from the cart. When it is
            // owned, the restore dialog is shown.
            boolean purchaseDone = info
                    .hasPurchase(STR_PRODUCT_ID);
            appPrefs.setInAppDone(purchaseDone);
            if (!appPrefs.isInAppDone()) {
                // show a prompt for pro features dialog
                // reset block and auto block features
                resetBlockSettings(false);
                showCartPromptIfRequested();
            } else {
                showRestoreDialog();
            }
        }
    }

    /**
     * Returns early when the dialog is already up, because both onClick and onCheckedChanged can
     * call this. Buy starts setup and then the purchase flow with request code 333, the code
     * onActivityResult checks. Cancel clears the pro settings, which also unchecks a block box the
     * user just toggled without owning pro.
     */
    private void showBuyProDialog() {
        if (purchaseDialog != null && purchaseDialog.isShowing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_pro_version_features);
        builder.setTitle(getString(R.string.text_cam_blocker_pro));
        builder.setIcon(R.mipmap.app_launcher);
        builder.setPositiveButton(getString(R.string.text_buynow),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (billingHelper != null) {
                            billingHelper.startSetup();
                            billingHelper.launchPurchaseFlow(
                                    STR_PRODUCT_ID, 333);
                        }
                        // purchaseDialog is set by builder.show() below, which runs before any
                        // button can be pressed.
                        purchaseDialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetBlockSettings(false);
                        purchaseDialog.dismiss();
                    }
                });
        // Not cancelable, so the dialog closes only through Buy or Cancel.
        builder.setCancelable(false);
        purchaseDialog = builder.show();
    }

    private void resetBlockSettingsWithPrompt() {
        // Passing true makes resetBlockSettings also call resetScan, which the inventory and
        // cancel paths skip.
        resetBlockSettings(true);
    }

    /**
     * Stores the flag and turns block on. The box is checked with its listener detached, so the
     * setting is not written twice. The auto-block row is refreshed because it depends on the
     * block box. Auto block itself stays off.
     */
    private void enableProFeatures() {
        appPrefs.setInAppDone(true);
        appPrefs.setSingleTapBlockOn(true);
        blockUnblockCheck.setOnCheckedChangeListener(null);
        blockUnblockCheck.setChecked(true);
        blockUnblockCheck.setOnCheckedChangeListener(this);
        updateAutoBlockState();
    }

    private void showCartPromptIfRequested() {
        // The extra defaults to false, so only an intent that sets it true opens the buy dialog.
        if (getIntent().getBooleanExtra("is_clicked_on_cart", false)) {
            // launched when clicked on cart
            showBuyProDialog();
        }
    }

    // checks if camera statistics also contain apps selected as launchers, if
    // they are, updates them to be checked
    private ArrayList<CameraApp> getInstalledAppList() {
        // Keeps only launchable entries and returns them in appStatistics order. The checked flags
        // are set on the shared CameraApp objects, so appStatistics sees the same marks. An entry
        // with an empty package keeps its previous flag but is still added.
        AppPreferences prefs = AppPreferences.getInstance(this);
        ArrayList<CameraApp> apps = new ArrayList<>();
        if (appStatistics == null)
            return apps;
        for (int i = 0; i < appStatistics.size(); i++) {
            if (appStatistics.get(i).isLaunchable()) {
                CameraApp app = appStatistics.get(i);
                if (!TextUtils.isEmpty(app.getPackageName())) {
                    String pkg = app.getPackageName();
                    if (pkg.equals(prefs.getFirstAppPackage())
                            || pkg.equals(prefs.getSecondAppPackage())
                            || pkg.equals(prefs.getThirdAppPackage())
                            || pkg.equals(prefs.getFourthAppPackage())) {
                        app.setChecked(true);
                    } else
                        app.setChecked(false);
                }
                apps.add(appStatistics.get(i));
            }
        }
        return apps;
    }

    /**
     * Refreshes the cached flag and also returns it, so callers can branch on it directly.
     */
    private boolean checkUsageAccess() {
        usageAccessGranted = AppUtils.hasUsageStatsAccess(this);
        return usageAccessGranted;
    }

    private void updateUsageModeRadio() {
        // The group listener is detached so that selecting a radio here does not reach the handler
        // that opens the permission dialog.
        modeGroup.setOnCheckedChangeListener(null);
        // Auto is shown only when the time-block preference is off and access is granted. For
        // example, with the preference off but access revoked, Time is shown and the preference is
        // left unchanged.
        if (!AppPreferences.getInstance(this).isTimeBlockedForLaunchers() && usageAccessGranted) {
            timeModeRadio.setChecked(false);
            autoModeRadio.setChecked(true);
        } else {
            timeModeRadio.setChecked(true);
            autoModeRadio.setChecked(false);
        }
        modeGroup.setOnCheckedChangeListener(this);
    }

    private void openCartIfRequested() {
        // Opens the AppUtils custom dialog only for a cart launch; onInventoryReceived closes it.
        // onCreate calls this only when isPro is false.
        if (getIntent().getBooleanExtra("is_clicked_on_cart", false)) {
            AppUtils.showCustomDialog(NotificationActivity.this, true);
        }
    }

    /**
     * Linear search of the saved id in R.array.language_id, with 0 as the default when nothing
     * matches, including a null saved value. For example, a saved id equal to the third entry
     * returns 2.
     */
    private int getLanguageIndex() {
        String[] ids = getResources().getStringArray(R.array.language_id);
        String selectedLang = AppPreferences.getInstance(this).getSelectedLanguage();
        int position = 0;
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].equals(selectedLang)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 333 is the request code of the purchase flow. Every other code, including the 1 used by
        // requestPermission, is treated as a return from the usage-access settings screen.
        if (requestCode == 333) {
            Log.d("In App Purchase", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            // When the helper consumes the result, the method returns without calling super.
            if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d("In App Purchase", "onActivityResult handled by IABUtil.");
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // If access is now granted, the mode switches to auto. If not, the preference is left
            // as it was and the radio re-syncs, showing Time.
            if (checkUsageAccess()) {
                AppPreferences.getInstance(this).setTimeBlockedForLaunchers(false);
            }
            updateUsageModeRadio();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Each case writes its preference with the box's listener detached. Block, auto block and
        // the four slot toggles fall through to setScanEnabled(false). The notification and
        // new-install toggles return before that call.
        switch (v.getId()) {
            case R.id.cbNotification:
                notificationCheck.setOnCheckedChangeListener(null);
                appPrefs.setNotificationIsOn(isChecked);
                notificationCheck.setOnCheckedChangeListener(this);
                updateBlockUnblockState();
                updateAutoBlockState();
                // Turning notifications on or off cascades to the block and auto-block rows and
                // then calls startScan.
                startScan();
                return;
            case R.id.cbNotifBlockUnblock:
                // Without the purchase, the block toggle opens the buy dialog and nothing is
                // stored. The box stays in its new state until the dialog's cancel path or a reset
                // unchecks it.
                if (appPrefs.isInAppDone()) {
                    blockUnblockCheck.setOnCheckedChangeListener(null);
                    appPrefs.setSingleTapBlockOn(isChecked);
                    blockUnblockCheck.setOnCheckedChangeListener(this);
                    updateAutoBlockState();
                } else {
                    showBuyProDialog();
                    return;
                }
                break;
            case R.id.cbNotifAutoBlock:
                // Without the purchase, an auto-block change is dropped silently.
                // resetBlockSettings relies on this when it unchecks the box with its listener
                // attached.
                if (appPrefs.isInAppDone()) {
                    autoBlockCheck.setOnCheckedChangeListener(null);
                    appPrefs.setAutomaticCameraBlock(isChecked);
                    autoBlockCheck.setOnCheckedChangeListener(this);
                } else {
                    return;
                }
                break;
            case R.id.cbFirstNotification:
                firstNotificationCheck
                        .setOnCheckedChangeListener(null);
                appPrefs.setFirstNotificationLauncherStatus(
                        isChecked);
                firstNotificationCheck
                        .setOnCheckedChangeListener(this);
                break;
            case R.id.cbSecondNotification:
                secondNotificationCheck
                        .setOnCheckedChangeListener(null);
                appPrefs.setSecondNotificationLauncherStatus(
                        isChecked);
                secondNotificationCheck
                        .setOnCheckedChangeListener(this);
                break;
            case R.id.cbThirdNotification:
                thirdNotificationCheck
                        .setOnCheckedChangeListener(null);
                appPrefs.setThirdNotificationLauncherStatus(
                        isChecked);
                thirdNotificationCheck
                        .setOnCheckedChangeListener(this);
                break;
            case R.id.cbForthNotification:
                forthNotificationCheck
                        .setOnCheckedChangeListener(null);
                appPrefs.setForthNotificationLauncherStatus(
                        isChecked);
                forthNotificationCheck
                        .setOnCheckedChangeListener(this);
                break;
            case R.id.cbNotificationNewAppInstall:
                newAppInstallCheck.setOnCheckedChangeListener(null);
                appPrefs.setNotificationWhenNewAppInstalled(isChecked);
                newAppInstallCheck.setOnCheckedChangeListener(this);
                return;
            default:
                return;
        }
        setScanEnabled(false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // Choosing auto without usage access stores nothing yet. The dialog's confirm opens the
        // settings screen, whose result onActivityResult handles, and dismissing re-syncs the
        // radios back from the stored preference and cached access.
        switch (id) {
            case R.id.rbAuto:
                if (!usageAccessGranted) {
                    new CallbackDialog(this,
                            0,
                            R.string.text_usage_access_permission,
                            R.string.text_permit, R.string.text_not_permit) {

                        @Override
                        public void onConfirm() {
                            requestPermission();
                        }

                        @Override
                        public void onDismissed() {
                            updateUsageModeRadio();
                        }
                    }.show();
                } else {
                    // With access already granted, auto mode is stored at once.
                    AppPreferences.getInstance(this).setTimeBlockedForLaunchers(false);
                }
                break;
            case R.id.rbTime:
                AppPreferences.getInstance(this).setTimeBlockedForLaunchers(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a row toggles its check box, which fires onCheckedChanged, so the preference
        // logic lives there. The block row checks the purchase first so it can offer the buy
        // dialog instead of toggling. The auto-block row toggles unconditionally and relies on the
        // handler's purchase check.
        switch (v.getId()) {
            case R.id.layoutShowNotification:
                notificationCheck.setChecked(!notificationCheck.isChecked());
                break;
            case R.id.layoutNotifiCamBlockUnblock:
                if (appPrefs.isInAppDone()) {
                    blockUnblockCheck.setChecked(!blockUnblockCheck.isChecked());
                } else {
                    showBuyProDialog();
                }
                break;
            case R.id.layoutNotifiCamAutoBlock:
                autoBlockCheck.setChecked(!autoBlockCheck.isChecked());
                break;
            case R.id.layoutNewAppInstallNotification:
                newAppInstallCheck.setChecked(!newAppInstallCheck.isChecked());
                break;
            case R.id.ivFirstAppIcon:
            // The icon and the label share a case, and both anchor the popup to the label, because
            // the item-click listener switches on label ids. Slot one needs only Jelly Bean, while
            // slots two to four also need the purchase.
            case R.id.tvFirstAppLauncher:
                if (AppUtils.isJellyBeanOrLater())
                    showAppPopup(firstAppLabel);
                else {
                    showNotSupportedDialog();
                    return;
                }
                break;
            case R.id.ivSecondAppIcon:
            case R.id.tvSecondAppLauncher:
                if (AppUtils.isJellyBeanOrLater()) {
                    if (appPrefs.isInAppDone())
                        showAppPopup(secondAppLabel);
                    else {
                        showBuyProDialog();
                    }
                } else {
                    showNotSupportedDialog();
                    return;
                }

                break;
            case R.id.ivThirdAppIcon:
            case R.id.tvThirdAppLauncher:
                if (AppUtils.isJellyBeanOrLater()) {
                    if (appPrefs.isInAppDone())
                        showAppPopup(thirdAppLabel);
                    else {
                        showBuyProDialog();
                    }
                } else {
                    showNotSupportedDialog();
                    return;
                }

                break;
            case R.id.ivFourthAppIcon:
            case R.id.tvFourthAppLauncher:
                if (AppUtils.isJellyBeanOrLater()) {
                    if (appPrefs.isInAppDone())
                        showAppPopup(forthAppLabel);
                    else {
                        showBuyProDialog();
                    }
                } else {
                    showNotSupportedDialog();
                    return;
                }
                break;
            case R.id.tvChooseLanguage:
                new ChoiceDialog(
                        NotificationActivity.this,
                        R.string.text_title_language_dialog,
                        R.array.languages, R.array.language_id,
                        getLanguageIndex()) {

                    @Override
                    public void onChoice(DialogInterface dialog, int which) {
                        AppPreferences instance = AppPreferences.getInstance(NotificationActivity.this);
                        // After storing the chosen id, a fresh task is started from the app's
                        // launch intent and the process exits, so the app starts over with the new
                        // language.
                        instance.setSelectedLanguage(languageId(which));
                        updateLanguageText();
                        dialog.dismiss();
                        Intent mainIntent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
                        startActivity(mainIntent);
                        System.exit(0);
                    }

                }.show();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound and listeners set before updateCheckStates, which reads and writes them.
        // The labels start gray, and updateAppLaunchers then turns filled slots white.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_notification);
        setupToolbar(getString(R.string.title_actbar), getString(R.string.text_prefrences));
        // The activity is passed both as context and as the receiver of purchase and inventory
        // callbacks.
        billingHelper = new BillingHelper(this, this);

        noteView = findViewById(R.id.tvNote);
        modeGroup = findViewById(R.id.radioGroup);
        autoModeRadio = findViewById(R.id.rbAuto);
        timeModeRadio = findViewById(R.id.rbTime);
        showNotificationLayout = findViewById(R.id.layoutShowNotification);
        blockUnblockLayout = findViewById(R.id.layoutNotifiCamBlockUnblock);
        autoBlockLayout = findViewById(R.id.layoutNotifiCamAutoBlock);
        autoBlockTitle = findViewById(R.id.tvNotifAutoBlockTitle);
        autoBlockCheck = findViewById(R.id.cbNotifAutoBlock);
        newAppInstallCheck = findViewById(R.id.cbNotificationNewAppInstall);
        newAppInstallLayout = findViewById(R.id.layoutNewAppInstallNotification);
        showNotificationLayout.setOnClickListener(this);
        newAppInstallLayout.setOnClickListener(this);
        autoBlockLayout.setOnClickListener(this);
        blockUnblockLayout.setOnClickListener(this);

        notificationCheck = findViewById(R.id.cbNotification);
        blockUnblockCheck = findViewById(R.id.cbNotifBlockUnblock);

        firstNotificationCheck = findViewById(R.id.cbFirstNotification);
        secondNotificationCheck = findViewById(R.id.cbSecondNotification);
        thirdNotificationCheck = findViewById(R.id.cbThirdNotification);
        forthNotificationCheck = findViewById(R.id.cbForthNotification);
        notifTextDesc = findViewById(R.id.tvNotifTextDesc);
        notifBlockTitle = findViewById(R.id.tvNotifBlockTitle);
        notifBlockDesc = findViewById(R.id.tvNotifBlockDesc);
        autoBlockDesc = findViewById(R.id.tvNotifAutoBlockDesc);
        firstAppLabel = findViewById(R.id.tvFirstAppLauncher);
        secondAppLabel = findViewById(R.id.tvSecondAppLauncher);
        thirdAppLabel = findViewById(R.id.tvThirdAppLauncher);
        forthAppLabel = findViewById(R.id.tvFourthAppLauncher);
        firstAppIcon = findViewById(R.id.ivFirstAppIcon);
        secondAppIcon = findViewById(R.id.ivSecondAppIcon);
        thirdAppIcon = findViewById(R.id.ivThirdAppIcon);
        forthAppIcon = findViewById(R.id.ivFourthAppIcon);
        languageLabel = findViewById(R.id.tvChooseLanguage);

        firstAppLabel.setOnClickListener(this);
        secondAppLabel.setOnClickListener(this);
        thirdAppLabel.setOnClickListener(this);
        forthAppLabel.setOnClickListener(this);
        languageLabel.setOnClickListener(this);
        firstAppIcon.setOnClickListener(this);
        secondAppIcon.setOnClickListener(this);
        thirdAppIcon.setOnClickListener(this);
        forthAppIcon.setOnClickListener(this);

        firstAppLabel.setTextColor(getResources().getColor(R.color.gray));
        secondAppLabel.setTextColor(getResources().getColor(R.color.gray));
        thirdAppLabel.setTextColor(getResources().getColor(R.color.gray));
        forthAppLabel.setTextColor(getResources().getColor(R.color.gray));

        // The popup is built after the check states are restored, so getInstalledAppList sees the
        // stored slot packages when marking taken apps.
        updateCheckStates();
        setupAppPopup();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Read after the popup is built; showAppPopup only uses these values when a tap happens,
        // after onCreate has finished.
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        isPro = AppPreferences.getInstance(this).isInAppDone();
        if (!isPro) {
            openCartIfRequested();
        }
        // The key is set after the helper is created. The purchase flow starts only from the buy
        // dialog.
        billingHelper
                .setPublicKey("YOUR_LICENSE_PUBLIC_KEY");
        trackScreen("Preference Screen");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is disposed and the field nulled; the buy handler checks for null before
        // using it.
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
    }

    /**
     * Clears the purchase flag, the block and auto-block settings, and the names and packages of
     * slots two to four. Slot one is kept, matching onClick, which opens slot one without the
     * purchase. The block box is unchecked silently. The auto box is unchecked with its listener
     * attached, so if it was checked, onCheckedChanged runs, finds the flag already false and
     * returns. The rows and slots are then redrawn, and resetScan runs only when the argument is
     * true.
     */
    private void resetBlockSettings(boolean isPurchseFailed) {
        blockUnblockCheck.setOnCheckedChangeListener(null);
        blockUnblockCheck.setChecked(false);
        appPrefs.setInAppDone(false);
        appPrefs.setSingleTapBlockOn(false);
        appPrefs.setAutomaticCameraBlock(false);
        appPrefs.setFourthAppName(null);
        appPrefs.setThirdAppName(null);
        appPrefs.setSecondAppName(null);
        appPrefs.setSecondAppPackage(null);
        appPrefs.setThirdAppPackage(null);
        appPrefs.setFourthAppPackage(null);
        blockUnblockCheck.setOnCheckedChangeListener(this);
        autoBlockCheck.setChecked(false);
        updateAutoBlockState();
        updateAppLaunchers();
        if (isPurchseFailed) {
            resetScan();
        }
    }

    /**
     * The usage-access settings action exists from Lollipop on. Request code 1 lands in the
     * non-purchase branch of onActivityResult.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestPermission() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivityForResult(intent, 1);
    }

}
