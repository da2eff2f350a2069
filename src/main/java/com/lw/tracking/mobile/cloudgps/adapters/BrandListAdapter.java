/*
 * Shows a list of strings, one per row, each row inflated from brand_item with its single TextView
 * cached in a ViewHolder tag for reuse.
 */
package com.lw.tracking.mobile.cloudgps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.R;

import java.util.List;

public class BrandListAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;

    /**
     * The list is kept by reference, and a row's position indexes it directly.
     */
    public BrandListAdapter(Context context, List<String> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public String getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        BrandListAdapter.ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a new row is inflated. A recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            v = inflater.inflate(R.layout.brand_item, parent, false);

            holder = new ViewHolder();

            holder.txtName = v.findViewById(R.id.txtBrandName);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();

        }

        String item = getItem(position);
        holder.txtName.setText(item);

        return v;
    }

    private class ViewHolder {
        TextView txtName;
    }
}
