/*
 * Backs the navigation drawer list with an in-memory list of drawer items and shows only each
 * item's title. Callers replace, remove or insert items through three mutators, and each one
 * refreshes the list at once. Row views are reused through a holder stored on the view's tag.
 */
package com.obrolin.askadoctor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.elements.DrawerItem;
import com.obrolin.askadoctor.ui.views.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public class DrawerItemAdapter extends BaseAdapter {

    Context context;
    List<DrawerItem> drawerItems;

    public DrawerItemAdapter(Context context) {
        this.context = context;
        drawerItems = new ArrayList<>();
    }


    /**
     * Clears and refills the adapter's own list instead of keeping the argument, so later changes
     * to the caller's list do not reach the adapter.
     */
    public void resetDataSource(List<DrawerItem> items) {
        drawerItems.clear();
        drawerItems.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * The position must lie between 0 and size minus one, or the list throws. Later items shift
     * down by one.
     */
    public void removeItemFromDataSource(int position) {
        drawerItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The position may equal the current size, which appends the item; later items shift up by
     * one.
     */
    public void addDataItemAtPosition(int position, DrawerItem item) {
        drawerItems.add(position, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change after a removal or an insert.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerItemViewHolder drawerItemViewHolder;

        // A null convertView means no row is being recycled, so the layout is inflated and its
        // holder attached. Otherwise the holder is read back from the tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.view_drawer_item, parent, false);
            drawerItemViewHolder = new DrawerItemViewHolder(convertView);

            convertView.setTag(drawerItemViewHolder);
        } else {
            drawerItemViewHolder = (DrawerItemViewHolder) convertView.getTag();
        }

        drawerItemViewHolder.drawerItemTitle.setText(getItem(position).getTitle());

        return convertView;
    }

    class DrawerItemViewHolder {
        public final CustomTextView drawerItemTitle;

        public DrawerItemViewHolder(View view) {
            drawerItemTitle = (CustomTextView) view.findViewById(R.id.drawerItemTitle);
        }
    }
}
