/*
 * Groups static helpers: Android version checks, usage-access and network checks, and two dialogs
 * kept in static fields between calls. showCustomDialog and dismissCustomDialog share the dialog
 * field, and showProgress and dismissProgress share progressDialog. Each show therefore needs its
 * matching dismiss before a dialog can be built again with new settings. The dialog helpers catch
 * and print every exception instead of passing it to the caller.
 */
package com.dalralin.camerablockerantispyware.traffic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.dalralin.camerablockerantispyware.R;

public class AppUtils {

    private static ProgressDialog progressDialog;
    private static Dialog dialog;

    public static boolean hasUsageStatsAccess(Context context) {
        // From API 21 up, a daily query from time 0 to now that comes back empty is taken to mean
        // no usage access. The query would also come back empty on a device with no recorded
        // usage. Older versions have no such check and return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Usage stats are only returned when the app has been granted usage access
            return !((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                    .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis()).isEmpty();
        }
        return true;
    }

    public static void showCustomDialog(Context mContext, boolean iscancelable) {

        // A second call while a dialog is visible returns at once, keeping the first dialog's
        // context and cancelable setting.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        dialog = new Dialog(mContext, R.style.MyDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.cb_progress_dialog);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = dialog.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.color_toolbar));
        }
        dialog.setCancelable(iscancelable);
        dialog.show();

    }

    public static void showProgress(Context mContext, String title, String message, boolean isCancelable) {
        try {
            // The dialog is built once and then reused, so later calls ignore their context,
            // title, message and cancelable flag. ProgressDialog.show already displays it, so the
            // isShowing check matters only for a reused dialog that was hidden, such as one the
            // user cancelled.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(mContext, title, message);
                progressDialog.setCancelable(isCancelable);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each version helper returns true on the named release and every later one.
     */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroidMOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void dismissCustomDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when nothing was showing, so the next showCustomDialog always builds a
            // fresh dialog.
            dialog = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isNetworkConnected(Activity mActivity) {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // Returns true as soon as any network reports CONNECTED; a missing manager or a null or
        // empty array gives false.
        NetworkInfo[] netInfoArray = cm.getAllNetworkInfo();
        if (netInfoArray != null) {
            for (NetworkInfo networkInfo : netInfoArray) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void dismissProgress() {
        try {
            // progressDialog is cleared only when it was showing. A cancelled dialog stays in the
            // field, and the next showProgress shows it again with its old title and message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
