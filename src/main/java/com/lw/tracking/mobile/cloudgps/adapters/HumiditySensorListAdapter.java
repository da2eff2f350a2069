/*
 * Backs a list view of humidity sensors, one row per Sensor showing its value and its number. Rows
 * are inflated once and recycled, with a ViewHolder kept in the row tag so rebinding skips the
 * view lookups.
 */
package com.lw.tracking.mobile.cloudgps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.utils.Sensor;

import java.util.List;

public class HumiditySensorListAdapter extends BaseAdapter {

    private Context context;
    private List<Sensor> items;

    /**
     * Holds the two text views of one row, found once when the row is inflated.
     */
    private class ViewHolder {
        TextView txtSensorValue;
        TextView txtSensorNumber;
    }

    public HumiditySensorListAdapter(Context c, List<Sensor> data) {
        items = data;
        context = c;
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
        // The id is only the position, so it follows the row's place in the list and not the
        // sensor.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (row == null) {
            // Humidity rows use the temperature sensor item layout, so both adapters share the
            // same view ids.
            row = inflater.inflate(R.layout.temperature_sensor_item, parent, false);
            holder = new ViewHolder();
            holder.txtSensorValue = (TextView) row.findViewById(R.id.sensor_value_textview);
            holder.txtSensorNumber = (TextView) row.findViewById(R.id.sensor_number_textview);
            row.setTag(holder);
        } else {
            // A recycled row already carries its holder from the inflation branch, so only the
            // texts below change.
            holder = (ViewHolder) row.getTag();
        }

        Sensor sensor = (Sensor) this.getItem(position);

        holder.txtSensorValue.setText(sensor.Value);
        holder.txtSensorNumber.setText(sensor.Number);

        return row;
    }

}
