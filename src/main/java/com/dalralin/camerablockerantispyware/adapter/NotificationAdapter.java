/*
 * Backs a ListView of camera apps shown by name. Each app whose package matches one of the four
 * packages stored in AppPreferences is drawn in grey. refreshChecked recomputes every item's
 * checked flag from those stored packages and redraws the list, and getView reads the flag to
 * choose the colour. The list passed in is kept as the same object, so changes the caller makes
 * appear after notifyDataSetChanged.
 */
package com.dalralin.camerablockerantispyware.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalralin.camerablockerantispyware.NotificationActivity;
import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.model.CameraApp;
import com.dalralin.camerablockerantispyware.traffic.AppPreferences;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    NotificationActivity activity;
    ArrayList<CameraApp> items;
    LayoutInflater inflater;

    public CameraApp getItemAt(int position) {
        return items.get(position);
    }

    public NotificationAdapter(NotificationActivity activity, ArrayList<CameraApp> items) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        this.items = items;

    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the row ID.
        return position;
    }

    /**
     * A single field reused on each getView call; it only ever holds the holder of the row being
     * bound at that moment.
     */
    AppItemHolder currentHolder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated and gets a holder stored in its tag; a recycled row reuses the
        // tagged holder, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_app_item, parent, false);
            currentHolder = new AppItemHolder();
            currentHolder.nameView = convertView.findViewById(R.id.tvAppName);
            convertView.setTag(currentHolder);
        } else {
            currentHolder = (AppItemHolder) convertView.getTag();
        }

        CameraApp app = items.get(position);
        currentHolder.nameView.setText(app.getName());

        // Apps already chosen are shown greyed out
        if (app.isChecked())
            currentHolder.nameView.setTextColor(Color.GRAY);
        else
            currentHolder.nameView.setTextColor(Color.WHITE);

        return convertView;
    }

    public void refreshChecked() {

        AppPreferences preferences = AppPreferences.getInstance(activity);
        for (int i = 0; i < items.size(); i++) {
            CameraApp app = items.get(i);

            // Apps with a null or empty package name are skipped and keep whatever checked flag
            // they already had.
            if (!TextUtils.isEmpty(app.getPackageName()))
                if (app.getPackageName().equals(preferences.getFirstAppPackage()) || app.getPackageName().equals(preferences.getSecondAppPackage()) || app.getPackageName().equals(preferences.getThirdAppPackage()) || app.getPackageName().equals(preferences.getFourthAppPackage())) {
                    app.setChecked(true);
                } else {
                    app.setChecked(false);
                }
        }

        // Flags change above, but rows are only redrawn after this call.
        notifyDataSetChanged();

    }

    public class AppItemHolder {
        TextView nameView;
    }
}
