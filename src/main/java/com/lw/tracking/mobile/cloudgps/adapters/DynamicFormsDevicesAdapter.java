/*
 * Backs a list view of devices where each row shows the unit's IMEI and a name line built from the
 * device type and the unit alias. Automotor devices use their plate in place of the type name.
 * Rows are recycled: the first inflation stores a ViewHolder as the row's tag, so later binds skip
 * the view lookups.
 */
package com.lw.tracking.mobile.cloudgps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lw.plsapidal.model.entities.Automotor;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.tracking.mobile.cloudgps.R;

import java.text.MessageFormat;
import java.util.List;

public class DynamicFormsDevicesAdapter extends BaseAdapter {

    private Context context;
    private List<Device> items;

    /**
     * Static holder with the two text views looked up once per inflated row and reached again
     * through the row tag.
     */
    private static class ViewHolder {
        TextView txtDeviceName;
        TextView txtDeviceImei;
    }

    public DynamicFormsDevicesAdapter(Context c, List<Device> data) {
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
        // The position doubles as the id, so ids describe places in the list rather than devices
        // and shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means the list has no row to recycle, so a new one is inflated and
        // its holder attached; otherwise the holder saved on the recycled row is reused.
        if (row == null) {
            row = inflater.inflate(R.layout.dymanic_forms_devices_item, parent, false);
            holder = new ViewHolder();
            holder.txtDeviceName = row.findViewById(R.id.device_name_textview);
            holder.txtDeviceImei = row.findViewById(R.id.device_imei_textview);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Device device = (Device) this.getItem(position);

        holder.txtDeviceImei.setText(device.unit.imei);


        // For an Automotor with plate "ABC123" and alias "Truck 1" the name reads "ABC123 / Truck
        // 1". With an empty plate it reads "Truck 1". Other devices show their type name before
        // the alias.
        if (device instanceof Automotor) {
            Automotor automotor = (Automotor) device;

            if (automotor.plate.isEmpty()) {
                holder.txtDeviceName.setText(MessageFormat.format("{0}", device.unit.alias));
            } else {
                holder.txtDeviceName.setText(MessageFormat.format("{0} / {1}", automotor.plate, device.unit.alias));
            }

        } else {
            holder.txtDeviceName.setText(MessageFormat.format("{0} / {1}", device.typeName, device.unit.alias));
        }

        return row;
    }
}
