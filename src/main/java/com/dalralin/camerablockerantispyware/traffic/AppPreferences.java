/*
 * Stores the app's settings in one private SharedPreferences file, reached through a single shared
 * instance that getInstance creates on first use. Each setter opens an editor, writes one key and
 * commits it at once, and each getter reads one key and supplies its own default when the key was
 * never written. The CameraApp list is the one structured value: setCameraApps turns it into a
 * single Gson JSON string, and getCameraApps parses it back with a TypeToken. Names, packages and
 * notification launcher statuses come in four numbered slots, and each slot has its own keys.
 */
package com.dalralin.camerablockerantispyware.traffic;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AppPreferences {

    /**
     * Built by the first getInstance call and reused by every later one.
     */
    private static AppPreferences instance;
    private SharedPreferences preferences;

    /**
     * These strings are the keys already stored on devices. Change any of them, spelling included,
     * and values saved under the old key are no longer read, so the getters fall back to their
     * defaults.
     */
    private final String
            keyTimeBlockedForLaunchers = "key_is_time_blocked_for_launchers",
            keyCamProtectionOn = "key_is_cam_protection_on",
            keySelectedLanguage = "key_selected_language",
            keyNotificationIsOn = "key_notification_is_on",
            keySingleTapBlockOn = "key_single_tap_block_on",
            keyAutomaticCameraBlock = "key_automatic_camera_block",
            keyAppCameraCount = "app_camera_count",
            keyFirstNotificationLauncherStatus = "key_first_notification_launcher_status",
            keySecondNotificationLauncherStatus = "key_second_notification_launcher_status",
            keyThirdNotificationLauncherStatus = "key_third_notification_launcher_status",
            keyForthNotificationLauncherStatus = "key_forth_notification_launcher_status",
            keyFirstAppName = "key_first_app_name",
            keySecondAppName = "key_second_app_name",
            keyThirdAppName = "key_third_app_name",
            keyFourthAppName = "key_fourth_app_name",
            keyFirstAppPackage = "key_first_app_package",
            keySecondAppPackage = "key_second_app_package",
            keyThirdAppPackage = "key_third_app_pacakge",
            keyFourthAppPackage = "key_fourth_app_pacakge",
            keyIsInAppDone = "is_in_app_done",
            keyCameraAutoBlockTimeInSeconds = "key_camera_auto_block_time_in_seconds",
            keyNotificationWhenNewAppInstalled = "key_notification_when_new_app_installed",
            keyShouldShowPrivacyPolicyPopup = "should_show_privacy_policy_popup";

    /**
     * The privacy-policy flag is stored as an int rather than a boolean; 1 means shown, and a
     * missing key reads as 0.
     */
    private final int flagOn = 1;
    private final String keyCameraApps = "camera_apps", keyOldAppInfoDialog = "old_app_info_dialog";

    /**
     * All values live in one private file named fccamerablocker. Only the SharedPreferences object
     * is kept, not the context.
     */
    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("fccamerablocker", Context.MODE_PRIVATE);
    }

    /**
     * Once the instance exists, the context argument is ignored, so the first caller's context
     * decides which preferences object is used.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public void setOldAppInfoDialog(boolean isOldAppInfoDialog) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyOldAppInfoDialog, isOldAppInfoDialog);
        // commit writes to storage before returning, so the value is saved once the setter
        // returns. Its true or false result is dropped here and in every other setter.
        editor.commit();
    }

    public void setFourthAppName(String fourthAppName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyFourthAppName, fourthAppName);
        editor.commit();
    }

    /**
     * Only true writes anything. False leaves the stored value alone, so once the popup is marked
     * it stays marked, and no method here clears it.
     */
    public void setPrivacyPolicyShown(boolean shouldShowPrivacyPolicyPopup) {
        if (shouldShowPrivacyPolicyPopup) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(keyShouldShowPrivacyPolicyPopup, flagOn);
            editor.commit();
        }
    }

    public void setSelectedLanguage(String language) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keySelectedLanguage, language);
        editor.commit();
    }

    public void setTimeBlockedForLaunchers(boolean isTimeBlockedForLaunchers) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyTimeBlockedForLaunchers, isTimeBlockedForLaunchers);
        editor.commit();
    }

    public void setCameraApps(ArrayList<CameraApp> cameraApps) {

        // The whole list goes into one JSON string under camera_apps and replaces any earlier list
        // rather than merging with it. Gson uses field names, not accessors, as the JSON keys.
        String s = new Gson().toJson(cameraApps);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyCameraApps, s);
        editor.commit();
    }

    public void setCamProtectionOn(boolean isCamProtectionOn) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyCamProtectionOn, isCamProtectionOn);
        editor.commit();
    }

    public void setNotificationWhenNewAppInstalled(boolean notificationWhenNewAppInstalled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyNotificationWhenNewAppInstalled, notificationWhenNewAppInstalled);
        editor.commit();
    }

    public void setInAppDone(boolean inAppDone) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyIsInAppDone, inAppDone);
        editor.commit();
    }

    public void setFirstNotificationLauncherStatus(boolean firstNotificationLauncherStatus) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyFirstNotificationLauncherStatus, firstNotificationLauncherStatus);
        editor.commit();
    }

    public void setSecondNotificationLauncherStatus(boolean secondNotificationLauncherStatus) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keySecondNotificationLauncherStatus, secondNotificationLauncherStatus);
        editor.commit();
    }

    public void setThirdNotificationLauncherStatus(boolean thirdNotificationLauncherStatus) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyThirdNotificationLauncherStatus, thirdNotificationLauncherStatus);
        editor.commit();
    }

    public void setForthNotificationLauncherStatus(boolean forthNotificationLauncherStatus) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyForthNotificationLauncherStatus, forthNotificationLauncherStatus);
        editor.commit();
    }

    public void setNotificationIsOn(boolean isOn) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyNotificationIsOn, isOn);
        editor.commit();
    }

    public void setSingleTapBlockOn(boolean isBlockOn) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keySingleTapBlockOn, isBlockOn);
        editor.commit();
    }

    public void setAutomaticCameraBlock(boolean automaticCameraBlock) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyAutomaticCameraBlock, automaticCameraBlock);
        editor.commit();
    }

    public void setFirstAppName(String firstAppName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyFirstAppName, firstAppName);
        editor.commit();
    }

    public void setFourthAppPackage(String fourthAppPackage) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyFourthAppPackage, fourthAppPackage);
        editor.commit();
    }

    public void setThirdAppName(String thirdAppName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyThirdAppName, thirdAppName);
        editor.commit();
    }

    /**
     * There is no range check, so 0 or a negative number is stored as given.
     */
    public void setCameraAutoBlockTimeInSeconds(int cameraAutoBlockTimeInSeconds) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(keyCameraAutoBlockTimeInSeconds, cameraAutoBlockTimeInSeconds);
        editor.commit();
    }

    public void setAppCameraCount(int appCameraCount) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(keyAppCameraCount, appCameraCount);
        editor.commit();
    }

    public void setSecondAppPackage(String secondAppPackage) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keySecondAppPackage, secondAppPackage);
        editor.commit();
    }

    public void setFirstAppPackage(String firstAppPackage) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyFirstAppPackage, firstAppPackage);
        editor.commit();
    }

    public boolean isOldAppInfoDialog() {
        return preferences.getBoolean(keyOldAppInfoDialog, false);
    }

    public ArrayList<CameraApp> getCameraApps() {
        // Before the first setCameraApps the default is "", and Gson returns null for empty input,
        // so callers get null rather than an empty list.
        String cameraApps = preferences.getString(keyCameraApps, "");

        // The anonymous TypeToken subclass keeps the generic type, so Gson builds CameraApp
        // objects instead of generic maps.
        Type listType = new TypeToken<ArrayList<CameraApp>>() {
        }.getType();

        return new Gson().fromJson(cameraApps, listType);
    }

    public boolean isPrivacyPolicyPopupShown() {
        // Only an exact 1 counts as shown; a missing key gives 0 and so returns false.
        int isShown = preferences.getInt(keyShouldShowPrivacyPolicyPopup, 0);
        return isShown == flagOn;
    }

    /**
     * Defaults when a key was never written: true here and for notifications, new-app
     * notifications and the four launcher statuses; false for the old-app dialog, in-app,
     * single-tap and automatic block flags.
     */
    public boolean isTimeBlockedForLaunchers() {
        return preferences.getBoolean(keyTimeBlockedForLaunchers, true);
    }

    public String getSelectedLanguage() {
        // Returns "auto" until a language is saved.
        return preferences.getString(keySelectedLanguage, "auto");
    }

    public boolean isNotificationWhenNewAppInstalled() {
        return preferences.getBoolean(keyNotificationWhenNewAppInstalled, true);
    }

    public boolean isInAppDone() {
        return preferences.getBoolean(keyIsInAppDone, false);
    }

    public String getFirstAppPackage() {
        // App names and packages default to null, so each of the four slots reads null until its
        // setter has run.
        return preferences.getString(keyFirstAppPackage, null);
    }

    public int getCameraAutoBlockTimeInSeconds() {
        // Falls back to 60 seconds when no time has been saved.
        return preferences.getInt(keyCameraAutoBlockTimeInSeconds, 60);
    }

    public String getSecondAppPackage() {
        return preferences.getString(keySecondAppPackage, null);
    }

    public String getThirdAppPackage() {
        return preferences.getString(keyThirdAppPackage, null);
    }

    public String getFourthAppPackage() {
        return preferences.getString(keyFourthAppPackage, null);
    }

    public String getFirstAppName() {
        return preferences.getString(keyFirstAppName, null);
    }

    public String getSecondAppName() {
        return preferences.getString(keySecondAppName, null);
    }

    public String getThirdAppName() {
        return preferences.getString(keyThirdAppName, null);
    }

    public String getFourthAppName() {
        return preferences.getString(keyFourthAppName, null);
    }

    public boolean isFirstNotificationLauncherStatus() {
        return preferences.getBoolean(keyFirstNotificationLauncherStatus, true);
    }

    public boolean isSecondNotificationLauncherStatus() {
        return preferences.getBoolean(keySecondNotificationLauncherStatus, true);
    }

    public boolean isThirdNotificationLauncherStatus() {
        return preferences.getBoolean(keyThirdNotificationLauncherStatus, true);
    }

    public boolean isForthNotificationLauncherStatus() {
        return preferences.getBoolean(keyForthNotificationLauncherStatus, true);
    }

    public boolean hasAnyNotificationLauncher() {
        // Checks the four slots in order and stops at the first true one. Because each status
        // defaults to true, a fresh install returns true, and the result is false only when all
        // four have been saved as false.
        if (isFirstNotificationLauncherStatus()) {
            return true;
        }
        if (isSecondNotificationLauncherStatus()) {
            return true;
        }
        if (isThirdNotificationLauncherStatus()) {
            return true;
        }
        if (isForthNotificationLauncherStatus()) {
            return true;
        }
        return false;
    }

    public boolean isNotificationIsOn() {
        return preferences.getBoolean(keyNotificationIsOn, true);
    }

    public boolean isSingleTapBlockOn() {
        return preferences.getBoolean(keySingleTapBlockOn, false);
    }

    public boolean isAutomaticCameraBlock() {
        return preferences.getBoolean(keyAutomaticCameraBlock, false);
    }

    public int getAppCameraCount() {
        // Reads 0 until setAppCameraCount stores a count.
        return preferences.getInt(keyAppCameraCount, 0);
    }

    public void setThirdAppPackage(String thirdAppPackage) {
        // Writes under keyThirdAppPackage, the same constant getThirdAppPackage reads, so the
        // setter and getter stay matched as long as both use it.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyThirdAppPackage, thirdAppPackage);
        editor.commit();
    }

    public void setSecondAppName(String secondAppName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keySecondAppName, secondAppName);
        editor.commit();
    }

}
