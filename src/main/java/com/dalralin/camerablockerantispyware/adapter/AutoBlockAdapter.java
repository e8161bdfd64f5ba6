/*
 * Backs a list of auto-block timer options, with one row for each option showing its label, and a
 * mark only when that option reports itself selected. Rows are inflated once and then reused
 * through a holder kept in the view's tag.
 */
package com.dalralin.camerablockerantispyware.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalralin.camerablockerantispyware.AutoBlockActivity;
import com.dalralin.camerablockerantispyware.R;
import com.dalralin.camerablockerantispyware.model.TimerOption;

import java.util.ArrayList;

public class AutoBlockAdapter extends BaseAdapter {

    AutoBlockActivity activity;
    LayoutInflater inflater;
    ArrayList<TimerOption> items;
    AutoBlockViewHolder holder;

    /**
     * Keeps the caller's list itself, not a copy, so the count and rows follow what that list
     * holds when views are drawn.
     */
    public AutoBlockAdapter(AutoBlockActivity activity, ArrayList<TimerOption> options) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        items = options;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_autoblock_item, parent, false);
            holder = new AutoBlockViewHolder();
            holder.durationView = convertView.findViewById(R.id.tvDuration);
            holder.selectedView = convertView.findViewById(R.id.ivSelected);
            convertView.setTag(holder);
        } else {
            // A reused row already carries the holder set above, so its views are not looked up
            // again.
            holder = (AutoBlockViewHolder) convertView.getTag();
        }

        TimerOption option = items.get(position);
        holder.durationView.setText(option.getLabel());
        // INVISIBLE rather than GONE keeps the mark's space, so labels stay aligned in every row.
        if (option.isSelected())
            holder.selectedView.setVisibility(View.VISIBLE);
        else
            holder.selectedView.setVisibility(View.INVISIBLE);


        return convertView;
    }

    public class AutoBlockViewHolder {
        TextView durationView;
        ImageView selectedView;
    }
}
