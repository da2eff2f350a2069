/*
 * Lets the user pick a custom start and end date and time and passes the range to the hosting
 * activity. Four read-only text fields open date or time picker dialogs, whose listeners write
 * back "yyyy/MM/dd" and "HH:mm:ss" text; the fields start at 13 and 12 hours before now. When the
 * consult button is pressed, the texts are parsed in the device time zone, checked to be in order
 * and at most 12 whole hours apart, formatted in UTC as "yyyy,MM,dd,HH,mm,ss" and sent to
 * onFragmentInteraction. The listener is the activity captured in onAttach and cleared in
 * onDetach.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.lw.tracking.mobile.cloudgps.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HistoryDateRangeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class HistoryDateRangeFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and nulled in onDetach; the consult button sends nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;

    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;
    private TimePickerDialog fromTimePickerDialog;
    private TimePickerDialog toTimePickerDialog;

    /**
     * The patterns must keep '/' and ':' as separators, because the consult button swaps exactly
     * those for commas before parsing.
     */
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;

    private Button btnConsult;
    private EditText fromTimetxt,fromDatetxt, toTimetxt,toDatetxt;
    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public HistoryDateRangeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragment = inflater.inflate(R.layout.history_date_range_fragment, null);
        // initView must run first, because setDateTimeField uses the text fields it looks up.
        initView(fragment);
        setDateTimeField();
        return fragment;
    }

    private void initView(View v)
    {
        fromDatetxt = (EditText) v.findViewById(R.id.txtFromDate);
        // TYPE_NULL suppresses the soft keyboard, so values come only from the picker dialogs
        // opened in onClick.
        fromDatetxt.setInputType(InputType.TYPE_NULL);
        fromTimetxt = (EditText) v.findViewById(R.id.txtFromTime);
        fromTimetxt.setInputType(InputType.TYPE_NULL);
        toDatetxt = (EditText) v.findViewById(R.id.txtToDate);
        toDatetxt.setInputType(InputType.TYPE_NULL);
        toTimetxt = (EditText) v.findViewById(R.id.txtToTime);
        toTimetxt.setInputType(InputType.TYPE_NULL);
        btnConsult = (Button) v.findViewById(R.id.btnConsult);
        btnConsult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date fromDate = null;
                Date toDate = null;
                Calendar fromDateC = Calendar.getInstance();
                Calendar toDateC = Calendar.getInstance();
                try {
                    // Date text "yyyy/MM/dd" and time text "HH:mm:ss" are joined as
                    // "yyyy,MM,dd,HH,mm,ss" and parsed in the device's default time zone.
                    fromDate = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss").parse(fromDatetxt.getText().toString().replace("/",",") + "," + fromTimetxt.getText().toString().replace(":",","));
                    toDate = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss").parse(toDatetxt.getText().toString().replace("/",",") + "," + toTimetxt.getText().toString().replace(":",","));
                    fromDateC.setTime(fromDate);
                    toDateC.setTime(toDate);

                } catch (ParseException e) {
                    // On a parse failure only a log entry is written, and both calendars keep the
                    // current time they got from getInstance.
                    Log.e("Exception",e.toString());
                }
                // The parsed instants are written out in UTC, the same format History uses for its
                // fixed windows; for example, 10:00 local at UTC+2 is sent as 08:00.
                TimeZone tz = TimeZone.getTimeZone("UTC");
                SimpleDateFormat date_format = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");
                date_format.setTimeZone(tz);
                // An equal or reversed start and end falls to the date-order error below.
                if (fromDateC.before(toDateC)) {
                    long diff = toDateC.getTimeInMillis() - fromDateC.getTimeInMillis();
                    // Integer division truncates, so 12 h 59 min gives 12 and passes, while
                    // exactly 13 h gives 13 and is rejected.
                    long hours = diff / (60 * 60 * 1000);
                    if(hours > 12) {
                        new MessageBox()
                                .setMessage(getString(R.string.consult_range_error_hour))
                                .show(getActivity().getFragmentManager(), MessageBox.class.toString());
                        return;
                    }
                    if (mListener != null) {
                        String firstDate = date_format.format(fromDateC.getTime());
                        String lastDate = date_format.format(toDateC.getTime());
                        mListener.onFragmentInteraction(firstDate,lastDate);
                    }
                }
                else
                {
                    new MessageBox()
                            .setMessage(getString(R.string.consult_range_date_error))
                            .show(getActivity().getFragmentManager(), MessageBox.class.toString());
                }
            }
        });
    }

    private void setDateTimeField() {
        fromDatetxt.setOnClickListener(this);
        fromTimetxt.setOnClickListener(this);
        toDatetxt.setOnClickListener(this);
        toTimetxt.setOnClickListener(this);
        timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        dateFormatter = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

        // Two separate instances let the start and end defaults be shifted by different amounts
        // below.
        Calendar newCalendarFrom = Calendar.getInstance();
        Calendar newCalendarTo = Calendar.getInstance();


        fromDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                fromDatetxt.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendarFrom.get(Calendar.YEAR), newCalendarFrom.get(Calendar.MONTH), newCalendarFrom.get(Calendar.DAY_OF_MONTH));
        fromDatePickerDialog.getDatePicker().setCalendarViewShown(false);


        fromTimePickerDialog =  new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int h, int minutes) {
                Calendar newCalendar = Calendar.getInstance();
                // Only the hour and minute reach the text, since timeFormatter prints HH:mm:ss;
                // set leaves the seconds at the current second.
                newCalendar.set(Calendar.YEAR, 2, 5, h, minutes);

                fromTimetxt.setText(timeFormatter.format(newCalendar.getTime()));
            }
        }, newCalendarFrom.get(Calendar.HOUR_OF_DAY), newCalendarFrom.get(Calendar.MINUTE),false);



        // Opens on the start calendar's date; updateDate below moves it to the end default.
        toDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                toDatetxt.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendarFrom.get(Calendar.YEAR), newCalendarFrom.get(Calendar.MONTH), newCalendarFrom.get(Calendar.DAY_OF_MONTH));

        toTimePickerDialog =  new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int h, int minutes) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.set(Calendar.YEAR, 2, 5, h, minutes);

                toTimetxt.setText(timeFormatter.format(newCalendar.getTime()));
            }
        }, newCalendarFrom.get(Calendar.HOUR_OF_DAY), newCalendarFrom.get(Calendar.MINUTE),false);

        //Set maximum date to current date
        fromDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // The default start is 13 hours before now and the default end 12 hours before, a one-hour
        // range that passes the 12-hour check.
        newCalendarFrom.add(Calendar.HOUR,-13);
        fromDatetxt.setText(dateFormatter.format(newCalendarFrom.getTime()));
        fromDatePickerDialog.getDatePicker().updateDate(newCalendarFrom.get(Calendar.YEAR),newCalendarFrom.get(Calendar.MONTH),newCalendarFrom.get(Calendar.DAY_OF_MONTH));
        // The earliest selectable date is 89 days of 86,400,000 ms each before now.
        fromDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis()-(86400000L*89));
        //default Time
        fromTimePickerDialog.updateTime(11, 12);
        // The field shows newCalendarFrom's time, while the dialog is preset to 11:12.
        fromTimetxt.setText(timeFormatter.format(newCalendarFrom.getTime()));

        //Set maximum date to current date
        toDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        newCalendarTo.add(Calendar.HOUR,-12);
        toDatetxt.setText(dateFormatter.format(newCalendarTo.getTime()));
        toDatePickerDialog.getDatePicker().updateDate(newCalendarTo.get(Calendar.YEAR),newCalendarTo.get(Calendar.MONTH),newCalendarTo.get(Calendar.DAY_OF_MONTH));
        toDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis()-(86400000L*89));
        //default time
        toTimePickerDialog.updateTime(11, 12);
        toTimetxt.setText(timeFormatter.format(newCalendarTo.getTime()));
    }

    @Override
    public void onClick(View view) {
        if(view == fromDatetxt) {
            fromDatePickerDialog.show();
        } else if(view == toDatetxt) {
            toDatePickerDialog.show();
        } else if(view == fromTimetxt) {
            fromTimePickerDialog.show();
        } else if(view == toTimetxt) {
            toTimePickerDialog.show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference stops callbacks from reaching a detached activity.
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Both arguments are UTC timestamps in "yyyy,MM,dd,HH,mm,ss" form, with the start strictly
         * before the end.
         */
        void onFragmentInteraction(String from,String to);
    }

}
