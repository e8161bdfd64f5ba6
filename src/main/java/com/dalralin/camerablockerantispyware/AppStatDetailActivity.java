/*
 * Shows details for one app that arrives in the intent as a CameraApp. The screen shows a risk
 * level derived from the app's internet request and service counts, animated counters for total
 * and running services, and received and sent traffic read through TrafficSnapshot for the app's
 * uid. onCreate binds every view first, then calls showRiskState and showDataUsage, which write
 * into those views straight away. Tapping the risk icon scrolls to the disclaimer unless the app
 * was judged safe. Going back shows an interstitial when the in-app flag is false.
 */
package com.dalralin.camerablockerantispyware;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.traffic.TrafficSnapshot;

public class AppStatDetailActivity extends AppCompatBaseActivitiy {
    private CameraApp appStatistic;
    private TextView totalServicesText;
    private TextView runningServicesText;
    private TextView riskStateText;
    private ImageView riskStateIcon;
    private TextView receivedText;
    private TextView dataSentText;
    private TextView receivedInText;
    private TextView sentInText;
    private TextView disclaimerTitleText;
    private TextView disclaimerDescText;
    /**
     * Set to true only in the safe branch of showRiskState. It blocks the scroll on an icon tap,
     * because the disclaimer is hidden in that state.
     */
    private boolean safeState = false;
    private ScrollView scrollView;
    private String packageName;

    /**
     * Counts the sent-data text up from 0 to value over one second, writing each animated integer
     * as plain text; the unit is shown in a separate view.
     */
    private void animateDataSent(int value) {
        ValueAnimator vl = new ValueAnimator();
        vl.setObjectValues(0, value);
        vl.setDuration(1000);
        vl.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                dataSentText.setText(animatedValue + "");
            }
        });
        vl.start();

    }

    /**
     * Same counter as animateDataSent, but it drives the received-data text.
     */
    private void animateReceived(int value) {
        ValueAnimator vl = new ValueAnimator();
        vl.setObjectValues(0, value);
        vl.setDuration(1000);
        vl.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                receivedText.setText(animatedValue + "");
            }
        });
        vl.start();
    }

    private void showDataUsage() {

        // Apps that do not request internet access show N/A with the units hidden, and no traffic
        // is read.
        if (!appStatistic.isInternetRequested()) {
            receivedText.setText(getString(R.string.text_na));
            dataSentText.setText(getString(R.string.text_na));
            receivedInText.setVisibility(View.GONE);
            sentInText.setVisibility(View.GONE);
            return;
        }
        receivedInText.setVisibility(View.VISIBLE);
        sentInText.setVisibility(View.VISIBLE);
        // An empty package name stops here, after the unit labels are made visible, so the numbers
        // keep the text the layout gave them.
        if (TextUtils.isEmpty(packageName))
            return;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
            TrafficSnapshot s = new TrafficSnapshot(info.uid, packageName);
            // A received count of -1 goes to the else branch, which shows 0 B in both directions;
            // this check reads only the received count.
            if (s != null && s.getRxBytes()!=-1) {
                long rxBytes = s.getRxBytes();
                long txBytes = s.getTxBytes();
                // Each direction is scaled on its own by integer division: above 1024 bytes the
                // unit becomes Kb, and above 1024 of those it becomes Mb, with no larger unit. For
                // example, 5,000,000 bytes becomes 4882 Kb and then 4 Mb, while exactly 1024 bytes
                // stays 1024 B.
                String txType = "B";
                if (txBytes > 1024) {
                    txType = "Kb";
                    txBytes = txBytes / 1024;
                    if (txBytes > 1024) {
                        txType = "Mb";
                        txBytes = txBytes / 1024;
                    }
                }
                String rxType = "B";
                if (rxBytes > 1024) {
                    rxType = "Kb";
                    rxBytes = rxBytes / 1024;
                    if (rxBytes > 1024) {
                        rxType = "Mb";
                        rxBytes = rxBytes / 1024;
                    }
                }
                receivedInText.setText(rxType);
                sentInText.setText(txType);
                // data received
                animateReceived((int)rxBytes);
                // data sent
                animateDataSent((int)txBytes);
            } else {
                receivedText.setText("0");
                dataSentText.setText("0");
                receivedInText.setText("B");
                sentInText.setText("B");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the stack trace is printed and the numbers keep
            // their layout text.
            e.printStackTrace();
        }
    }

    /*
        App statstics data update and any secur risk for any app
     */
    private void showRiskState() {
        // The branches are checked in order and the first match wins. No internet request is safe,
        // no services is low risk, services with one running in the background is high risk, and
        // services with none running in the background is medium risk. A shorter duration makes
        // the icon's float animation faster, from 200 ms for high risk up to 1000 ms for safe.
        long duration = 1000;
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.float_anim);
        if (!appStatistic.isInternetRequested()) {
            duration = 1000;
            riskStateText.setText(getString(R.string.text_safe_caps));
            riskStateIcon.setImageResource(R.drawable.no_risk);
            riskStateText.setTextColor(getResources().getColor(R.color.card_no_risk));
            // Only the safe state hides the disclaimer, which is also why onClick ignores taps in
            // that state.
            disclaimerDescText.setVisibility(View.GONE);
            disclaimerTitleText.setVisibility(View.GONE);
            safeState = true;
        } else if (appStatistic.getServiceCount() == 0) {
            duration = 400;
            riskStateText.setText(getString(R.string.text_low_risk));
            riskStateText.setTextColor(getResources().getColor(R.color.card_low_risk));
            riskStateIcon.setImageResource(R.drawable.low_risk);
        } else if (appStatistic.getServiceCount() > 0 && appStatistic.isBackgroundServiceRunning()) {
            duration = 200;
            riskStateText.setText(getString(R.string.text_high_risk));
            riskStateText.setTextColor(getResources().getColor(R.color.card_high_risk));
            riskStateIcon.setImageResource(R.drawable.high_risk);
        } else {
            duration = 300;
            riskStateText.setText(getString(R.string.text_medioum_risk));
            riskStateText.setTextColor(getResources().getColor(R.color.card_med_risk));
            riskStateIcon.setImageResource(R.drawable.medium_risk);
        }
        anim.setDuration(duration);
        riskStateIcon.setAnimation(anim);
        // The start is posted to the icon's queue, so it runs after the current onCreate call
        // chain returns rather than during it.
        riskStateIcon.post(new Runnable() {
            public void run() {
                anim.start();
            }
        });
        // The service counters animate for every risk level, including safe.
        animateTotalServices();
        animateRunningServices();

    }

    private void animateTotalServices() {

        ValueAnimator vl = new ValueAnimator();
        vl.setObjectValues(0, appStatistic.getServiceCount());
        vl.setDuration(1000);
        vl.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                totalServicesText.setText(animatedValue + "");
            }
        });
        vl.start();

    }

    private void animateRunningServices() {
        ValueAnimator vl = new ValueAnimator();
        vl.setObjectValues(0, appStatistic.getRunningServiceCount());
        vl.setDuration(1000);
        vl.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                runningServicesText.setText(animatedValue + "");
            }
        });
        vl.start();
    }

    @Override
    public void onBackPressed() {
        // The interstitial was loaded in onCreate under the same flag. Showing it is skipped
        // silently if it has not finished loading. Once the in-app flag is set, the shared loader
        // and request are dropped instead.
        if (!appPrefs.isInAppDone()) {
            showInterstitialAd();
        } else {
            releaseInterstitialAd();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivRiskState:
                if (safeState)
                    return;
                ValueAnimator vl = new ValueAnimator();
                // Scrolls the ScrollView over 500 ms from 0 to the disclaimer title's top. That
                // top is the title's position inside its parent, read at the time of the tap.
                vl.setObjectValues(0, disclaimerTitleText.getTop());
                vl.setDuration(500);
                vl.addUpdateListener(new AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animatedValue = (Integer) animation.getAnimatedValue();
                        scrollView.scrollTo(0, animatedValue);
                    }
                });
                vl.start();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appstatstic_detail_new);
        safeState = false;
        disclaimerTitleText = findViewById(R.id.tvDesclaimTitle);
        disclaimerDescText = findViewById(R.id.tvDesclaimDesc);
        // The CameraApp extra under the key "app_statstic" is required; without it, getName below
        // throws a NullPointerException.
        appStatistic = getIntent().getParcelableExtra("app_statstic");
        scrollView = findViewById(R.id.scrollView);
        String appName = TextUtils.isEmpty(appStatistic.getName()) ? "" : appStatistic.getName();
        // For an app named "Camera", the action bar shows text_statistic followed by " Camera",
        // because setupToolbar uses this second argument as the title.
        String title = getString(R.string.text_statistic) + " " + appName;
        setupToolbar(getString(R.string.title_actbar), title);
        // Every view that showRiskState and showDataUsage touch must be bound before those calls
        // below, since they write into the views at once.
        riskStateIcon = findViewById(R.id.ivRiskState);
        // receivedIn
        receivedInText = findViewById(R.id.tvReceivedIn);
        sentInText = findViewById(R.id.tvSentIn);
        riskStateIcon.setOnClickListener(this);
        riskStateText = findViewById(R.id.tvRiskState);
        totalServicesText = findViewById(R.id.tvTotalService);
        runningServicesText = findViewById(R.id.tvRunningServices);
        receivedText = findViewById(R.id.tvReceived);
        dataSentText = findViewById(R.id.tvDataSent);
        packageName = appStatistic.getPackageName();
        showRiskState();
        showDataUsage();
        // Loaded only when the in-app flag is false, which matches the check in onBackPressed that
        // shows the ad.
        if (!appPrefs.isInAppDone()) {
            initAndLoadInterstitial();
        }
        trackScreen("Statistic Screen");
    }

}
