/*
 * Feeds the navigation drawer's RecyclerView. Position 0 is a header and every later position is a
 * menu entry. Titles, descriptions and icons come from menu_items, menu_desc and iconIds, each
 * indexed by position minus one to skip the header. The three arrays are parallel and must stay in
 * the same order with enough entries, and the item count is menuItems.length plus one.
 */
package com.dalralin.camerablockerantispyware.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalralin.camerablockerantispyware.MainActivity;
import com.dalralin.camerablockerantispyware.R;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String[] menuItems;
    private String[] menuDescs;
    private MainActivity mainActivity;
    /**
     * Icons in menu order: entry i goes with menuItems[i] and menuDescs[i], so adding a menu
     * string also needs an icon here or binding that row goes out of range.
     */
    private int[] iconIds = {R.drawable.ic_error_24dp, R.drawable.ic_settings_black_24dp,  R.drawable.auto_lock_menu, R.drawable.ic_share_24dp, R.drawable.ic_markunread_black_24dp, R.drawable.ic_thumb_up_24dp,  R.drawable.ic_help_black_24dp};

    public DrawerAdapter(MainActivity mainActivity) {
        Resources resources = mainActivity.getResources();
        menuItems = resources.getStringArray(R.array.menu_items);
        // Must have at least as many entries as menuItems, since binding reads both with the same
        // index.
        menuDescs = resources.getStringArray(R.array.menu_desc);
        this.mainActivity = mainActivity;
    }

    // View type 1 is a menu item, 0 is the drawer header
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These view type values are the ones getItemViewType returns: 0 for the header row and 1
        // for each menu row.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_item, parent, false);
            return new MenuItemHolder(view, viewType);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_header, parent, false);
            return new HeaderHolder(view);
        }
        return null;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MenuItemHolder) {
            MenuItemHolder menuItemHolder = (MenuItemHolder) holder;
            // Menu rows start at position 1, so position 3 shows menuItems[2], menuDescs[2] and
            // iconIds[2]; header holders skip this block and are left as inflated.
            menuItemHolder.titleView.setText(menuItems[position - 1]);
            menuItemHolder.descView.setText(menuDescs[position - 1]);
            menuItemHolder.iconView.setImageResource(iconIds[position - 1]);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return 0;
        else
            return 1;
    }

    @Override
    public int getItemCount() {
        // The extra one is the header row, so 7 menu strings give 8 rows.
        return menuItems.length + 1;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public class MenuItemHolder extends RecyclerView.ViewHolder {
        TextView titleView, descView;
        ImageView iconView;

        public MenuItemHolder(View itemView, int viewType) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvMenuItem);
            descView = itemView.findViewById(R.id.tvMenuDesc);
            iconView = itemView.findViewById(R.id.ivMenuImage);

        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        View view;

        public HeaderHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }
}
