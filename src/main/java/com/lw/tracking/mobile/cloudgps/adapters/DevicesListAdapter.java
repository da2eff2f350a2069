/*
 * Builds one row per Device for an adapter view, reusing inflated device_item rows through a
 * ViewHolder kept in each row's tag. getView fills every row with GPS, transmission and battery
 * icons from device.unit.onlineInfo. It then branches on the subtype: Automotor rows get a plate
 * or alias name, ignition, temperature, humidity and external-battery views, while other devices
 * get a typeName and alias name and a visible battery icon. Lock and Tainer devices also get
 * charging and lock icons. Each row ends with the IMEI and the last generation time, and findById
 * looks devices up by unit id.
 */
package com.lw.tracking.mobile.cloudgps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lw.plsapidal.model.entities.Automotor;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.plsapidal.model.entities.devices.Lock;
import com.lw.plsapidal.model.entities.devices.Tainer;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.utils.Sensor;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DevicesListAdapter extends BaseAdapter {

    private Context context;
    private List<Device> items;

    public DevicesListAdapter(Context context, List<Device> items) {
        this.items = items;
        this.context = context;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Device getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Always shows two decimals, so a reading of 23.5 prints as "23.50".
        DecimalFormat df = new DecimalFormat("0.00");

        View v = convertView;
        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row keeps the images and visibility left by its previous item. Each status
        // view therefore has to be set for every item that can reach it.
        if (convertView == null) {
            v = inflater.inflate(R.layout.device_item, parent, false);

            holder = new ViewHolder();

            holder.imgTransmissionStatus = v.findViewById(R.id.transmissionStatus);
            holder.imgGpsStatus = v.findViewById(R.id.GpsStatus);
            holder.txtDeviceName = v.findViewById(R.id.txtDeviceIdName);
            holder.txtDeviceImei = v.findViewById(R.id.txtDeviceImei);
            holder.txtDate = v.findViewById(R.id.txtDate);
            holder.imgBatteryStatus = v.findViewById(R.id.batteryStatus);
            holder.imgIgnitionStatus = v.findViewById(R.id.ignitionStatus);
            holder.imgTemperatureStatus = v.findViewById(R.id.temperatureStatus);
            holder.txtTemperatureValue = v.findViewById(R.id.txtTemperatureValue);
            holder.imgChargingStatus = v.findViewById(R.id.charginStatus);
            holder.imgLockedStatus = v.findViewById(R.id.lockedStatus);
            holder.humidityStatusImageView = v.findViewById(R.id.humidity_status_image_view);
            holder.txtHumidityValue = v.findViewById(R.id.humidity_status_text_view);
            holder.imgExternalBatteryLevel = v.findViewById(R.id.externalBatteryLevel);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();

        }

        Device device = getItem(position);

        // The GPS report state picks the icon for imgTransmissionStatus. The three checks are
        // independent, and each match also makes the view visible.
        if (device.unit.onlineInfo.gpsReportState == Main.GpsReportStates.OldGps) {
            holder.imgTransmissionStatus.setImageResource(R.drawable.icon_gps_unknown);
            holder.imgTransmissionStatus.setVisibility(View.VISIBLE);
        }

        if (device.unit.onlineInfo.gpsReportState == Main.GpsReportStates.NoGps) {
            holder.imgTransmissionStatus.setImageResource(R.drawable.icon_gps_off);
            holder.imgTransmissionStatus.setVisibility(View.VISIBLE);
        }

        if (device.unit.onlineInfo.gpsReportState == Main.GpsReportStates.GpsOk) {
            holder.imgTransmissionStatus.setImageResource(R.drawable.icon_gps_on);
            holder.imgTransmissionStatus.setVisibility(View.VISIBLE);
        }

        // The transmission icon goes into imgGpsStatus: the off icon when offline or out of
        // coverage, the on icon when online.
        if (device.unit.onlineInfo.gprsReportState == Main.GprsReportStates.OfOrOutOffCoverage) {
            holder.imgGpsStatus.setImageResource(R.drawable.icon_transmission_off);
            holder.imgGpsStatus.setVisibility(View.VISIBLE);
        }

        if (device.unit.onlineInfo.gprsReportState == Main.GprsReportStates.Online) {
            holder.imgGpsStatus.setImageResource(R.drawable.icon_transmision_on);
        }

        // Made visible whatever the transmission state is.
        holder.imgGpsStatus.setVisibility(View.VISIBLE);

        //battery status
        if (device.unit.onlineInfo.batteryLevel <= 100 && device.unit.onlineInfo.batteryLevel > 50) {
            // The chain maps battery levels to icons: 51–100 shows full, 26–50 middle, 1–25 low,
            // and 0, negatives or anything above 100 show the null icon. For example, 30 gives
            // middle.
            holder.imgBatteryStatus.setImageResource(R.drawable.icon_battery_full);

        } else if (device.unit.onlineInfo.batteryLevel <= 50 && device.unit.onlineInfo.batteryLevel > 25) {
            holder.imgBatteryStatus.setImageResource(R.drawable.icon_battery_middle);

        } else if (device.unit.onlineInfo.batteryLevel <= 25 && device.unit.onlineInfo.batteryLevel > 0) {
            holder.imgBatteryStatus.setImageResource(R.drawable.icon_battery_low);

        } else {
            holder.imgBatteryStatus.setImageResource(R.drawable.icon_battery_null);

        }


        // The icon is chosen above but hidden here. Automotor rows show it again only without an
        // external power supply, and all other devices always show it.
        holder.imgBatteryStatus.setVisibility(View.GONE);
        // Hidden by default. Shown again below only for an Automotor with a reporting sensor.
        holder.humidityStatusImageView.setVisibility(View.GONE);
        holder.txtHumidityValue.setVisibility(View.GONE);

        if (device instanceof Automotor) {

            Automotor automotor = (Automotor) device;

            // An empty plate shows just the alias. Otherwise the name reads "plate / alias", for
            // example "ABC123 / Truck 4".
            if (automotor.plate.isEmpty()) {
                holder.txtDeviceName.setText(MessageFormat.format("{0}", device.unit.alias));

            } else {
                holder.txtDeviceName.setText(MessageFormat.format("{0} / {1}", automotor.plate, device.unit.alias));

            }

            // Each of the three ignition states sets its own icon and makes the view visible.
            if (device.unit.onlineInfo.ignitionState == Main.IgnitionStates.On) {

                holder.imgIgnitionStatus.setImageResource(R.drawable.icon_ignition_on);
                holder.imgIgnitionStatus.setVisibility(View.VISIBLE);

            }

            if (device.unit.onlineInfo.ignitionState == Main.IgnitionStates.Off) {

                holder.imgIgnitionStatus.setImageResource(R.drawable.icon_ignition_off);
                holder.imgIgnitionStatus.setVisibility(View.VISIBLE);
            }

            if (device.unit.onlineInfo.ignitionState == Main.IgnitionStates.Unknown) {

                holder.imgIgnitionStatus.setImageResource(R.drawable.icon_ignition_unknown);
                holder.imgIgnitionStatus.setVisibility(View.VISIBLE);
            }

            // The internal battery icon is shown only when the unit is not on external power.
            if (!device.unit.onlineInfo.externalPowerSupply) {
                holder.imgBatteryStatus.setVisibility(View.VISIBLE);

            }

            //temperature
            if (device.unit.onlineInfo.temperatureSensorsOnlineInfo.size() > 0 && device.unit.onlineInfo.temperatureSensorsOnlineInfo.get(0).value > -800) {
                // Sensors are tried in order from 0 to 3, and the first whose value is above -800
                // is shown. With readings [-900, 4.2], sensor 1 shows "4.20º". Any sensor past the
                // fourth is never shown here.
                holder.imgTemperatureStatus.setVisibility(View.VISIBLE);
                holder.txtTemperatureValue.setVisibility(View.VISIBLE);
                holder.imgTemperatureStatus.setImageResource(R.drawable.icon_temperature);
                holder.txtTemperatureValue.setText(MessageFormat.format("{0}\u00ba", df.format(Main.round(device.unit.onlineInfo.temperatureSensorsOnlineInfo.get(0).value, 2))));

            } else if (device.unit.onlineInfo.temperatureSensorsOnlineInfo.size() > 1 && device.unit.onlineInfo.temperatureSensorsOnlineInfo.get(1).value > -800) {
                holder.imgTemperatureStatus.setVisibility(View.VISIBLE);
                holder.txtTemperatureValue.setVisibility(View.VISIBLE);
                holder.imgTemperatureStatus.setImageResource(R.drawable.icon_temperature);
                holder.txtTemperatureValue.setText(MessageFormat.format("{0}\u00ba", df.format(Main.round(device.unit.onlineInfo.temperatureSensorsOnlineInfo.get(1).value, 2))));

            } else if (device.unit.onlineInfo.temperatureSensorsOnlineInfo.size() > 2 && device.unit.onlineInfo.temperatureSensorsOnlineInfo.get(2).value > -800) {
                holder.imgTemperatureStatus.setVisibility(View.VISIBLE);
                holder.txtTemperatureValue.setVisibility(View.VISIBLE);
                holder.imgTemperatureStatus.setImageResource(R.drawable.icon_temperature);
                holder.txtTemperatureValue.setText(MessageFormat.format("{0}\u00ba", df.format(Main.round(device.unit.onlineInfo.temperatureSensorsOnlineInfo.get(2).value, 2))));

            } else if (device.unit.onlineInfo.temperatureSensorsOnlineInfo.size() > 3 && device.unit.onlineInfo.temperatureSensorsOnlineInfo.get(3).value > -800) {
                holder.imgTemperatureStatus.setVisibility(View.VISIBLE);
                holder.txtTemperatureValue.setVisibility(View.VISIBLE);
                holder.imgTemperatureStatus.setImageResource(R.drawable.icon_temperature);
                holder.txtTemperatureValue.setText(MessageFormat.format("{0}\u00ba", df.format(Main.round(device.unit.onlineInfo.temperatureSensorsOnlineInfo.get(3).value, 2))));

            } else {
                // None of the first four sensors passes the threshold, so both temperature views
                // are hidden.
                holder.imgTemperatureStatus.setVisibility(View.GONE);
                holder.txtTemperatureValue.setVisibility(View.GONE);

            }

            // Unlike the chain above, this count covers every temperature sensor above -800.
            int temperatureCount = 0;

            for (int i = 0; i <= device.unit.onlineInfo.temperatureSensorsOnlineInfo.size() - 1; i++) {
                if (device.unit.onlineInfo.temperatureSensorsOnlineInfo.get(i).value > -800)
                    temperatureCount++;
            }

            // With two or more passing sensors, the text shows their count in place of a reading.
            // Three passing sensors show "3".
            if (temperatureCount > 1) {
                holder.txtTemperatureValue.setText(String.valueOf(temperatureCount));
            }
            //humidity
            int humidityCount = 0;
            // humidityCount counts every humidity sensor, whether it passes or not. sensors
            // collects only those above -800, each labelled "Sensor n" from 1 upward with its
            // formatted percentage.
            List<Sensor> sensors = new ArrayList<>();
            for (int i = 0; i <= device.unit.onlineInfo.humiditySensorsOnlineInfo.size() - 1; i++) {
                humidityCount++;

                // Each passing sensor overwrites the text, so the last passing sensor's value
                // stands until the size checks below replace it.
                if (device.unit.onlineInfo.humiditySensorsOnlineInfo.get(i).value > -800) {
                    holder.humidityStatusImageView.setImageResource(R.drawable.icon_humidity);
                    holder.humidityStatusImageView.setVisibility(View.VISIBLE);
                    holder.txtHumidityValue.setVisibility(View.VISIBLE);
                    holder.txtHumidityValue.setText(MessageFormat.format("{0}%", df.format(Main.round(device.unit.onlineInfo.humiditySensorsOnlineInfo.get(i).value, 2))));
                    Sensor sensor = new Sensor();
                    sensor.Number = "Sensor ".concat(String.valueOf(i + 1));
                    sensor.Value = MessageFormat.format("{0}%", df.format(Main.round(device.unit.onlineInfo.humiditySensorsOnlineInfo.get(i).value, 2)));
                    sensors.add(sensor);

                }
            }
            // A single reporting sensor shows its value, such as "45.00%". With none reporting,
            // the humidity views stay hidden.
            if (sensors.size() == 1)
                holder.txtHumidityValue.setText(String.valueOf(sensors.get(0).Value));

            // With more than one passing sensor, the text shows humidityCount, which also counts
            // sensors that did not pass. Three sensors with two passing show "3".
            if (sensors.size() > 1)
                holder.txtHumidityValue.setText(String.valueOf(humidityCount));


            // The external battery icon appears only when webExternalBatteryColor is non-empty.
            // The level picks the colour: 0–20 red, above 20 and below 50 orange, 50–100 green. A
            // level of 35 is orange.
            if (!device.unit.onlineInfo.webExternalBatteryColor.isEmpty()) {

                if (device.unit.onlineInfo.externalBatteryLevel >= 0 && device.unit.onlineInfo.externalBatteryLevel <= 20)
                    holder.imgExternalBatteryLevel.setImageResource(R.drawable.icon_external_battery_red);

                else if (device.unit.onlineInfo.externalBatteryLevel > 20 && device.unit.onlineInfo.externalBatteryLevel < 50)
                    holder.imgExternalBatteryLevel.setImageResource(R.drawable.icon_external_battery_orange);

                else if (device.unit.onlineInfo.externalBatteryLevel >= 50 && device.unit.onlineInfo.externalBatteryLevel <= 100)
                    holder.imgExternalBatteryLevel.setImageResource(R.drawable.icon_external_battery_green);

                holder.imgExternalBatteryLevel.setVisibility(View.VISIBLE);

            } else {
                holder.imgExternalBatteryLevel.setVisibility(View.GONE);

            }

        } else {
            // Non-Automotor rows show "typeName / alias", hide ignition, temperature and external
            // battery, and always show the battery icon.
            holder.txtDeviceName.setText(MessageFormat.format("{0} / {1}", device.typeName, device.unit.alias));
            holder.imgIgnitionStatus.setVisibility(View.GONE);
            holder.imgTemperatureStatus.setVisibility(View.GONE);
            holder.txtTemperatureValue.setVisibility(View.GONE);
            holder.imgExternalBatteryLevel.setVisibility(View.GONE);
            holder.imgBatteryStatus.setVisibility(View.VISIBLE);

        }


        // Only Lock and Tainer devices get charging and lock icons. Every other device hides both
        // in the else branch.
        if (device instanceof Lock || device instanceof Tainer) {

            Device lockingDevice = new Device();

            if (device instanceof Tainer) {
                lockingDevice = device;
            }

            if (device instanceof Lock) {
                lockingDevice = device;
            }

            // The charging view is always made visible, with either the charging or the
            // not-charging icon.
            if (lockingDevice.unit.onlineInfo.isChargerConnected) {
                holder.imgChargingStatus.setImageResource(R.drawable.icon_charging);
                holder.imgChargingStatus.setVisibility(View.VISIBLE);

            } else {
                holder.imgChargingStatus.setImageResource(R.drawable.icon_no_charging);
                holder.imgChargingStatus.setVisibility(View.VISIBLE);

            }

            // Open shows the unlocked icon and Closed the locked icon. Any other lock state sets
            // neither the image nor the visibility.
            if (lockingDevice.unit.onlineInfo.lockState == Main.LockStates.Open) {
                holder.imgLockedStatus.setImageResource(R.drawable.icon_unlocked);
                holder.imgLockedStatus.setVisibility(View.VISIBLE);


            } else if (lockingDevice.unit.onlineInfo.lockState == Main.LockStates.Closed) {
                holder.imgLockedStatus.setImageResource(R.drawable.icon_locked);
                holder.imgLockedStatus.setVisibility(View.VISIBLE);

            }

        } else {
            holder.imgLockedStatus.setVisibility(View.GONE);
            holder.imgChargingStatus.setVisibility(View.GONE);

        }

        holder.txtDeviceImei.setText(device.unit.imei);

        // epochLastGenerateTime is in seconds. It is cast to long before the multiplication so
        // that a value such as 1600000000 becomes 1600000000000 ms instead of overflowing an int.
        SimpleDateFormat dt = new SimpleDateFormat("EEEE, dd MMM, yyyy HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((long) device.unit.onlineInfo.epochLastGenerateTime * 1000L);

        holder.txtDate.setText(dt.format(cal.getTime()));

        return v;
    }

    /**
     * Search item by id
     *
     * @param id the id to search
     * @return device
     */
    public Device findById(long id) {
        for (Device device : items) {
            if (device.unit.id == id) {
                return device;

            }
        }

        return null;
    }

    /**
     * Class to save id's element for performance
     */
    private class ViewHolder {
        TextView txtDeviceName;
        TextView txtHumidityValue;
        TextView txtTemperatureValue;
        TextView txtDeviceImei;
        TextView txtDate;

        ImageView imgTransmissionStatus;
        ImageView imgBatteryStatus;
        ImageView imgIgnitionStatus;
        ImageView imgTemperatureStatus;
        ImageView imgChargingStatus;
        ImageView imgLockedStatus;
        ImageView imgGpsStatus;
        ImageView humidityStatusImageView;
        ImageView imgExternalBatteryLevel;
    }
}
