/*
 * Shows the signed-in user's devices as a list that is paged, searchable and kept live, and hosts
 * the app's navigation drawer. Each device request goes through QUsers.getMyDevices, and its
 * callback hands the response to invalidateDevicesList. That method either replaces or extends
 * devices.items and rebuilds devicesMap, which maps each imei to its index in the list. While the
 * activity is resumed, OnlineInfoBackgroundService runs and broadcasts online data. The receiver
 * uses devicesMap to patch those entries in place, then refreshes the adapter. The carousel
 * methods download two bitmap lists at the same time, and the coach mark is shown only once both
 * have arrived.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.material.navigation.NavigationView;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Automotor;
import com.lw.plsapidal.model.entities.CarouselImage;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.plsapidal.model.entities.devices.Lock;
import com.lw.plsapidal.model.entities.devices.OnlineInfo;
import com.lw.plsapidal.model.entities.devices.Tainer;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.adapters.DevicesListAdapter;
import com.lw.tracking.mobile.cloudgps.background.OnlineInfoBackgroundService;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.Alert;
import com.lw.tracking.mobile.cloudgps.utils.CoachMark;
import com.lw.tracking.mobile.cloudgps.utils.CoachMarkButtonSettings;
import com.lw.tracking.mobile.cloudgps.utils.CoachMarkInterface;
import com.lw.tracking.mobile.cloudgps.utils.Utility;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for HTTP errors, token refreshes, drawer item clicks and coach mark
 * buttons, and passes itself as both listeners to every QUsers it builds.
 */
public class Home extends AppCompatActivity implements OnHttpErrorListener,
        NavigationView.OnNavigationItemSelectedListener, CoachMarkInterface, OnRefreshTokenListener {

    private DrawerLayout drawerLayout;
    private CoordinatorLayout coordinatorLayout;
    private ProgressView progressView;

    private NavigationView navigationView;
    private Menu menu;

    private ResponsiveScrollView scrollView;

    private StretchedListView lstDevices;
    private BroadcastReceiver devicesOnlineInformationReceiver;

    private TextView txtSearchTerm;
    private ImageButton btnClearSearchTerm;

    /**
     * The adapter is built once over devices.items in initViews and is only notified after that,
     * so this list is cleared and filled in place and never reassigned.
     */
    private Collection<Device> devices = new Collection<>();
    /**
     * The search text the first page of the list was requested with, "" for none. Later pages keep
     * it, also once the text is cut below MINIMUM_SEARCH_CHARACTERS.
     */
    private String searchTerm = "";
    /**
     * Maps a device's unit imei to its position in devices.items. It is rebuilt whenever the list
     * is replaced, so the online-info receiver can find an entry without searching the list.
     */
    private HashMap<String, Integer> devicesMap = new HashMap<>();

    private ImageView imgCobrandingBanner;

    private Intent drawerIntent;
    Activity activity;

    /**
     * Number of devices asked for per request; pages are numbered from 0, so page 1 covers the
     * eleventh to twentieth devices.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * The initial load calls progressView.show() without an alpha; searches and later pages pass
     * this value.
     */
    private static final int PROGRESS_VIEW_BACKGROUND_ALPHA = 200;
    /**
     * One or two typed characters start no request and leave the current list on screen.
     */
    private static final int MINIMUM_SEARCH_CHARACTERS = 3;

    /*
     * Carousel
     * */
    private List<Bitmap> bitmapImages = new ArrayList<>(); //Content Images
    private List<Bitmap> bitmapBackgroundImages = new ArrayList<>(); //Background Images

    /**
     * Each flag is set only by its own download's onPostExecute, and whichever download finishes
     * second opens the coach mark.
     */
    private Boolean backgroundImagesDownloaded = false; //Flag to indicate if the background images has been downloaded
    private Boolean contentImagesDownloaded = false; //Flag to indicate if the content images has been downloaded

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        AnalyticsTrackingManagerRepository.setScreenView(this, this.getClass().getName(), "home_screen");
        AppStateManager.setDeviceName("");

        //EXCEPTION FOR DRIVING ALERTS (It skips home and opens DrivingAssistantHome if the gps_unit_driving_section.txt asset is not empty)
        if (!Utility.readAssetFile("gps_unit_driving_section.txt", this).isEmpty()) {

            AppStateManager.setDrivingModuloMode("Test");
            Intent pageIntent = new Intent(this, DrivingAssistantHome.class);
            finish();
            startActivity(pageIntent);
        } else {
            initActionBar();
            initViews();
            // The spinner shown here is hidden by invalidateDevicesList, including when the
            // request fails.
            progressView.show();
            // Requests page 0 with no search text, and newResults true makes the response replace
            // whatever list is present.
            new QUsers(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this)
                    .getMyDevices(AppStateManager.getUserId(), true, Main.getCurrentCulture(), 0, PAGE_SIZE, "", new SimpleCallback<Response<Collection<Device>>>() {
                        @Override
                        public void done(Response<Collection<Device>> result) {
                            invalidateDevicesList(result, true);
                        }
                    });
            // The receiver is only built here; onResume registers it and onPause unregisters it.
            devicesOnlineInformationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The "data" extra is JSON for a map whose keys are compared against
                    // devicesMap, that is, against device imei values.
                    Map<String, OnlineInfo> onlineInfoMap = Mapper.Deserialize(intent.getExtras().getString("data"), new TypeReference<Map<String, OnlineInfo>>() {
                    });

                    for (Map.Entry<String, OnlineInfo> vehicle : onlineInfoMap.entrySet()) {
                        // Devices the service reports that are not in the loaded pages are
                        // ignored.
                        if (devicesMap.containsKey(vehicle.getKey())) {
                            int index = devicesMap.get(vehicle.getKey());
                            // Skips any index that is not inside the current list.
                            if (devices.items.size() > index) {
                                devices.items.get(index).unit.onlineInfo = vehicle.getValue();
                            }
                        }
                    }
                    // The adapter is notified once after all entries are patched, not once per
                    // device.
                    if (lstDevices != null && lstDevices.getAdapter() != null) {
                        ((DevicesListAdapter) lstDevices.getAdapter()).notifyDataSetChanged();
                    }
                }
            };
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // drawerIntent only records the last screen opened from the drawer, so it is cleared
        // whenever this screen comes back.
        this.drawerIntent = null;
        // Online updates are received only while the screen is resumed. The service is started at
        // the same point so that broadcasts arrive during that window.
        registerReceiver(devicesOnlineInformationReceiver, new IntentFilter(Main.IntentFilters.NewOnlineInfo));
        // From API 26 on, the service is started as a foreground service; older versions use a
        // plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, OnlineInfoBackgroundService.class));
        } else {
            startService(new Intent(this, OnlineInfoBackgroundService.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume and stops the service, so neither updates nor
        // the service outlive the visible screen.
        unregisterReceiver(this.devicesOnlineInformationReceiver);
        stopService(new Intent(this, OnlineInfoBackgroundService.class));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        menu = this.navigationView.getMenu();
        drawerLayout.closeDrawer(GravityCompat.START);
        if (item.getTitle().toString().equals(getString(R.string.item_home_menu))) {
            AnalyticsTrackingManagerRepository.logEvent("home_option_select");
        } else if (item.getTitle().toString().equals(getString(R.string.settings))) {
            AnalyticsTrackingManagerRepository.logEvent("settings_option_select");
            this.drawerIntent = new Intent(this, Settings.class);
            startActivity(this.drawerIntent);
        } else if (item.getTitle().toString().equals(getString(R.string.markers))) {
            AnalyticsTrackingManagerRepository.logEvent("geofence_option_select");
            this.drawerIntent = new Intent(this, Markers.class);
            startActivity(this.drawerIntent);
        } else if (item.getTitle().toString().equals(getString(R.string.log_out))) {
            // Log out signs the user out and stops Main.replicator when it exists; no screen is
            // started from here.
            AppStateManager.signOut();
            if (Main.replicator != null) {
                Main.replicator.stop();

            }
        } else if (item.getTitle().toString().equals("Call Center")) {
            this.drawerIntent = new Intent(this, CallCenterActivity.class);
            startActivity(this.drawerIntent);
        } else if (item.getTitle().toString().equals(getString(R.string.checklists))) {
            this.drawerIntent = new Intent(this, DynamicFormsActivity.class);
            startActivity(this.drawerIntent);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void validateShowCarousel() {
        // The carousel is only offered for the Quaxar distribution channel.
        if (AppStateManager.getDistributionChannelId() == Main.DistributionChannelIds.Quaxar) {
            this.showCarousel();
        }
    }

    private void showCarousel() {

        // Reads the carousel configuration as JSON from AppStateManager. Entries whose type is
        // neither "background" nor "content", ignoring case, are dropped by the two loops below.
        List<CarouselImage> carouselImages = Mapper.Deserialize(AppStateManager.getContentfulCarousel(), new TypeReference<List<CarouselImage>>() {
        });

        /*
         * Background screens configured
         * */
        List<CarouselImage> contentfulCarouselBackground = new ArrayList<>();
        //Collecting background images from the list of carousel images
        for (CarouselImage image : carouselImages) {
            if (image.type.equalsIgnoreCase("background")) {
                contentfulCarouselBackground.add(image);
            }
        }
        //Sorting the background images by the order field
        Collections.sort(contentfulCarouselBackground, new Comparator<CarouselImage>() {
            @Override
            public int compare(CarouselImage o1, CarouselImage o2) {
                return Integer.compare(o1.getOrder(), o2.getOrder());
            }
        });

        /*
         * Content screens configured
         * */
        List<CarouselImage> contentfulCarouselImages = new ArrayList<>();
        //Collecting content images from the list of carousel images
        for (CarouselImage image : carouselImages) {
            if (image.type.equalsIgnoreCase("content")) {
                contentfulCarouselImages.add(image);
            }
        }
        //Sorting the content images by the order field
        Collections.sort(contentfulCarouselImages, new Comparator<CarouselImage>() {
            @Override
            public int compare(CarouselImage o1, CarouselImage o2) {
                return Integer.compare(o1.getOrder(), o2.getOrder());
            }
        });

        //The carousel will be shown just if the number of background and content images is the same.
        if (contentfulCarouselBackground.size() == contentfulCarouselImages.size()) {
            setCarouselImages(contentfulCarouselBackground, contentfulCarouselImages);
        }
    }

    private void setCarouselImages(List<CarouselImage> contentfulCarouselBackground, List<CarouselImage> contentfulCarouselImages) {

        //Set the background images that will be shown as background of the screens according to the order
        String[] contentfulBackgroundUrlArray = new String[contentfulCarouselBackground.size()];
        int backgroundIndex = 0;
        for (CarouselImage image : contentfulCarouselBackground) {
            contentfulBackgroundUrlArray[backgroundIndex] = image.getUrlImage();
            backgroundIndex++;
        }

        //Set the content images that will be shown as content in the modal
        String[] contentfulImagesUrlArray = new String[contentfulCarouselImages.size()];
        int index = 0;
        for (CarouselImage image : contentfulCarouselImages) {
            contentfulImagesUrlArray[index] = image.getUrlImage();
            index++;
        }

        /*
         * Get images from content
         * */
        new AsyncTask<String[], Void, List<Bitmap>>() {

            @Override
            protected List<Bitmap> doInBackground(String[]... urlImages) {

                try {

                    List<Bitmap> contentImages = new ArrayList<>();

                    for (int i = 0; i < urlImages[0].length; i++) {
                        URL url = new URL(urlImages[0][i]);
                        Bitmap bitmap = BitmapFactory.decodeStream((java.io.InputStream) url.getContent());
                        contentImages.add(bitmap);
                    }

                    return contentImages;
                } catch (IOException e) {

                    return null;
                }
            }

            @Override
            public void onPostExecute(List<Bitmap> bitmapImages) {
                // A null result means the download failed; the flag and the stored list are then
                // left unchanged.
                if (bitmapImages != null) {
                    contentImagesDownloaded = true;
                    Home.this.bitmapImages = bitmapImages;

                    // onPostExecute runs on the main thread for both tasks, so the two flag checks
                    // cannot interleave. Only the second task to finish sees both flags set.
                    if (backgroundImagesDownloaded && contentImagesDownloaded) {
                        showCarouselCoachMark();
                    }
                }
            }
        }.execute(contentfulImagesUrlArray);


        /*
         * Get background images from content
         * */
        new AsyncTask<String[], Void, List<Bitmap>>() {

            @Override
            protected List<Bitmap> doInBackground(String[]... urlImages) {

                try {

                    List<Bitmap> backgroundImages = new ArrayList<>();

                    for (int i = 0; i < urlImages[0].length; i++) {
                        URL url = new URL(urlImages[0][i]);
                        Bitmap bitmap = BitmapFactory.decodeStream((java.io.InputStream) url.getContent());

                        backgroundImages.add(bitmap);
                    }

                    return backgroundImages;
                } catch (IOException e) {

                    return null;
                }
            }

            @Override
            public void onPostExecute(List<Bitmap> bitmapBackgroundImages) {
                if (bitmapBackgroundImages != null) {
                    backgroundImagesDownloaded = true;

                    Home.this.bitmapBackgroundImages = bitmapBackgroundImages;

                    if (backgroundImagesDownloaded && contentImagesDownloaded) {
                        showCarouselCoachMark();
                    }
                }
            }
        }.execute(contentfulBackgroundUrlArray);
    }

    /**
     * Builds the coach mark from both bitmap lists. This is only reached after both downloads
     * succeeded.
     */
    private void showCarouselCoachMark() {

        //Button settings for the coach mark
        CoachMarkButtonSettings closeButtonSettings = new CoachMarkButtonSettings(View.VISIBLE, View.INVISIBLE, View.VISIBLE);

        // The number of pages comes from the content list; showCarousel only starts the downloads
        // when both lists have the same length.
        CoachMark coach = new CoachMark(this, bitmapImages.size(), bitmapBackgroundImages, bitmapImages, closeButtonSettings, true);

        coach.showCoachMarkOnActivity(5);
    }

    /**
     * Sets up the toolbar without a title or logo and links it to the drawer through a hamburger
     * toggle. It then fills the navigation menu and makes this activity handle item clicks.
     */
    private void initActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);

        // The toggle is registered as a listener so it can animate the toolbar icon; the extra
        // listener added next only logs each opening.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                AnalyticsTrackingManagerRepository.logEvent("main_menu_open");
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Brings the toggle icon in line with the drawer's current open or closed state.
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // addMenuItem adds to this field, so it must be assigned before the call.
        menu = navigationView.getMenu();
        this.addMenuItem();

        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Builds one untitled submenu in a fixed order: home, settings, markers, checklists when
     * permitted, the parsed entries, and log out last.
     */
    private void addMenuItem() {
        //MENU WITH DE SUBMENU
        SubMenu subMenu = menu.addSubMenu("");
        subMenu.add(R.string.item_home_menu);
        subMenu.add(R.string.settings);
        subMenu.add(R.string.markers);
        if (AppStateManager.getDynamicFormReadPermission()) {
            subMenu.add(R.string.checklists);
        }

        // The stored string is a JSON array of objects with a boolean "visible" and a string
        // "identifier". The identifier becomes the item title that onNavigationItemSelected
        // compares against.
        if (!AppStateManager.getParseMenuEntries().isEmpty()) {
            try {
                JSONArray listItems = new JSONArray(AppStateManager.getParseMenuEntries());
                for (int i = 0; i < listItems.length(); i++) {
                    JSONObject item = listItems.getJSONObject(i);
                    if (item.getBoolean("visible")) {
                        subMenu.add(item.getString("identifier"));
                    }
                }
            } catch (JSONException e) {
                Log.e("Exception", e.toString());
            }
        }

        subMenu.add(R.string.log_out);
        navigationView.invalidate();
    }

    private void initViews() {
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        progressView = new ProgressView((FrameLayout) findViewById(R.id.root));
        scrollView = findViewById(R.id.homeScrollView);
        scrollView.enableScrolling();

        // Loads the next page when the scroll view reaches its end. The request reuses the search
        // text stored with the first page, and its result is appended.
        scrollView.setOnEndScrollListener(new ResponsiveScrollView.OnEndScrollListener() {
            @Override
            public void onEndScroll() {

                AnalyticsTrackingManagerRepository.logEvent("online_devices_vertical_scroll");

                // Stops when every device the server counts is already loaded.
                if (devices.total == devices.items.size()) {

                    return;
                }

                // Finds the last page the loaded items reach into. Example: with 20 items, page 0
                // gives dif 10, so page becomes 1; page 1 gives dif 0, so the loop stops at 1 and
                // page 2 is requested next.
                int page = 0;
                int dif;

                do {
                    dif = devices.items.size() - (page + 1) * PAGE_SIZE;

                    if (dif > 0) {

                        page++;
                    }
                }

                while (dif > 0);

                // Example: with 20 items loaded and a total of 25, 25 is not below 20, so page 2
                // is fetched. With a total of 19, the method returns.
                if (devices.total < (page + 1) * PAGE_SIZE) {

                    return;
                }

                progressView.show(PROGRESS_VIEW_BACKGROUND_ALPHA);
                new QUsers(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), Home.this, Home.this)
                        .getMyDevices(AppStateManager.getUserId(), true, Main.getCurrentCulture(), page + 1, PAGE_SIZE, searchTerm,
                                new SimpleCallback<Response<Collection<Device>>>() {
                                    @Override
                                    public void done(Response<Collection<Device>> result) {

                                        // false keeps the loaded devices and appends the new page
                                        // after them.
                                        invalidateDevicesList(result, false);
                                    }
                                });
            }
        });
        scrollView.setOnScrollChangedListener(new ResponsiveScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                Rect scrollBounds = new Rect();
                scrollView.getHitRect(scrollBounds);
            }
        });

        lstDevices = (StretchedListView) findViewById(R.id.lstHomeDevices);

        // The adapter reads devices.items directly, which is why that list is never replaced.
        lstDevices.setAdapter(new DevicesListAdapter(this, devices.items));
        lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // The detail screen is chosen by the device's runtime type; any other type opens
                // CommonDeviceDetail. Only the Automotor branch logs analytics, sending plate and
                // alias.
                if (devices.items.get(position) instanceof Automotor) {

                    Map<String, String> params = new HashMap<>();
                    params.put("device_plate", ((Automotor) devices.items.get(position)).plate);
                    params.put("device_alias", ((Automotor) devices.items.get(position)).unit.alias);

                    AnalyticsTrackingManagerRepository.logEvent("online_device_detail_open", params);

                    intent = new Intent(Home.this, AutomotorDetail.class);
                } else if (devices.items.get(position) instanceof Tainer) {

                    intent = new Intent(Home.this, TainerDetail.class);
                } else if (devices.items.get(position) instanceof Lock) {

                    intent = new Intent(Home.this, LockDetail.class);

                } else {

                    intent = new Intent(Home.this, CommonDeviceDetail.class);
                }
                // Every detail screen receives only the imei and finds the device from it.
                intent.putExtra("imei", devices.items.get(position).unit.imei);
                // SINGLE_TOP reuses the detail screen if it is already on top instead of stacking
                // a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        txtSearchTerm = findViewById(R.id.txtSearchDevice);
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

                AnalyticsTrackingManagerRepository.logEvent("online_devices_search");

                 /*
                 * 2) Mostrar botón X no importa si la cantidad de caracteres es igual o mayor a 3
                 * */
                if (!txtSearchTerm.getText().toString().isEmpty()) {
                    btnClearSearchTerm.setVisibility(View.VISIBLE);
                }

                 /*
                * 1) Mostrar y ocultar según cantidad de caracteres
                * */
                if (txtSearchTerm.getText().length() >= MINIMUM_SEARCH_CHARACTERS) {
                    progressView.show(PROGRESS_VIEW_BACKGROUND_ALPHA);
                    // Stored so that later pages fetched by end-scroll use the same filter as this
                    // first page.
                    searchTerm = txtSearchTerm.getText().toString();
                    new QUsers(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), Home.this, Home.this)
                            .getMyDevices(AppStateManager.getUserId(), true, Main.getCurrentCulture(), 0, PAGE_SIZE, txtSearchTerm.getText().toString(), new SimpleCallback<Response<Collection<Device>>>() {
                                @Override
                                public void done(Response<Collection<Device>> result) {

                                    invalidateDevicesList(result, true);
                                }
                            });
                } else if (txtSearchTerm.getText().length() == 0) {

                    // With the field empty there is no text left to clear, so the button is hidden
                    // before the full list is requested again.
                    btnClearSearchTerm.setVisibility(View.GONE);

                    progressView.show(PROGRESS_VIEW_BACKGROUND_ALPHA);
                    searchTerm = "";
                    new QUsers(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), Home.this, Home.this)
                            .getMyDevices(AppStateManager.getUserId(), true, Main.getCurrentCulture(), 0, PAGE_SIZE, "", new SimpleCallback<Response<Collection<Device>>>() {
                                @Override
                                public void done(Response<Collection<Device>> result) {

                                    invalidateDevicesList(result, true);
                                }
                            });
                }
            }
        });

        btnClearSearchTerm = findViewById(R.id.btnClearText);
        btnClearSearchTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, and that watcher is what reloads the
                // unfiltered list.
                txtSearchTerm.setText("");
                btnClearSearchTerm.setVisibility(View.GONE);
            }
        });

        // Opens the device viewer screen; SINGLE_TOP avoids stacking a second copy when one is
        // already on top.
        findViewById(R.id.devices_viewer_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTrackingManagerRepository.logEvent("devices_cluster_viewer_open");
                        Intent childActivity = new Intent(Home.this, DevicesViewerActivity.class);
                        childActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(childActivity);
                    }
                }
        );

        invalidateCobrandingBanner();

    }


    /**
     * An empty URL hides the banner. Otherwise Picasso loads the image into the view.
     */
    private void invalidateCobrandingBanner() {
        imgCobrandingBanner = findViewById(R.id.img_cobranding_banner);
        if (!AppStateManager.getCobrandingBannerImageUrl().equals("")) {
            Picasso.get()
                    .load(AppStateManager.getCobrandingBannerImageUrl())
                    .into(imgCobrandingBanner);
        } else {
            imgCobrandingBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the spinner first, so failed requests also clear it. On an error the list, map and
     * total are left as they were. newResults true replaces the list; false appends to it.
     */
    private void invalidateDevicesList(Response<Collection<Device>> result, Boolean newResults) {
        progressView.hide();
        if (result.error != null) {
            return;
        } else {
            int deviceCount = 0;
            if (newResults) {
                devicesMap.clear();
                devices.items.clear();
                devices.total = 0;
                // An empty first page still notifies the adapter, so the cleared list is drawn,
                // and it shows the no-devices message. devices.total stays 0.
                if (result.value.items.isEmpty()) {
                    ((DevicesListAdapter) lstDevices.getAdapter()).notifyDataSetChanged();
                    new Alert((FrameLayout) findViewById(R.id.root), this).show(getResources().getString(R.string.non_device_messages), Main.AlertModes.Normal, 5);
                    return;
                }
                deviceCount = 0;
            } else {
                // Appended devices continue the numbering: with 10 loaded, the next page of 10
                // gets indexes 10 to 19 in devicesMap.
                deviceCount = devices.items.size();
            }
            for (Device device : result.value.items) {
                devices.items.add(device);
                // If the same imei appears twice, the later put overwrites the earlier one, so the
                // map points to the last copy.
                devicesMap.put(device.unit.imei, deviceCount);
                deviceCount++;
            }
            // The total always comes from the latest response, and end-scroll paging compares
            // against it.
            devices.total = result.value.total;
            ((DevicesListAdapter) lstDevices.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onHttpError(HttpError error) {
        if (error.getHttpStatusCode() == 401) {

            Toast.makeText(this, "Forcing end of session", Toast.LENGTH_SHORT).show();

            AppStateManager.signOut();

            return;
        }

        Toast.makeText(this, String.valueOf(error.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRefreshToken(Authentication auth) {
        AuthenticationManager.upsertAuthInfo(auth, this);

    }

    @Override
    public void onCustomCoachMarkButtonClick() {

    }


}
