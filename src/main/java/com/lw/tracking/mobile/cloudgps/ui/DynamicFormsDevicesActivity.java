/*
 * Lists the user's devices for one dynamic form, PAGE_SIZE at a time, with a search box, and opens
 * DynamicFormActivity either for the tapped device or, through the skip button, with no device.
 * The form id comes from the launching intent, and getDevices loads the first unfiltered page.
 * Typing three or more characters reloads the first page filtered by that text, clearing the box
 * reloads it unfiltered, and reaching the end of the scroll view requests the next page. Every
 * response goes through invalidateDevicesList, which replaces or appends to the list and keeps
 * devices, devicesMap and the adapter in step.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.adapters.DynamicFormsDevicesAdapter;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.Alert;

import java.util.HashMap;
import java.util.Objects;

public class DynamicFormsDevicesActivity extends AppCompatActivity implements OnHttpErrorListener, OnRefreshTokenListener{

    private static final int PROGRESS_VIEW_BACKGROUND_ALPHA = 200;
    private static final int MINIMUM_SEARCH_CHARACTERS = 3;
    private static final int PAGE_SIZE = 10;

    private StretchedListView devicesList;
    private ProgressView progressView;
    private ResponsiveScrollView scrollView;
    private TextView txtSearchTerm;
    private ImageButton btnClearSearchTerm;
    private Button skipButton;

    /**
     * devices.items is the list handed to the adapter, and devices.total holds the server's total
     * count, which the end-of-scroll handler compares against to stop paging.
     */
    private Collection<Device> devices = new Collection<>();
    private String dynamicFormId;
    /**
     * The search term the first page of the list was requested with, "" for none.
     */
    private String searchTerm = "";

    /**
     * Maps each device's unit imei to its position in devices.items; it is rebuilt from zero on a
     * refresh and extended from the current size on an append.
     */
    private HashMap<String, Integer> devicesMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_forms_devices);

        // requireNonNull makes a launch without extras fail here at once; a missing key gives a
        // null form id, which is passed on unchanged.
        dynamicFormId = Objects.requireNonNull(getIntent().getExtras()).getString("dynamicFormId");
        initActionBar();
        initViews();
        // initViews must run before getDevices because the response handler hides progressView and
        // refreshes the list's adapter.
        getDevices();
    }

    private void initViews() {
        progressView = new ProgressView(findViewById(R.id.root));
        progressView.show(PROGRESS_VIEW_BACKGROUND_ALPHA);

        devicesList = findViewById(R.id.dynamicFormsDevicesList);

        devicesList.setAdapter(new DynamicFormsDevicesAdapter(this, devices.items));
        devicesList.setOnItemClickListener((adapterView, view, position, id) -> {
            if (devices.items.get(position) != null) {
                Intent intent = new Intent(DynamicFormsDevicesActivity.this, DynamicFormActivity.class);
                // The device id is sent as a String, and the form id received from
                // DynamicFormsActivity is forwarded with it.
                intent.putExtra("dynamicSelectedDeviceId", String.valueOf(devices.items.get(position).id));
                intent.putExtra("dynamicFormId", dynamicFormId);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        skipButton = findViewById(R.id.skip_Button);
        // Skips device selection: DynamicFormActivity receives the form id and a null device
        // extra.
        skipButton.setOnClickListener(view -> {
            Intent intent = new Intent(DynamicFormsDevicesActivity.this, DynamicFormActivity.class);
            intent.putExtra("dynamicSelectedDeviceId", (Bundle) null);
            intent.putExtra("dynamicFormId", dynamicFormId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });

        btnClearSearchTerm = findViewById(R.id.clear_search_text_button);
        btnClearSearchTerm.setOnClickListener(view -> {
            // Setting the text to empty also fires afterTextChanged with length 0, which reloads
            // the unfiltered first page.
            txtSearchTerm.setText("");
            btnClearSearchTerm.setVisibility(View.GONE);
        });

        scrollView = findViewById(R.id.dynamic_forms_ScrollView);
        scrollView.enableScrolling();
        scrollView.setOnEndScrollListener(() -> {
            AnalyticsTrackingManagerRepository.logEvent("online_devices_vertical_scroll");
            // Every item is already loaded, so nothing is requested; this also covers an empty
            // result, where total and size are both 0.
            if (devices.total == devices.items.size()) {
                return;
            }
            // Index of the next page to request, based on the items already loaded
            int offset = 0;
            int remainingDifference = 0;
            // The loop yields the smallest page count that covers the loaded items, and never less
            // than 1: 20 loaded gives 2 (20-20=0 stops), 15 gives 2 (15-10=5, then -5), and 0
            // gives 1.
            do {
                offset++;
                remainingDifference = devices.items.size() - (offset * PAGE_SIZE);
            } while (remainingDifference > 0);

            // Stops when the total is below what offset full pages would hold; with 20 loaded and
            // a total of 35, 35 is not below 20, so page 2 is requested.
            if (devices.total < (offset * PAGE_SIZE)) {
                return;
            }
            // invalidateDevicesList hides the overlay again when the response arrives, whether or
            // not the request failed.
            progressView.show(PROGRESS_VIEW_BACKGROUND_ALPHA);

            // The term of the first page is sent, so following pages stay in the same filter as
            // the first, also once the text is cut below MINIMUM_SEARCH_CHARACTERS. Passing false
            // makes the results append.
            new QUsers(
                    AuthenticationManager.accessToken(getApplicationContext()),
                    AuthenticationManager.refreshToken(getApplicationContext()),
                    AppStateManager.getUserSkin(),
                    getApplicationContext(),
                    this,
                    this
            ).getMyDevices(
                    AppStateManager.getUserId(),
                    true,
                    Main.getCurrentCulture(),
                    offset,
                    PAGE_SIZE,
                    searchTerm,
                    response -> invalidateDevicesList(response, false)
            );
        });

        scrollView.setOnScrollChangedListener(new ResponsiveScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                Rect scrollBounds = new Rect();
                scrollView.getHitRect(scrollBounds);
            }

        });

        txtSearchTerm = findViewById(R.id.search_device_edit_text);
        txtSearchTerm.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        txtSearchTerm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button appears for any non-empty text, even text below the search
                // minimum.
                if (!txtSearchTerm.getText().toString().isEmpty()) {
                    btnClearSearchTerm.setVisibility(View.VISIBLE);
                }
                // Texts of one or two characters send nothing, so the list and searchTerm keep the
                // last search.
                if (txtSearchTerm.getText().length() >= MINIMUM_SEARCH_CHARACTERS) {
                    progressView.show(PROGRESS_VIEW_BACKGROUND_ALPHA);
                    // This is stored before the request so that later pages from the scroll
                    // handler use the same filter.
                    searchTerm = txtSearchTerm.getText().toString();
                    new QUsers(
                            AuthenticationManager.accessToken(getApplicationContext()),
                            AuthenticationManager.refreshToken(getApplicationContext()),
                            AppStateManager.getUserSkin(),
                            getApplicationContext(),
                            DynamicFormsDevicesActivity.this,
                            DynamicFormsDevicesActivity.this
                    ).getMyDevices(
                            AppStateManager.getUserId(),
                            true,
                            Main.getCurrentCulture(),
                            0,
                            PAGE_SIZE,
                            txtSearchTerm.getText().toString(),
                            response -> invalidateDevicesList(response, true)
                    );
                } else if (txtSearchTerm.getText().length() == 0) {
                    // An empty box hides the clear button and reloads the first page with no
                    // filter, resetting searchTerm so that paging is unfiltered too.
                    btnClearSearchTerm.setVisibility(View.GONE);
                    progressView.show(PROGRESS_VIEW_BACKGROUND_ALPHA);
                    searchTerm = "";
                    new QUsers(
                            AuthenticationManager.accessToken(getApplicationContext()),
                            AuthenticationManager.refreshToken(getApplicationContext()),
                            AppStateManager.getUserSkin(),
                            getApplicationContext(),
                            DynamicFormsDevicesActivity.this,
                            DynamicFormsDevicesActivity.this
                    ).getMyDevices(
                            AppStateManager.getUserId(),
                            true,
                            Main.getCurrentCulture(),
                            0,
                            PAGE_SIZE,
                            "",
                            response -> invalidateDevicesList(response, true)
                    );
                }
            }
        });
    }

    private void initActionBar() {
        // A missing action bar makes getSupportActionBar return null; the exception is swallowed
        // so the screen still opens without it.
        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

        } catch (Exception ignore) {

        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts as the back button.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void getDevices() {
        // Loads page 0 with no search text; the response replaces whatever the list held.
        new QUsers(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this
        ).getMyDevices(
                AppStateManager.getUserId(),
                true,
                Main.getCurrentCulture(),
                0,
                PAGE_SIZE,
                "",
                response -> invalidateDevicesList(response, true)
        );
    }


    private void invalidateDevicesList(Response<Collection<Device>> devicesResponse, Boolean refreshPages) {
        // The overlay is hidden first so that it also goes away on an error, in which case the
        // current list is left untouched.
        progressView.hide();

        if (devicesResponse.error != null) {
            return;
        }

        int itemIndex = 0;

        // A refresh empties the list, the map and the total before filling them. An append starts
        // indexes at the current size so devicesMap positions continue; for example, with 10 items
        // loaded the new ones get 10 to 19.
        if (refreshPages) {
            devicesMap.clear();
            devices.items.clear();
            devices.total = 0L;
        } else {
            itemIndex = this.devices.items.size();
        }

        // An empty first page still refreshes the adapter so the cleared list shows, then shows
        // the no-devices alert; total stays 0, so the scroll handler stops at once.
        if (refreshPages && devicesResponse.value.items.isEmpty()) {
            ((DynamicFormsDevicesAdapter) devicesList.getAdapter()).notifyDataSetChanged();
            final Alert alert = new Alert((FrameLayout) findViewById(R.id.root), this);
            alert.show(getResources().getString(R.string.non_device_messages), Main.AlertModes.Normal, 5);
            return;
        }

        for (Device device : devicesResponse.value.items) {

            this.devices.items.add(device);
            // Each device is read through device.unit.imei; a repeated imei keeps only the last
            // index.
            devicesMap.put(device.unit.imei, itemIndex);
            itemIndex++;

        }

        // total comes from the server response, not from the count loaded, and drives the
        // end-of-scroll checks.
        this.devices.total = devicesResponse.value.total;
        ((DynamicFormsDevicesAdapter) devicesList.getAdapter()).notifyDataSetChanged();

    }

    public void onHttpError(HttpError error) {
        Toast.makeText(this, String.valueOf(error.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
        // A 401 signs the user out through AppStateManager; any other code only gets the toast.
        if (error.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }

    public void onRefreshToken(Authentication authentication) {
        // Saves the refreshed authentication so that AuthenticationManager hands current tokens to
        // later QUsers calls.
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }

}
