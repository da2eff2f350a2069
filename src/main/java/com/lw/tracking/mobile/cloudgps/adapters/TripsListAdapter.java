/*
 * Backs a list view of trips and also lets callers look up a trip by id or by trip number. Each
 * row shows a header with the start day and duration, the start and end addresses and times, and
 * the scoreboard's distance, score and total alerts. Epoch fields are read as seconds and turned
 * into milliseconds for Calendar. Rows are recycled through a ViewHolder kept in the row tag.
 */
package com.lw.tracking.mobile.cloudgps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lw.plsapidal.model.entities.Trip;
import com.lw.tracking.mobile.cloudgps.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TripsListAdapter extends BaseAdapter {

    private Context context;
    private List<Trip> items;

    private class ViewHolder {
        TextView txtTripHeader;
        TextView txtStartAddress;
        TextView txtEndAddress;
        TextView txtStartedOn;
        TextView txtEndedOn;
        TextView txtDrivingScore;
        TextView txtDistance;
        TextView txtTotalAlerts;
    }

    public TripsListAdapter(Context c, List<Trip> data) {
        items = data;
        context = c;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Narrows the return type to Trip, so getView and callers need no cast.
     */
    @Override
    public Trip getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates and tags a new row only when there is none to recycle; otherwise the holder
        // saved in the tag is reused.
        if (row == null) {
            row = inflater.inflate(R.layout.trip_item, parent, false);
            holder = new ViewHolder();
            holder.txtTripHeader = row.findViewById(R.id.txtTripHeader);
            holder.txtStartAddress = row.findViewById(R.id.txtStartAddress);
            holder.txtEndAddress = row.findViewById(R.id.txtEndAddress);
            holder.txtStartedOn = row.findViewById(R.id.txtStartedOn);
            holder.txtEndedOn = row.findViewById(R.id.txtEndedOn);
            holder.txtDrivingScore = row.findViewById(R.id.driving_score_textview);
            holder.txtDistance = row.findViewById(R.id.txtDistance);
            holder.txtTotalAlerts = row.findViewById(R.id.total_alerts_textview);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Trip trip = this.getItem(position);

        // Both formats follow the device's default locale and time zone and are built anew for
        // every bound row.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd MMM, yyyy");
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
        Calendar cal = Calendar.getInstance();

        // The cast to long comes before the multiplication. Seconds such as 1,700,000,000 times
        // 1000 give 1.7e12, far beyond the int limit of 2,147,483,647.
        cal.setTimeInMillis((long)trip.epochStartedOn * 1000);
        String headerText = dayFormat.format(cal.getTime()) + " - " + trip.elapsedTimeInMinutes + " min";

        // Removes every period from the whole header, including any dot the locale puts on an
        // abbreviated month name.
        headerText = headerText.replace(".", "");

        holder.txtTripHeader.setText(headerText);

        holder.txtStartAddress.setText(trip.startAddress);
        holder.txtEndAddress.setText(trip.endAddress);

        // The calendar is set back to the start time, because the end time below reuses the same
        // instance.
        cal.setTimeInMillis((long)trip.epochStartedOn * 1000);
        holder.txtStartedOn.setText(hourFormat.format(cal.getTime()));

        cal.setTimeInMillis((long)trip.epochEndedOn * 1000);
        holder.txtEndedOn.setText(hourFormat.format(cal.getTime()));

        // Math.round rounds half up, so a distance of 12.5 shows as 13.
        holder.txtDistance.setText(String.valueOf(Math.round(trip.scoreboard.distance)));


        holder.txtDrivingScore.setText(String.valueOf(Math.round(trip.scoreboard.score)));

        // Total alerts is the sum of three scoreboard counters, e.g. 2 harsh accelerations, 1
        // sudden braking and 3 overspeeds show 6.
        holder.txtTotalAlerts.setText(String.valueOf(trip.scoreboard.harshAccelerations + trip.scoreboard.suddenBreakings + trip.scoreboard.overSpeeds));

        return row;
    }

    /**
     * Linear scan that returns the first trip with a matching id, or null when there is none.
     */
    public Trip findById(long id) {
        for (Trip t : items) {
            if(t.id == id) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same first-match scan on the trip number, returning null when nothing matches.
     */
    public Trip findByTripNumber(long tripNumber) {
        for (Trip t : items) {
            if(t.tripNumber == tripNumber) {
                return t;
            }
        }
        return null;
    }
}
