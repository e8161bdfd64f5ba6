/*
 * Lists installed apps that request the camera permission and opens a detail screen for the tapped
 * app. onCreate shows appStatistics at once if it already holds entries. Otherwise it starts with
 * an empty list and shows the loading indicator. AppPermissionScanner then fills that list on a
 * background thread, and the list is bound to the ListView on the UI thread. Item taps index into
 * the same appStatistics list, so the adapter and the click handler must see one list in the same
 * order.
 */
package com.dalralin.camerablockerantispyware;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalralin.camerablockerantispyware.adapter.AppListAdapter;
import com.dalralin.camerablockerantispyware.monitor.AppPermissionScanner;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class ApplicationListActivity extends AppCompatBaseActivitiy implements AdapterView.OnItemClickListener {

    private ListView appListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_application);

        // Fetched on the main thread and held in a final local so the scanning thread can pass it
        // to the scanner.
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);


        setupToolbar(getString(R.string.title_actbar), getString(R.string.text_app_camera_permission));
        appListView = findViewById(R.id.lvCameraApplication);
        appListView.setOnItemClickListener(this);


        final AVLoadingIndicatorView progress = findViewById(R.id.pBar);


        // appStatistics is not declared in this class; a list that already has entries is bound
        // directly and no scan is started.
        if (appStatistics != null && appStatistics.size() > 0) {
            appListView.setAdapter(new AppListAdapter(ApplicationListActivity.this, appStatistics));
            progress.setVisibility(View.GONE);
            appListView.setVisibility(View.VISIBLE);
        } else {
            // A fresh list is created before the thread starts, so the scanner fills this instance
            // in place and the UI callback binds the same one.
            appStatistics = new ArrayList<>();

            progress.setVisibility(View.VISIBLE);
            appListView.setVisibility(View.GONE);
            // Scan installed apps off the UI thread, then show the list
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppPermissionScanner appPermissionScanner = new AppPermissionScanner(ApplicationListActivity.this);
                    appPermissionScanner.addAppsRequestingPermissionWithServices(appStatistics, Manifest.permission.CAMERA, am);


                    // Adapter and visibility changes must run on the UI thread, so they are posted
                    // back once the scan has returned.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            appListView.setAdapter(new AppListAdapter(ApplicationListActivity.this, appStatistics));
                            progress.setVisibility(View.GONE);
                            appListView.setVisibility(View.VISIBLE);
                        }
                    });

                }
            }).start();
        }
        trackScreen("App Camera Permissions List Screen");
        loadAdView();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, AppStatDetailActivity.class);
        // The position maps straight into appStatistics because the adapter was built over that
        // list; the entry travels under the key "app_statstic" as spelled here.
        intent.putExtra("app_statstic", appStatistics.get(position));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
