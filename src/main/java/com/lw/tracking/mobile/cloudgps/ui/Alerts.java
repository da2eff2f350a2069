/*
 * Shows one device's alerts as a paged list. It loads ten alerts per request from the device query
 * service and adds the next page each time the user scrolls to the end. Every response, first page
 * or later, goes through onGetAlertsOverviewCompleted. That method either starts a new collection
 * and adapter or appends to the existing one, then stores the server's total so the next scroll
 * knows whether more pages exist. currentPage and pullingLatestAlerts are shared by the scroll
 * trigger, the response handler and the HTTP error callback. When opened from a push, the handler
 * keeps paging until it finds the alert with the pushed message key and opens its detail screen,
 * the same screen a row tap opens.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.DeviceAlert;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.adapters.AlertsListAdapter;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.Alert;

import java.util.Locale;

/**
 * Passes itself to every QDevices it builds as both the HTTP error listener and the token refresh
 * listener.
 */
public class Alerts extends AppCompatActivity implements OnHttpErrorListener, OnRefreshTokenListener {

    ProgressView loading;

    /**
     * Zero-based index of the last page requested; it moves forward before a later-page request
     * and back when that page fails.
     */
    private int currentPage;
    /**
     * Items per request. With a total of 25, pages 0, 1 and 2 are loaded; a further scroll gives
     * (2+1)*10 = 30, which is not below 25, so nothing more is requested.
     */
    private int alertsPageSize = 10;
    private String imei;
    /**
     * Set when the first later page is requested and never cleared, so every response after that
     * is appended to the list instead of replacing it.
     */
    private Boolean pullingLatestAlerts = false;

    private StretchedListView lstAlerts;

    /**
     * Null until the first successful response. Its items list is the one the adapter wraps, so
     * appending to it changes what the list shows.
     */
    private Collection<DeviceAlert> alerts;
    private ResponsiveScrollView scrollView;

    /**
     * When true, each successful response searches the loaded alerts for messageKeyFromPush.
     */
    private boolean validateFromPush = false;
    /**
     * Read from the intent, but replaced with the index of the matching loaded item before it is
     * used.
     */
    private int alertIdFromPush;
    private String messageKeyFromPush;

    //region Activity Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alerts);

        currentPage = 0;

        // The starting intent must carry extras with the imei. A missing fromPush or alertId reads
        // as false or 0.
        imei = getIntent().getExtras().getString("imei");
        validateFromPush = getIntent().getExtras().getBoolean("fromPush");
        alertIdFromPush = getIntent().getExtras().getInt("alertId");
        messageKeyFromPush = getIntent().getExtras().getString("messageKey");

        // Tokens are read when the query object is built, so a refresh stored through
        // onRefreshToken reaches later requests.
        QDevices deviceQueries = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
        // The handler relies on loading, lstAlerts and scrollView, which initViews sets below.
        deviceQueries.getAlertsOverview(imei, currentPage, alertsPageSize, new SimpleCallback<Response<Collection<DeviceAlert>>>() {
            @Override
            public void done(Response<Collection<DeviceAlert>> result) {
                onGetAlertsOverviewCompleted(result);
            }
        });

        initActionBar();

        initViews();
        // The overlay stays up until onGetAlertsOverviewCompleted hides it.
        loading.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, including a return from the detail screen.
        AnalyticsTrackingManagerRepository.setScreenView(this, Alerts.this.getClass().getName(), "alerts_screen");
    }

    private void initActionBar(){
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
    //endregion

    private void initViews()
    {
        loading = new ProgressView((FrameLayout)findViewById(R.id.alertsWrapper));
        lstAlerts = (StretchedListView)findViewById(R.id.lstAlerts);

        lstAlerts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent alertsIntent = new Intent(Alerts.this, AlertDetail.class);

                // position indexes alerts.items directly, because the adapter wraps that same
                // list.
                alertsIntent.putExtra("lat", alerts.items.get(position).lat);
                alertsIntent.putExtra("lng", alerts.items.get(position).lng);

                // The alert name follows the device language: Spanish, then Portuguese, otherwise
                // English.
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
                    alertsIntent.putExtra("alertName", alerts.items.get(position).body.es);
                }
                else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pt")){
                    alertsIntent.putExtra("alertName", alerts.items.get(position).body.pt);
                }
                else{
                    alertsIntent.putExtra("alertName", alerts.items.get(position).body.en);
                }

                alertsIntent.putExtra("alertAddress", alerts.items.get(position).address);
                alertsIntent.putExtra("alertEpochGenerateTime", alerts.items.get(position).epochGenerateTime);
                alertsIntent.putExtra("alertSpeed", alerts.items.get(position).speed);

                startActivity(alertsIntent);
            }
        });
        scrollView = (ResponsiveScrollView)findViewById(R.id.alertsScrollView);
        scrollView.enableScrolling();
        // Reaching the end of the scroll view requests the next page, if one exists.
        scrollView.setOnEndScrollListener(new ResponsiveScrollView.OnEndScrollListener() {
            @Override
            public void onEndScroll() {
                invalidateAlertList();
            }
        });
        scrollView.setOnScrollChangedListener(new ResponsiveScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                Rect visibleRect = new Rect();
                scrollView.getHitRect(visibleRect);

            }
        });
    }
    private void invalidateAlertList()
    {
        // A null alerts means the first page has not arrived yet, so no paging happens.
        if(alerts != null && ((currentPage + 1) * alertsPageSize) < alerts.total){
            currentPage++;
            // Marks this as a later page, so the handler appends it and a failure takes the page
            // number back.
            pullingLatestAlerts = true;
            loading.show(200);

            QDevices deviceQueries = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
            deviceQueries.getAlertsOverview(imei, currentPage, alertsPageSize, new SimpleCallback<Response<Collection<DeviceAlert>>>() {
                @Override
                public void done(Response<Collection<DeviceAlert>> result) {
                    onGetAlertsOverviewCompleted(result);
                }
            });
        }
    }

    //region QDevice Query Callbacks
    public void onGetAlertsOverviewCompleted(Response<Collection<DeviceAlert>> result)
    {
        loading.hide();

        // Failed requests end here and leave the list unchanged. A failed later page takes its
        // page number back, so the next scroll asks for it again.
        if(result.error != null) {
            if(pullingLatestAlerts) currentPage--;
            return;
        }
        // A response with neither an error nor a value shows a critical service error dialog whose
        // button only closes it; the list is left as it was.
        if(result.value == null)
        {
            MessageBox messageBox = new MessageBox();
            messageBox.setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            messageBox.show(getFragmentManager(), MessageBox.class.toString());
            return;
        }

        if(pullingLatestAlerts)
        {
            // alerts is non-null here, because paging only starts after a first page has created
            // it.
            alerts.items.addAll(result.value.items);
        }
        else
        {
            // A new collection whose items list the adapter wraps before it is filled, so later
            // appends show through the same adapter.
            alerts = new Collection<>();
            AlertsListAdapter adapter = new AlertsListAdapter(getApplicationContext(), alerts.items);
            lstAlerts.setAdapter(adapter);

            alerts.items.addAll(result.value.items);
        }

        // The latest response's total drives the paging check in invalidateAlertList.
        alerts.total = result.value.total;

        ((AlertsListAdapter)lstAlerts.getAdapter()).notifyDataSetChanged();

        // A total of zero shows a message over the wrapper and leaves the list empty.
        if(alerts.total == 0){
            Alert normalMessage = new Alert((FrameLayout)findViewById(R.id.alertsWrapper), scrollView.getContext());
            normalMessage.show(getResources().getString(R.string.non_alerts_message), Main.AlertModes.Normal, 10, "AlertsMessage");
        }

        // For an alert opened from a push, the loaded alerts are searched by message key. When no
        // match is found, the next page is requested. That page comes back through this method, so
        // the search repeats until it finds a match or the paging check finds no more pages. A
        // match ends the search, so later pages the user scrolls to do not open the alert again.
        if(validateFromPush){
            boolean hasAlert = false;

            if(alerts != null && alerts.total > 0){
                // Only the pages loaded so far can be searched; otherwise the next page is requested
                for(int i = 0; i < alerts.items.size(); i++){
                    // The comparison ignores case. Each loaded item needs a non-null messageKey
                    // here.
                    if(alerts.items.get(i).messageKey.equalsIgnoreCase(messageKeyFromPush)){
                        hasAlert = true;
                        // The index is stored so initAlertDetailFromPush reads this item.
                        alertIdFromPush = i;
                        break;
                    }
                }
            }

            if(hasAlert){
                validateFromPush = false;
                initAlertDetailFromPush();
            }
            else{
                // When the paging check finds no further page, nothing is requested and the pushed
                // alert is not opened.
                invalidateAlertList();
            }
        }
    }
    //endregion

    //region push alerts

    private void initAlertDetailFromPush(){

        alerts.items.get(alertIdFromPush);

        // Carries the same extras a row tap sends to the detail screen.
        Intent alertsIntent = new Intent(Alerts.this, AlertDetail.class);

        alertsIntent.putExtra("lat", alerts.items.get(alertIdFromPush).lat);
        alertsIntent.putExtra("lng", alerts.items.get(alertIdFromPush).lng);

        if(Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
            alertsIntent.putExtra("alertName", alerts.items.get(alertIdFromPush).body.es);
        }
        else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pt")){
            alertsIntent.putExtra("alertName", alerts.items.get(alertIdFromPush).body.pt);
        }
        else{
            alertsIntent.putExtra("alertName", alerts.items.get(alertIdFromPush).body.en);
        }

        alertsIntent.putExtra("alertAddress", alerts.items.get(alertIdFromPush).address);
        alertsIntent.putExtra("alertEpochGenerateTime", alerts.items.get(alertIdFromPush).epochGenerateTime);
        alertsIntent.putExtra("alertSpeed", alerts.items.get(alertIdFromPush).speed);

        startActivity(alertsIntent);
    }

    //endregion

    //region Errors and Token Callbacks
    @Override
    public void onHttpError(HttpError error) {
        // The toast shows only the numeric status code.
        Toast.makeText(this, String.valueOf(error.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
        // A later page that failed takes its page number back and lifts the loading overlay, so
        // the next scroll asks for it again.
        if(pullingLatestAlerts) {
            currentPage--;
            loading.hide();
        }
        // A 401 signs the user out through AppStateManager.
        if(error.getHttpStatusCode() == 401){ //Unauthorized
            AppStateManager.signOut();
        }
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Stores the refreshed tokens, so the next QDevices built in this activity uses them.
        AuthenticationManager.upsertAuthInfo(authentication, Alerts.this);
    }
    //endregion
}
