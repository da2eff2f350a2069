/*
 * Lets a user share a device's location, either as a one-off link to a fixed point or as a
 * time-limited real-time trace link. On creation it reads the device imei, coordinates and calling
 * screen from intent extras, then asks the service whether the device already has a trace and, if
 * so, loads its validity and link to show the selected duration. Choosing a duration requests a
 * new trace, whose token and short URL are kept in AppStateManager, and sharing or stopping reads
 * them back from there. Each request builds a fresh QDevices from the current tokens and passes
 * this activity as its HTTP error and token refresh listener.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.TraceEvent;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

import java.util.HashMap;
import java.util.Map;

public class ShareTrip extends AppCompatActivity implements OnHttpErrorListener, OnRefreshTokenListener {

    /**
     * Link for a single point, filled by getUrlActualLocation; it starts empty so
     * shareCurrentLocation does nothing until a request has succeeded.
     */
    private String shortUrl = "";
    private String imei = "";
    private LatLng latLng = null;
    /**
     * Validity read from an existing trace in getTraceEventToken; it stays 0 when the device has
     * no trace.
     */
    private int sharingvalidityTime = 0;
    private LinearLayout sixHoursOptionLinearLayout, twelveHoursOptionLinearLayout, twentyFourHoursOptionLinearLayout, shareTripOnRealTimeLayout,
            selectedOptionLinearLayout;
    private TextView selectedTimeOptionTextview;
    private ProgressBar progress;
    /**
     * Name of the screen that opened this one, read from the "previewActivity" extra and used by
     * onOptionsItemSelected to go back.
     */
    private String previousActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_trip);
        AnalyticsTrackingManagerRepository.setScreenView(this, this.getClass().getName(), "sharetrip_screen");
        initActionBar();
        // Must run before getTraceEventToken, which needs the imei, the progress bar and the
        // option layouts set up here.
        initViews();
        getTraceEventToken();
    }

    private void initViews() {
        // The launching intent must carry extras, since getExtras() is used without a check.
        imei = getIntent().getExtras().getString("imei");
        // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates become the point
        // 0,0.
        latLng = new LatLng(getIntent().getExtras().getDouble("lat"), getIntent().getExtras().getDouble("lng"));
        previousActivity = getIntent().getExtras().getString("previewActivity");
        shareTripOnRealTimeLayout = (LinearLayout) findViewById(R.id.share_trip_real_time_layout);
        sixHoursOptionLinearLayout = (LinearLayout) findViewById(R.id.six_hours_linearlayout);
        twelveHoursOptionLinearLayout = (LinearLayout) findViewById(R.id.twelve_hours_linearlayout);
        twentyFourHoursOptionLinearLayout = (LinearLayout) findViewById(R.id.twenty_four_hours_linearlayout);
        selectedOptionLinearLayout = (LinearLayout) findViewById(R.id.selected_time_option_linearlayout);
        selectedTimeOptionTextview = (TextView) findViewById(R.id.selected_time_option_textview);
        // INVISIBLE keeps the panel's space in the layout, while GONE on the next line removes the
        // selected row entirely; either changes once a trace is found or a duration is chosen.
        shareTripOnRealTimeLayout.setVisibility(View.INVISIBLE);
        selectedOptionLinearLayout.setVisibility(View.GONE);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the primary colour through a MULTIPLY filter.
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        Button shareTripOnRealTime = (Button) findViewById(R.id.share_on_real_time_button);
        shareTripOnRealTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reveals the duration panel; nothing is requested until a duration button is
                // pressed.
                shareTripOnRealTimeLayout.setVisibility(View.VISIBLE);
            }
        });
        Button shareActualLocation = (Button) findViewById(R.id.share_actual_button);
        shareActualLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("current_location_share");
                getUrlActualLocation();
            }
        });
        Button sixHoursShareEvent = (Button) findViewById(R.id.six_hours_event_button);
        sixHoursShareEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and selected state are shown before the request answers; if it fails,
                // traceEventRequest's callback restores the option rows through
                // defaultsSettingsView.
                invalidateTimeEventTextview(Main.TimeShareEvent.SixEvent);
                traceEventRequest(Main.TimeShareEvent.SixEvent);
            }
        });

        Button twelveHoursShareEvent = (Button) findViewById(R.id.twelve_hours_event_button);
        twelveHoursShareEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidateTimeEventTextview(Main.TimeShareEvent.TwelveEvent);
                traceEventRequest(Main.TimeShareEvent.TwelveEvent);
            }
        });

        Button twentyFourHoursShareEvent = (Button) findViewById(R.id.twenty_four_event_button);
        twentyFourHoursShareEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidateTimeEventTextview(Main.TimeShareEvent.SeventyTwoEvent);
                traceEventRequest(Main.TimeShareEvent.SeventyTwoEvent);
            }
        });

        Button optionSelectedShareButton = (Button) findViewById(R.id.option_selected_button);
        optionSelectedShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing unless a trace link is already stored in AppStateManager.
                shareTrip();
            }
        });


        TextView stopShareButton = (TextView) findViewById(R.id.stop_share_button);
        stopShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown here and hidden in stopShareEvent's callback once the cancellation
                // answers.
                progress.setVisibility(View.VISIBLE);
                stopShareEvent();
            }
        });
    }


    private void initActionBar() {
        // Any exception here, for example when no support action bar exists, is printed and
        // ignored so the screen still opens.
        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getUrlActualLocation() {

        // Hidden again in the callback whether or not the request succeeds.
        progress.setVisibility(View.VISIBLE);

        QDevices query = new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(),
                getApplicationContext(), this, this);

        // On error nothing is shared and shortUrl keeps its previous value.
        query.getPositionViewerShortUrl(latLng.latitude, latLng.longitude, new SimpleCallback<Response<String>>() {
            @Override
            public void done(Response<String> result) {
                progress.setVisibility(View.GONE);
                if (result.error == null) {
                    // Stored in the field because shareCurrentLocation reads the link from there
                    // rather than taking a parameter.
                    shortUrl = result.value;
                    shareCurrentLocation();
                }
            }
        });
    }

    private void shareCurrentLocation() {

        if (shortUrl.isEmpty())
            return;

        Intent shareIntent = new Intent();
        // Marks the shared activity to be cleared from the task when the task is reset.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("text/plain");
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shortUrl);
        // createChooser shows the app picker every time instead of reusing a default target.
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_using)));
    }

    /**
     * Shares the real-time trace link kept in AppStateManager; it stays empty until
     * traceEventRequest succeeds and is cleared again by stopShareEvent.
     */
    private void shareTrip() {
        if (AppStateManager.getShortUrl().isEmpty())
            return;

        Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("text/plain");
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, AppStateManager.getShortUrl());
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_using)));
    }

    /**
     * Sets the duration label by matching the literal values 6, 12 and 72. For 12 the text becomes
     * "12", a space, then the hours string. Whatever the case, changeSettingsView runs afterwards,
     * so the selected row is shown and the three option rows are hidden.
     */
    private void invalidateTimeEventTextview(int timeEvent) {
        switch (timeEvent) {
            case 6:
                selectedTimeOptionTextview.setText(String.valueOf(Main.TimeShareEvent.SixEvent).concat(" ").concat(getResources().getString(R.string.hours)));
                break;
            case 12:
                selectedTimeOptionTextview.setText(String.valueOf(Main.TimeShareEvent.TwelveEvent).concat(" ").concat(getResources().getString(R.string.hours)));
                break;
            case 72:
                selectedTimeOptionTextview.setText(String.valueOf(Main.TimeShareEvent.SeventyTwoEvent).concat(" ").concat(getResources().getString(R.string.hours)));
                break;
            default:
                defaultsSettingsView();
                break;
        }
        changeSettingsView();
    }

    /**
     * Selected state: the duration panel and the chosen-option row are visible, and the three
     * option rows are removed.
     */
    private void changeSettingsView() {
        shareTripOnRealTimeLayout.setVisibility(View.VISIBLE);
        selectedOptionLinearLayout.setVisibility(View.VISIBLE);
        sixHoursOptionLinearLayout.setVisibility(View.GONE);
        twelveHoursOptionLinearLayout.setVisibility(View.GONE);
        twentyFourHoursOptionLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Starting state, matching what initViews sets: the panel is invisible, the chosen-option row
     * is gone, and the three option rows are offered.
     */
    private void defaultsSettingsView() {
        shareTripOnRealTimeLayout.setVisibility(View.INVISIBLE);
        selectedOptionLinearLayout.setVisibility(View.GONE);
        sixHoursOptionLinearLayout.setVisibility(View.VISIBLE);
        twelveHoursOptionLinearLayout.setVisibility(View.VISIBLE);
        twentyFourHoursOptionLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Works in two steps. It first asks for the device's current trace token, and a null or empty
     * value means no active trace. Only a non-empty token is stored and used to fetch the trace
     * itself. The spinner shown here is hidden on every branch of both callbacks.
     */
    private void getTraceEventToken() {
        progress.setVisibility(View.VISIBLE);
        QDevices query = new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(),
                getApplicationContext(), this, this);
        query.getTraceeventToken(imei, new SimpleCallback<Response<String>>() {
            @Override
            public void done(Response<String> result) {
                if (result.error != null) {
                    progress.setVisibility(View.GONE);
                    // Errors reset the view to the options so the user can still start a trace.
                    defaultsSettingsView();
                    return;
                }
                if (result.value != null && !result.value.equals("")) {
                    AppStateManager.setTokenEvent(result.value);
                    // A second query object is built inside the callback, with ShareTrip.this as
                    // listener because plain this would be the anonymous callback.
                    QDevices qDevices = new QDevices(
                            AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(),
                            getApplicationContext(), ShareTrip.this, ShareTrip.this);
                    qDevices.getTraceevent(AppStateManager.getTokenEvent(), new SimpleCallback<Response<TraceEvent>>() {
                        @Override
                        public void done(Response<TraceEvent> result) {
                            if (result.error != null) {
                                progress.setVisibility(View.GONE);
                                return;
                            }
                            // For a trace valid 6 hours, the label becomes "6" plus the hours
                            // string, the selected row is shown, and its link is stored for
                            // shareTrip.
                            sharingvalidityTime = result.value.validityTime;
                            AppStateManager.setShortUrl(result.value.shortUrl);
                            invalidateTimeEventTextview(sharingvalidityTime);
                            progress.setVisibility(View.GONE);
                        }
                    });
                } else {
                    progress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts a real-time trace for the given number of hours at the stored coordinates. It first
     * logs an analytics event whose "time" parameter is the duration as text, e.g. "12".
     */
    private void traceEventRequest(int sharingValidityTime) {
        Map<String, String> params = new HashMap<>();
        params.put("time", String.valueOf(sharingValidityTime));
        AnalyticsTrackingManagerRepository.logEvent("real_time_location_share", params);
        progress.setVisibility(View.VISIBLE);

        QDevices qDevices = new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(),
                getApplicationContext(), this, this);

        // The answer is a JSON object read for "success", "token" and "shortUrl".
        qDevices.traceEventRequest(imei, sharingValidityTime, latLng.latitude, latLng.longitude, new SimpleCallback<Response<JsonNode>>() {
            @Override
            public void done(Response<JsonNode> result) {
                progress.setVisibility(View.GONE);
                if (result.error != null) {
                    defaultsSettingsView();
                    return;
                }
                // When "success" is false the stored token and short URL are left as they were,
                // and the options are offered again.
                if (result.value.get("success").asBoolean()) {
                    // Both values are kept in AppStateManager so shareTrip and stopShareEvent can
                    // use them.
                    AppStateManager.setTokenEvent(result.value.get("token").asText());
                    AppStateManager.setShortUrl(result.value.get("shortUrl").asText());
                } else {
                    defaultsSettingsView();
                }
            }
        });
    }

    /**
     * Cancels the trace identified by the token kept in AppStateManager, which is set by
     * getTraceEventToken or traceEventRequest.
     */
    private void stopShareEvent() {
        QDevices qDevices = new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(),
                getApplicationContext(), this, this);

        qDevices.traceEventCancellation(AppStateManager.getTokenEvent(), new SimpleCallback<Response<JsonNode>>() {
            @Override
            public void done(Response<JsonNode> result) {
                progress.setVisibility(View.GONE);
                // On error the token, link and selected view are all left unchanged.
                if (result.error != null) {
                    return;
                }
                // Only a true success flag clears the token and link, after which shareTrip does
                // nothing, and the option rows come back.
                if (result.value.get("success").asBoolean()) {
                    AppStateManager.setTokenEvent("");
                    AppStateManager.setShortUrl("");
                    defaultsSettingsView();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs for any menu item, including the home arrow. Only these two screen names reopen a
        // detail screen with the imei, and any other value leaves this activity open while still
        // returning true.
        if (previousActivity.equals("AutomotorDetail")) {
            Intent automotorDetail = new Intent(this, AutomotorDetail.class);
            automotorDetail.putExtra("imei", imei);
            startActivity(automotorDetail);
            finish();
        }
        if (previousActivity.equals("CommonDeviceDetail")) {
            Intent commonDeviceDetail = new Intent(this, CommonDeviceDetail.class);
            commonDeviceDetail.putExtra("imei", imei);
            startActivity(commonDeviceDetail);
            finish();
        }

        return true;
    }

    @Override
    public void onHttpError(HttpError httpError) {
        // A toast is shown for every HTTP error reported by a query built here.
        Toast.makeText(this, getString(R.string.critical_service_error), Toast.LENGTH_SHORT).show();
        // Status 401 also signs the user out through AppStateManager.
        if (httpError.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Stores the refreshed authentication so that QDevices objects built afterwards read the
        // new tokens from AuthenticationManager.
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }
}
