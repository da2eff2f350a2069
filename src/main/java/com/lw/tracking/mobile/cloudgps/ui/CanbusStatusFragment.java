/*
 * Shows CAN-bus summary figures for one device over either today or the last seven days: average
 * temperature, ignition minutes, fuel consumption and fuel price. The first request, for the
 * one-day range, is sent when the activity is created. The two buttons send it again for 1 or 7
 * days and swap their pressed and normal styles. Each request builds a QDevices query from the
 * stored tokens and passes the fragment itself as the HTTP-error and token-refresh listener. The
 * JSON reply then fills the text views, and the device is the one whose imei was given through
 * setImei.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.parse.Parse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CanbusStatusFragment  extends Fragment implements OnHttpErrorListener, OnRefreshTokenListener {

    /**
     * Inflated once and kept, so a later onCreateView returns the same instance and the widget
     * fields found in initViews keep pointing into it.
     */
    private View view;
    private TextView averageTemperaturaTexview;
    private TextView minutesOnTextview;
    private TextView fuelConsumptionTextview;
    private TextView fuelExpenseTextview;
    private Button todayButton;
    private Button sevenDaysButton;
    /**
     * Set only through setImei; it must be set before onActivityCreated, which sends the first
     * request with it.
     */
    private String imei;
    private ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (view == null)
            view = inflater.inflate(R.layout.canbus_status_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first, because getHistoryDeviceCanbus uses the progress field that
        // initViews assigns.
        initViews();
        getHistoryDeviceCanbus(1);
    }

    private void initViews() {
        progress = (ProgressBar) view.findViewById(R.id.progressBar);
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        averageTemperaturaTexview = (TextView) view.findViewById(R.id.average_temperatura_texview);
        minutesOnTextview = (TextView) view.findViewById(R.id.minutes_on_textview);
        fuelConsumptionTextview = (TextView) view.findViewById(R.id.fuel_consumption_textview);
        fuelExpenseTextview = (TextView) view.findViewById(R.id.fuel_expense_textview);

        this.todayButton = (Button) view.findViewById(R.id.today_button);
        this.todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks Today as selected by swapping the pressed and normal backgrounds and text
                // colours between the two buttons; the seven-days handler does the mirror swap.
                todayButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notification_mailbox_button_all_background_pressed));
                sevenDaysButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notification_mailbox_button_highlighted_background));
                todayButton.setTextColor(getResources().getColor(R.color.base_text_color));
                sevenDaysButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                getHistoryDeviceCanbus(1);
            }
        });

        this.sevenDaysButton = (Button) view.findViewById(R.id.seven_days_button);
        this.sevenDaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                todayButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notification_mailbox_button_all_background));
                sevenDaysButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.notification_mailbox_button_highlighted_background_pressed));
                todayButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                sevenDaysButton.setTextColor(getResources().getColor(R.color.base_text_color));

                getHistoryDeviceCanbus(7);
            }
        });
    }

    private void getHistoryDeviceCanbus(int days){
        // Hidden again by done and by onHttpError.
        progress.setVisibility(View.VISIBLE);
        String[] dateRange = getDateRange(days);
        // The tokens are read fresh on each call, and this fragment receives HTTP errors and
        // refreshed tokens through the two listener arguments.
        QDevices qDevices = new QDevices(AuthenticationManager.accessToken(Parse.getApplicationContext()), AuthenticationManager.refreshToken(Parse.getApplicationContext()), AppStateManager.getUserSkin(), Parse.getApplicationContext(), this, this);
        qDevices.getHistoryDeviceCanbus(AppStateManager.getUserId(), imei, dateRange[0], dateRange[1], new SimpleCallback<Response<JsonNode>>() {
            @Override
            public void done(Response<JsonNode> result) {
                progress.setVisibility(View.GONE);
                // A reply with an error leaves the figures from the previous request on screen
                // unchanged.
                if(result.error != null)
                    return;

                // Each numeric field is read as a double and rounded to the nearest whole number;
                // for example, 21.6 and 21.5 both show as "22 ℃".
                double temp = result.value.get("temperature").asDouble();
                long averageTemp = Math.round(temp);
                double minutes = result.value.get("ignitionTimeInMinutes").asDouble();
                long minutesOn = Math.round(minutes);
                double consum = result.value.get("fuelConsumption").asDouble();
                long fuelConsumption =  Math.round(consum);
                averageTemperaturaTexview.setText(String.valueOf(averageTemp).concat(" ℃"));
                minutesOnTextview.setText(String.valueOf(minutesOn));
                fuelConsumptionTextview.setText(String.valueOf(fuelConsumption).concat(" GL"));
                // The price is shown as the reply's text with no rounding, prefixed by "$ ".
                fuelExpenseTextview.setText("$ ".concat(result.value.get("fuelPrice").asText()));
            }
        });
    }

    /**
     * Call before the fragment's activity is created; a later change affects only requests made
     * after it, such as those from button taps.
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Обеспечивает получение временного диапазона
     * @param type - 1 == "Сегодня", 7 == "7 дней"
     * @return Временной диапазон
     */
    private String[] getDateRange(int type) {
        // Returns [start, end] as "yyyy-MM-dd HH:mm:ss". The local time is shifted back by the
        // offset from getTimeZone, so the strings show UTC wall time. For example, at UTC-3 local
        // midnight of day D becomes "D 03:00:00".
        String[] dateRange = new String[2];
        // Any value other than 1 takes the seven-day branch.
        if(type == 1) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date()); // Now use today date.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Date date = cal.getTime();
            Date dateStart = new Date(date.getTime() - getTimeZone());
            // Adds 86,399,999 ms, so the end is the last millisecond of the same shifted day; at
            // UTC-3, a start of "D 03:00:00" gives an end of "D+1 02:59:59".
            Date dateEnd = new Date(dateStart.getTime() + (23*60*60*1000 + 59*60*1000 + 59*1000 + 999));

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateRange[0] = format.format(dateStart);
            dateRange[1] = format.format(dateEnd);
        }
        else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date()); // Now use today date.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);

            Date endOfToday = cal.getTime();
            Date dateEnd = new Date(endOfToday.getTime() - getTimeZone());
            // Steps back 604,800,000 ms (seven days) from the shifted end of today, so at UTC+0 on
            // day D the range runs from "D-7 23:59:59" to "D 23:59:59".
            Date dateStart = new Date(dateEnd.getTime() - (7 * 24 * 60 * 60 * 1000));

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateRange[0] = format.format(dateStart);
            dateRange[1] = format.format(dateEnd);
        }
        return dateRange;
    }

    /**
     * Offset of the default zone now, in milliseconds, daylight saving included: +5:30 gives
     * 19,800,000.
     */
    public static int getTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    @Override
    public void onHttpError(HttpError httpError) {
        // Every error shows its raw status code as a toast; only 401 goes further and signs the
        // user out.
        progress.setVisibility(View.GONE);
        Toast.makeText(Main.context, String.valueOf(httpError.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
        if (httpError.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
            return;
        }
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Stores the refreshed tokens so the next QDevices built here reads them through
        // AuthenticationManager.
        AuthenticationManager.upsertAuthInfo(authentication, Main.context);
    }
}
