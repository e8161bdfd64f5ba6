/*
 * Lets the user choose the delay before the camera is auto-blocked, from a fixed set of options.
 * loadDelayOptions pairs each label in camera_block_delay with the seconds value at the same index
 * in camera_block_delay_int. It marks as selected the option whose seconds equal the value stored
 * in AppPreferences. A tap clears all selections, marks the tapped option, saves its seconds and
 * refreshes the adapter, so after a tap exactly one option is selected.
 */
package com.dalralin.camerablockerantispyware;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalralin.camerablockerantispyware.adapter.AutoBlockAdapter;
import com.dalralin.camerablockerantispyware.model.TimerOption;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;

import java.util.ArrayList;

public class AutoBlockActivity extends AppCompatBaseActivitiy implements AdapterView.OnItemClickListener {
    private ListView durationListView;
    /**
     * Shared by reference with durationAdapter and filled after the adapter is created, so
     * notifyDataSetChanged is needed for the rows to appear.
     */
    private ArrayList<TimerOption> blockDelays;
    private AutoBlockAdapter durationAdapter;

    private void clearChoices() {
        for (int i = 0; i < blockDelays.size(); i++) {
            blockDelays.get(i).setSelected(false);
        }
    }

    private void loadDelayOptions() {
        String[] durations = getResources().getStringArray(R.array.camera_block_delay);
        // Read as a parallel array: times[i] holds the seconds for durations[i], and the loop runs
        // to durations.length, so this array must be at least that long.
        int[] times = getResources().getIntArray(R.array.camera_block_delay_int);

        int currentTime = AppPreferences.getInstance(this).getCameraAutoBlockTimeInSeconds();
        for (int i = 0; i < durations.length; i++) {

            // With a stored value of 30 and times {0, 30, 60}, only the second option starts
            // selected; if nothing matches, every option starts unselected.
            if (currentTime == times[i])
                blockDelays.add(new TimerOption(durations[i], times[i], true));
            else
                blockDelays.add(new TimerOption(durations[i], times[i], false));
        }
        durationAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_autoblock);
        setupToolbar(getString(R.string.title_actbar), getString(R.string.text_camera_auto_block));
        durationListView = findViewById(R.id.lvCamBlockDuration);
        blockDelays = new ArrayList<>();
        durationAdapter = new AutoBlockAdapter(this, blockDelays);
        durationListView.setAdapter(durationAdapter);
        durationListView.setOnItemClickListener(this);

        loadDelayOptions();

        trackScreen("Auto Block Screen");
        loadAdView();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clearing first keeps the earlier choice from staying marked alongside the new one.
        clearChoices();
        TimerOption option = blockDelays.get(position);
        option.setSelected(true);
        // The choice is saved as soon as it is tapped, with no separate confirm step.
        AppPreferences.getInstance(this).setCameraAutoBlockTimeInSeconds(option.getSeconds());
        durationAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
