package com.dalralin.camerablockerantispyware.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalralin.camerablockerantispyware.ApplicationListActivity;
import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.model.CameraApp;

import java.util.ArrayList;

/**
 * Lists camera apps and shows for each one whether it may upload media,
 * colored by risk level.
 **/

public class AppListAdapter extends BaseAdapter {

    ApplicationListActivity activity;
    LayoutInflater inflater;
    ArrayList<CameraApp> apps;
    /**
     * One holder shared by all rows. Each getView call overwrites it, so it is only valid during
     * that call.
     */
    AppListViewHolder holder;

    public AppListAdapter(ApplicationListActivity activity, ArrayList<CameraApp> apps) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        this.apps = apps;
    }


    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids follow list order, not the app.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means a new row. Its views are looked up once and stored in the tag,
        // so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.camera_app_item, parent, false);
            holder = new AppListViewHolder();
            holder.appNameView = convertView.findViewById(R.id.tvAppName);
            holder.packageNameView = convertView.findViewById(R.id.tvPackageName);
            holder.statusView = convertView.findViewById(R.id.tvStatus);
            convertView.setTag(holder);
        } else {
            holder = (AppListViewHolder) convertView.getTag();
        }

        CameraApp app = apps.get(position);
        // Only the display name is trimmed; the package name is shown as given.
        holder.appNameView.setText(app.getName().trim());
        holder.packageNameView.setText(app.getPackageName());

        //coloring alerts
        if (!app.isInternetRequested()) {
            // An app that does not request internet access always shows as safe, whatever its
            // services.
            holder.statusView.setText(activity.getString(R.string.text_safe));
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.card_no_risk));

        } else if (app.isInternetRequested() && app.getServiceCount() == 0) {
            // Internet access with no declared service means low risk.
            holder.statusView.setText(activity.getString(R.string.text_may_upload));
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.card_low_risk));
        } else if (app.isInternetRequested() && app.getServiceCount() > 0 && app.isBackgroundServiceRunning()) {
            // Internet access and a service running in the background means high risk.
            holder.statusView.setText(activity.getString(R.string.text_may_upload));
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.card_high_risk));
        } else {
            // Internet access with declared services, none of them running in the background, means
            // medium risk.
            holder.statusView.setText(activity.getString(R.string.text_may_upload));
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.card_med_risk));
        }
        return convertView;
    }

    public class AppListViewHolder {
        TextView appNameView;
        TextView packageNameView;
        TextView statusView; // risk text level
    }

}
