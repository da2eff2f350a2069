/*
 * Lists DynamicForm entries by name, one row each, inflated from dymanic_forms_item and reused
 * through a ViewHolder kept in the row's tag.
 */
package com.lw.tracking.mobile.cloudgps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lw.plsapidal.model.entities.DynamicForm;
import com.lw.tracking.mobile.cloudgps.R;

import java.util.List;

public class DynamicFormsAdapter extends BaseAdapter {

    private Context context;
    private List<DynamicForm> items;

    public DynamicFormsAdapter(Context context, List<DynamicForm> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Declared to return Object, so getView casts the item back to DynamicForm before reading its
     * name.
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a new row is inflated and searched for its TextView. A recycled row supplies its
        // holder from the tag.
        if (convertView == null) {
            v = inflater.inflate(R.layout.dymanic_forms_item, parent, false);

            holder = new ViewHolder();
            holder.txtDynamicFormName = v.findViewById(R.id.dynamic_form_name_textview);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();

        }

        DynamicForm dynamicForm = (DynamicForm) getItem(position);
        holder.txtDynamicFormName.setText(dynamicForm.name);

        return v;
    }

    /**
     * Static because it uses nothing from the adapter instance, and it holds only the name
     * TextView.
     */
    private static class ViewHolder {
        TextView txtDynamicFormName;
    }
}
