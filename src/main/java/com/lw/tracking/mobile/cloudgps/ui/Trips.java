/*
 * Shows one device's trips as a paged list. It loads the first page of ten in onCreate and another
 * page each time the scroll view reports reaching its end. Every reply goes through
 * QDevices.getTripsOverview into onGetTripsOverviewCompleted, which builds the adapter on the
 * first reply and appends to the same item list on later ones. The scroll handler, the reply
 * handler and onHttpError share currentPage and pullingLatestTrips: the page number is raised
 * before a request and lowered again when that request fails. Tapping a row serializes that trip
 * to JSON and opens TripDetail with it and the IMEI.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.Trip;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.adapters.TripsListAdapter;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.Alert;

import java.io.IOException;

/**
 * Each QDevices query is given this activity as both its HTTP-error listener and its token-refresh
 * listener.
 */
public class Trips  extends AppCompatActivity implements OnHttpErrorListener, OnRefreshTokenListener {

    private StretchedListView lstTrips;

    private ResponsiveScrollView scrollView;
    ProgressView loading;
    /**
     * Stays null until the first successful reply, and invalidateTripsList relies on that to skip
     * paging.
     */
    private Collection<Trip> trips;
    private int tripsPageSize = 10;
    private int currentPage;
    private String imei;
    /**
     * Set on the first later-page request and never cleared, so from then on every reply is
     * appended rather than rebuilding the list.
     */
    private Boolean pullingLatestTrips = false;

    /**
     * initViews has to run before loading.show() at the end, because loading is only created
     * inside initViews.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trips);

        // The first request always asks for page 0.
        this.currentPage = 0;

        Bundle extras = getIntent().getExtras();
        this.imei = extras.getString("imei");

        // Get trips overview
        (new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(), this, this))
                .getTripsOverview(this.imei, this.currentPage, this.tripsPageSize, new SimpleCallback<Response<Collection<Trip>>>() {
                    public void done(Response<Collection<Trip>> response) {
                        onGetTripsOverviewCompleted(response);
                    }
                });

        // Init action bar.
        initActionBar();

        // Init GUI controls.
        initViews();

        // Show loading progress spinning image.
        loading.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reported on every resume, including returns from TripDetail, not only on first creation.
        AnalyticsTrackingManagerRepository.setScreenView(this, this.getClass().getName(), "trips_screen");
    }

    private void initActionBar() {
        // Action bar failures, such as getSupportActionBar() returning null under a theme without
        // one, are printed and ignored so the list still loads.
        try {
            // Add back button.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM, so the
            // home-as-up and logo flags set below are what turn those back on.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Add shadow to actionbar
            getSupportActionBar().setElevation(2);

            // Use logo.
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar behaves exactly like the system back button.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void initViews()
    {
        // Init GUI
        loading = new ProgressView((FrameLayout)findViewById(R.id.tripsWrapper));
        // Row positions index straight into trips.items, because the adapter is built on that same
        // list.
        lstTrips = (StretchedListView) findViewById(R.id.lstTrips);
        lstTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Log event.
                AnalyticsTrackingManagerRepository.logEvent("trip_detail_item_select");

                // Serialize trip object.
                ObjectMapper mapper = new ObjectMapper();

                // If serialization fails, TripDetail still opens but receives an empty string as
                // its "Trip" extra.
                String tripJson = "";
                try {
                    tripJson = mapper.writeValueAsString(trips.items.get(position));
                }
                catch (IOException e) {
                    Log.e("Exception", e.toString());
                }

                // Navigate to trip detail.
                Intent intent = new Intent(Trips.this, TripDetail.class);
                intent.putExtra("Trip", tripJson);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });

        scrollView = (ResponsiveScrollView) findViewById(R.id.tripSscrollView);
        scrollView.enableScrolling();
        // Reaching the bottom of the scroll view is the only trigger for loading another page.
        scrollView.setOnEndScrollListener(new ResponsiveScrollView.OnEndScrollListener() {
            @Override
            public void onEndScroll() {
                invalidateTripsList();
            }
        });
        scrollView.setOnScrollChangedListener(new ResponsiveScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                Rect scrollRect = new Rect();

                scrollView.getHitRect(scrollRect);
            }
        });
    }

    private void invalidateTripsList()
    {
        // No first page loaded yet, nothing to page through.
        if (this.trips != null && (this.currentPage + 1) * this.tripsPageSize < this.trips.total) {
            // The page is raised before the request goes out, so the error paths can lower it
            // again and the next scroll retries the same page.
            this.currentPage++;
            this.pullingLatestTrips = true;

            loading.show(200);

            // Get trips overview
            (new QDevices(
                    AuthenticationManager.accessToken(getApplicationContext()),
                    AuthenticationManager.refreshToken(getApplicationContext()),
                    AppStateManager.getUserSkin(),
                    getApplicationContext(), this, this))
                    .getTripsOverview(imei, this.currentPage, this.tripsPageSize, new SimpleCallback<Response<Collection<Trip>>>() {
                        public void done(Response<Collection<Trip>> response) {
                            onGetTripsOverviewCompleted(response);
                        }
                    });
        }
    }

    /**
     * Handles both the first page and later pages. On an error reply the spinner is hidden, and a
     * later page takes its page number back so the next scroll asks for it again.
     */
    public void onGetTripsOverviewCompleted(Response<Collection<Trip>> response)
    {
        // Hides progress.
        loading.hide();

        // Check error replies.
        if ( response.error != null)
        {
            if ( this.pullingLatestTrips ) this.currentPage--;
            return;
        }
        else
        {
            // Validates if are pulling latest trips.
            if ( this.pullingLatestTrips )
            {
                // Appends trips in reply order and skips each one whose tripNumber the adapter
                // already holds, such as one shifted onto this page by a newer trip.
                for (Trip t : response.value.items) {
                    // This relies on the adapter built on the first reply; a later page can only
                    // be requested once trips is set, which happens in that same branch.
                    Trip existingTrip = ((TripsListAdapter)lstTrips.getAdapter()).findByTripNumber(t.tripNumber);

                    if (existingTrip == null)
                    {
                        // Adding to trips.items changes the adapter's own backing list, so
                        // notifyDataSetChanged below is enough to show the new rows.
                        this.trips.items.add(t);
                    }
                    else {
                        continue;
                    }
                }
            }
            else
            {
                // Initialize a default collection object.
                trips = new Collection<>();
                // The adapter wraps trips.items itself, which is why items added afterwards appear
                // without creating a new adapter.
                TripsListAdapter tripsAdapter = new TripsListAdapter(getApplicationContext(), trips.items);
                lstTrips.setAdapter(tripsAdapter);

                // Populate trips data.
                trips.items.addAll(response.value.items);
            }

            // Set total records.
            this.trips.total = response.value.total;

            // Notify data has been changed.
            ((TripsListAdapter)lstTrips.getAdapter()).notifyDataSetChanged();

            // The empty-state alert depends on the server's total, not on how many items were
            // received.
            if ( this.trips.total == 0 )
            {
                Alert alert = new Alert((FrameLayout)findViewById(R.id.tripsWrapper), scrollView.getContext());
                alert.show(getResources().getString(R.string.non_trips_message), Main.AlertModes.Normal, 10,"TripsMessage");
            }
        }
    }

    @Override
    public void onHttpError(HttpError error)
    {
        // The toast shows only the bare numeric status code.
        Toast.makeText(this, String.valueOf(error.getHttpStatusCode()), Toast.LENGTH_SHORT).show();

        // A later page that failed takes its page number back and lifts the loading overlay, so
        // the next scroll asks for it again.
        if ( this.pullingLatestTrips )
        {
            this.currentPage--;
            loading.hide();
        }

        // A 401 signs the user out whether it came from the first page or a later one.
        if (error.getHttpStatusCode()==401)
        {
            // Force user to log out on unauthorized response.
            AppStateManager.signOut();
        }
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Saving the refreshed tokens means the next QDevices, built from AuthenticationManager,
        // sends them.
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }
}
