/*
 * Supplies an adapter view with one row per DeviceAlert. Rows are inflated from alert_item once
 * and then reused, with their TextViews cached in a ViewHolder stored as the view's tag. Each row
 * shows the alert body in the device's language, the alert's generation time and its address.
 */
package com.lw.tracking.mobile.cloudgps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lw.plsapidal.model.entities.DeviceAlert;
import com.lw.tracking.mobile.cloudgps.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AlertsListAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceAlert> items;

    /**
     * The list is stored, not copied, and positions index straight into it.
     */
    public AlertsListAdapter(Context context, List<DeviceAlert> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DeviceAlert getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflation and view lookups happen only for a new row. A recycled row already carries its
        // holder in the tag.
        if (view == null) {
            v = inflater.inflate(R.layout.alert_item, parent, false);

            holder = new ViewHolder();

            holder.txtAlertName = v.findViewById(R.id.txtAlertName);
            holder.txtAlertDate = v.findViewById(R.id.txtAlertDate);
            holder.txtAlertAddress = v.findViewById(R.id.txtAlertAddress);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();

        }

        DeviceAlert alert = getItem(position);

        // Matching uses the language code only: "es" picks the Spanish text, "pt" the Portuguese
        // text, and any other language the English text.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            holder.txtAlertName.setText(alert.body.es);

        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
            holder.txtAlertName.setText(alert.body.pt);

        } else {
            holder.txtAlertName.setText(alert.body.en);
        }

        // The pattern uses the default locale, so the day and month names follow the device
        // language, in the form "weekday, day month, year - hour:minute:second".
        SimpleDateFormat dt = new SimpleDateFormat("EEEE, dd MMM, yyyy - HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        // epochGenerateTime is in seconds: 1600000000 becomes 1600000000000 ms.
        cal.setTimeInMillis((long) alert.epochGenerateTime * 1000L);

        holder.txtAlertDate.setText(dt.format(cal.getTime()));
        holder.txtAlertAddress.setText(alert.address);

        return v;
    }

    /**
     * Caches the three TextViews so a recycled row can be filled without searching the layout
     * again.
     */
    private class ViewHolder {
        TextView txtAlertName;
        TextView txtAlertDate;
        TextView txtAlertAddress;
    }
}
