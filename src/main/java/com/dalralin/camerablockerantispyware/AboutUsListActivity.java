/*
 * Shows a plain list screen: after the base class's toolbar setup, every string of the
 * about_us_entries array becomes one row, and then the shared ad view loads.
 */
package com.dalralin.camerablockerantispyware;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the about-us entries of the string array about_us_entries.
 */
public class AboutUsListActivity extends AppCompatBaseActivitiy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setupToolbar(getString(R.string.title_actbar), getString(R.string.text_about_us));
        ListView entriesView = findViewById(R.id.lvAboutUs);
        // simple_list_item_1 is a single TextView row, so the ArrayAdapter puts each string into
        // it as it is.
        entriesView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.about_us_entries)));
        loadAdView();
    }

    @Override
    public void onClick(View v) {
    }
}
