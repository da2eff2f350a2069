/*
 * Boots the app's services when the process starts and keeps process-wide static state, helpers
 * and shared constants. onCreate runs a fixed sequence: security provider update, Firebase, a
 * default Realm configuration, Parse with its local datastore, installation registration followed
 * by a cloud function call, lifecycle callback registration, a one-time local data wipe, then a
 * remote config fetch whose values are stored through AppStateManager and fed to Url.init, and
 * finally Couchbase Lite and two repositories. The static context assigned in onCreate is read by
 * the battery and culture helpers, so they depend on onCreate having run. Activity resume and
 * pause events set a shared visibility flag read by isActivityVisible.
 */
package com.lw.tracking.mobile.cloudgps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.couchbase.lite.CouchbaseLite;
import com.couchbase.lite.Replicator;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lw.plsapidal.core.Url;
import com.lw.tracking.mobile.cloudgps.CouchbaseRepository.AlertsRepository;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.repositories.DrivingSectionRepository;
import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Registers itself as its own activity lifecycle listener in onCreate, so one instance both
 * configures the process and tracks activity visibility.
 */
public class Main extends MultiDexApplication implements Application.ActivityLifecycleCallbacks{
    /**
     * Application context, assigned in onCreate just before Firebase starts; it stays null until
     * then, and getMobilePhoneBatteryPercentage and getCurrentCulture dereference it.
     */
    public static Context context;
    public static Replicator replicator;
    /**
     * Written only by the resume and pause callbacks below, so it holds whichever of those events
     * happened last across all activities.
     */
    private static boolean isActive;
    /**
     * Assigned in onCreate from getPackageName; IntentFilters reads it when that class is first
     * loaded.
     */
    public static String packageName;
    public static final String GPS_FIX="GPS_FIX";
    public static final String GPS_DISABLED = "GPS_DISABLED";
    /**
     * Set in onCreate and read again inside the fetch completion listener, which runs later on
     * another callback.
     */
    private FirebaseRemoteConfig remoteConfig;

    @SuppressWarnings("unused")
    public static final class URLS {
        /**
         * Server address passed to Parse.initialize in onCreate.
         */
        public static final String PARSE_API = "https://parseapi.back4app.com";
    }

    /**
     * The string values, not the constant names, are what get stored and looked up, so they must
     * stay as written; for example ImmobilizeCommandStatus holds "InmobilizeCommandStatus".
     * GCMSenderId and UUID are also used as installation field names in onCreate.
     */
    @SuppressWarnings("unused")
    public static final class Keys {
        public static final String AdminUser = "AdminUser";
        public static final String Enabled = "Enabled";
        public static final String Skin = "Skin";
        public static final String DistributionChannelDataVersion = "DistributionChannelDataVersion";
        public static final String Application = "Application";
        public static final String DISTRIBUTION_CHANNEL_ID = "DistributionChannelId";
        public static final String UNITS = "Units";
        public static final String CLICK_TO_CALL_ENTRIES = "ClickToCallEntries";
        public static final String CAROUSEL = "Carousel";
        public static final String HasMobileNativeMap = "HasMobileNativeMap";
        public static final String COBRANDING_BANNER_IMAGE_URL = "CobrandingBannerImageUrl";
        public static final String ImmobilizeCommandStatus = "InmobilizeCommandStatus";
        public static final String DeimmobilizeCommandStatus = "DeinmobilizeCommandStatus";
        public static final String OpenDoorsCommandStatus = "OpenDoorsCommandStatus";
        public static final String RequestLocationCommandStatus = "RequestLocationCommandStatus";
        public static final String CurrentOdometer = "CurrentOdometer";
        public static final String SAFE_PARKING_STATUS = "SafeParkingStatus";
        public static final String MENU_ENTRIES = "MenuEntries";
        public static final String LatestAndroidVersion = "latestAndroidVersion";
        public static final String AppVersion = "appVersion";
        public static final String UserId = "UserId";
        public static final String PARSE_URL = "parseUrl";
        public static final String API_URL = "apiUrl";
        public static final String HISTORY_API_URL = "historyApiUrl";
        public static final String SHORT_URL = "shortUrl";
        public static final String WEB_SOCKET_URL = "webSocketUrl";
        public static final String IMEI_DRIVING_ASSISTANT = "imeiDrivingAssistant";
        public static final String GEOCODING_URL = "geocodingUrl";
        public static final String API_LEGACY_ACCESS = "apiLegacyAccess";
        public static final String API_HISTORY_ACCESS = "apiHistoryAccess";
        public static final String GEOCODING_ACCESS = "geocodingAccess";
        public static final String IS_FIRST_VERSION_VULNERABILITIES = "is_first_version_vulnerabilities_v_1";
        public static final String TOKEN_EVENT = "TokenEvent";
        public static final String CLIENT_ID = "ClientId";
        public static final String DRIVING_MODULO_MODE = "DrivingModuloMode";
        public static final String DRIVING_MODULO_STATE = "DrivingModuloState";
        public static final String CURRENT_DRIVING_SECTION = "CurrentDrivingSection";
        public static final String DeviceName = "DeviceName";
        public static final String LastStillStateEnteringTime = "LastStillStateEnteringTime";
        public static final String LastDetectedActivity = "LastDetectedActivity";
        public static final String CURRENT_LOG_INDEX = "CurrentLogIndex";
        public static final String WSUrl = "WSUrl";
        public static final String UNSKINNED_API_URL = "unskinnnedApiUrl";
        public static final String PUSH_BROADCAST_PERMISSION = "com.lw.tracking.mobile.cloudgps.push_permission";
        public static final String StopShowingThisMessage = "StopShowingThisMessage";
        public static final String DynamicFormsReadPermission = "dynamicFormsReadPermission";
        public static final String GCMSenderId = "GCMSenderId";
        public static final String ParseClassDistributionChannel = "DistributionChannel";
        public static final String UUID = "UUID";
        public static final String UserState="UserState";
        public static final String UserEmail ="UserEmail";
        public static final String UserDriver = "UserDriver";
    }

    @SuppressWarnings("unused")
    public static final class IntentFilters {
        /**
         * Computed once, when IntentFilters is first loaded, from packageName at that moment. It
         * only carries the package if this class is first touched after onCreate has set
         * packageName; then it reads the package name followed by ".NewOnlineInfo".
         */
        public static String NewOnlineInfo = MessageFormat.format("{0}.{1}", packageName, "NewOnlineInfo");
    }

    @SuppressWarnings("unused")
    public static final class DeviceTypes {
        public static int Tainer = 1;
        public static int Box = 2;
        public static int PersonalLocator = 3;
        public static int Lock = 4;
        public static int Bus = 5;
        public static int Automotor = 6;
        public static int SmartPhone = 7;
        public static int Asset = 8;
        public static int Fridge = 9;
        public static int Cargo = 10;
    }

    /**
     * Declaration order does not follow value order: Success is 4 and Fail is 8, so compare these
     * codes by value.
     */
    @SuppressWarnings("unused")
    public static final class DeviceCommandStatus {
        public static int Pending = 0;
        public static int Sent = 1;
        public static int Received = 2;
        public static int Fail = 8;
        public static int Success = 4;
        public static int NotSupported = 16;
    }

    /**
     * Values are not contiguous: 8 and 14 to 19 are absent, and TXInterval jumps to 20.
     */
    @SuppressWarnings("unused")
    public static final class DeviceCommandType {
        public static int None = 0;
        public static int OpenDoors = 1;
        public static int Horn = 2;
        public static int Lock = 3;
        public static int Unlock = 4;
        public static int ImmobilizeOn = 5;
        public static int ImmobilizeOff = 6;
        public static int RequestLocation = 7;
        public static int Odometer = 9;
        public static int OverSpeed = 10;
        public static int Temperature = 11;
        public static int IdlingDetection = 12;
        public static int ElectronicKeysActivation = 13;
        public static int TXInterval = 20;
    }

    @SuppressWarnings("unused")
    public static final class GprsReportStates {
        public static int OfOrOutOffCoverage = 0;
        public static int Online = 1;
    }

    @SuppressWarnings("unused")
    public static final class GpsReportStates {
        public static int NoGps = 0;
        public static int GpsOk = 1;
        public static int OldGps = 2;
    }

    @SuppressWarnings("unused")
    public static final class IgnitionStates {
        public static int Unknown = 0;
        public static int On = 1;
        public static int Off = 2;
    }

    @SuppressWarnings("unused")
    public static final class LockStates {
        public static int Unknown = 0;
        public static int Open = 1;
        public static int Closed = 2;
    }

    /**
     * Scales by 10^decimalPlaces, rounds to a whole number and scales back. For round(3.14159, 2),
     * factor is 100, 314.159 rounds to 314, giving 3.14. Math.round rounds halves toward positive
     * infinity, so round(-0.125, 2) turns -12.5 into -12 and returns -0.12. A negative count
     * throws, and counts above 18 make the long cast saturate at Long.MAX_VALUE.
     */
    public static double round(double value, int decimalPlaces){
        if(decimalPlaces < 0){
            throw  new IllegalArgumentException();
        }
        long factor =(long) Math.pow(10, decimalPlaces);
        double valueFactor = value * factor;
        long tmp = Math.round(valueFactor);
        return (double)tmp / factor;
    }

    public static int getTimeZone(){
        // The zone's offset now, daylight saving included. Integer division truncates toward zero:
        // +5:30 (19,800,000 ms) gives 5, and -3:30 gives -3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
    }

    /**
     * Passing a null receiver returns the sticky battery intent without registering anything.
     * Dividing by a float scale keeps the fraction: level 150 with scale 200 gives 75.0, and level
     * 45 with scale 100 gives 45.0.
     */
    public static float getMobilePhoneBatteryPercentage(){
        IntentFilter iFilter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus=context.registerReceiver(null,iFilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
        float batteryPct = level*100/(float)scale;
        return batteryPct;
    }

    @SuppressWarnings("unused")
    public static final class AlertModes {
        public static int Normal = 0;
        public static int Extended = 1;

    }

    @SuppressWarnings("unused")
    public static final class Alerts {
        public static int IgnitionOn = 35;
        public static int IgnitionOff = 36;
        public static int MainPowerSupplyDisconnected = 40;
        public static int SpeedLimitExceeded = 17;
        public static int HarshAcceleration = 69;
        public static int HarshBraking = 70;
        public static int HarshTurns = 108;
        public static int HarshBrakingOverTurn = 109;
        public static int HarshAccelerationOverTurn = 110;
        public static int SegmentOverspeed = 111;


    }

    @SuppressWarnings("unused")
    public static final class UserStates {
        public static int NoUser = 0;
        public static int SignedIn = 1;
        public static int SignedOut = 2;
    }

    /**
     * Shares its first four codes with PushTypes; PushTypes also defines SmartNotification as 5.
     */
    @SuppressWarnings("unused")
    public static final class PushMessageType {
        public static int MaintenanceReminder = 1;
        public static int DeviceCommandResponse = 2;
        public static int DeviceAlert = 3;
        public static int BasicNotification = 4;

    }

    @SuppressWarnings("unused")
    public static final class PushTypes {
        public static int MaintenanceReminder = 1;
        public static int DeviceCommandResponse = 2;
        public static int DeviceAlert = 3;
        public static int BasicNotification = 4;
        public static int SmartNotification = 5;

    }

    @SuppressWarnings("unused")
    public static final class DistributionChannelIds {
        public static int Quaxar = 9;

    }

    @SuppressWarnings("unused")
    public static final class DrivingModuleState{
        public static int STARTED=1;
        public static int ENDED=2;
    }

    @SuppressWarnings("unused")
    public static final class IgnitionStatus{
        public static int UNKNOWN = 0;
        public static int ON=1;
        public static int OFF=2;
    }
    @SuppressWarnings("unused")
    public static final class TimeShareEvent{
        public static int TwelveEvent = 12;
        public static int SixEvent = 6;
        public static int SeventyTwoEvent= 72;
    }

    /**
     * The emptiness check runs first, so null or "" returns false without reaching the pattern
     * matcher.
     */
    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Checks length only, with no rule on character content; the argument must be non-null because
     * length() is called on it directly.
     */
    public static boolean isValidPassword(String password){
        return password.length() >= 6;
    }

    /**
     * Returns true for null or a zero-length string; a whitespace-only string such as " " returns
     * false.
     */
    public static boolean isNullOrEmpty(String value){
        return value == null || TextUtils.isEmpty(value);
    }

    /**
     * Reports whether the most recent lifecycle event seen was a resume rather than a pause.
     */
    public static boolean isActivityVisible(){
        return isActive;
    }

    /**
     * Starts an external ping that sends one packet and blocks the calling thread until that
     * process exits; exit code 0, meaning a reply arrived, gives true.
     */
    public static boolean isInternetAvailable() {
        try {
            Process process = Runtime.getRuntime().exec("ping -c 1 google.com");
            return (process.waitFor() == 0);
        } catch (InterruptedException | IOException e) {
            // Either exception is logged and reported as false; the catch also sets the current
            // thread's interrupt flag in both cases.
            Log.e("Exception", e.toString());
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Returns only the language code of the current configuration locale, for example "en", with
     * no region part.
     */
    public static String getCurrentCulture() {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Starts the provider update asynchronously; onCreate does not wait for it before
        // continuing.
        upgradeSecurityProvider();
        packageName = getPackageName();
        // The assignment inside the call sets Main.context here, before Realm, Parse and every
        // later step that read it.
        FirebaseApp.initializeApp(context = getApplicationContext());
        remoteConfig =  FirebaseRemoteConfig.getInstance();
        //Local SQL
        Realm.init(context);
        // Installs a Realm configuration built entirely from builder defaults as the process-wide
        // default.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());

        //Parse and Back 4 app
        Parse.enableLocalDatastore(getApplicationContext());
        // Comes after enableLocalDatastore, because the local datastore has to be enabled before
        // Parse is initialized.
        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext()).applicationId(getString(R.string.parse_application_id)).clientKey(getString(R.string.parse_client_key)).server(URLS.PARSE_API).build());

        // The platform's device identifier, stored on the installation under Keys.UUID.
        String uuid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Keys.GCMSenderId, getString(R.string.gcm_sender_id));
        installation.put(Keys.UUID, uuid);
        // The callback builds its parameters whatever the save result, since e is not checked
        // here.
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Reads the fields back from the installation object, including "UUID", which was
                // put there above, and sends them to the "invalidateInstallation" cloud function.
                HashMap<String, Object> params = new HashMap<>();
                params.put("installationObjectId", installation.getObjectId());
                params.put("installationId", installation.getInstallationId());
                params.put("deviceType", installation.get("deviceType"));
                params.put("deviceToken", installation.get("deviceToken"));
                params.put("uuid", installation.get("UUID"));
                params.put("appVersion", installation.get("appVersion"));
                ParseCloud.callFunctionInBackground("invalidateInstallation", params, new FunctionCallback<HashMap<String, Object>>() {
                    @Override
                    public void done(HashMap<String, Object> o, ParseException e) {
                        // The result map is read only when the call succeeded.
                        if (e == null) {
                            if ((Boolean) o.get("installationExist")){
                            }
                        }
                    }
                });
            }
        });
        // Without this registration the resume and pause overrides never run and isActive keeps
        // its default of false.
        registerActivityLifecycleCallbacks(this);

        // One-time wipe: while the stored flag is false, local data is deleted and the flag is
        // then set, so the wipe runs once until that flag is cleared.
        if(!AppStateManager.getFirstVersionVulnerabilities()){
            AppStateManager.deleteDataFromLocalStorage();
            AppStateManager.setFirstVersionVulnerabilities(true);
        }
        // 24*60*60 is 86,400 seconds; a fetch within that window is served from cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(24*60*60)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Asynchronous: onCreate goes on to Couchbase Lite without waiting, and the listener runs
        // later.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // Each remote value is trimmed before saving, so surrounding whitespace in
                        // the remote config does not reach stored URLs or tokens.
                        if (task.isSuccessful()) {
                            AppStateManager.saveWebSocket(remoteConfig.getString("fleet_web_socket_url").trim());
                            AppStateManager.saveApiUrl(remoteConfig.getString("fleet_api_legacy_url").trim());
                            AppStateManager.saveApiHistoryUrl(remoteConfig.getString("fleet_api_history_url").trim());
                            AppStateManager.saveApiUnSkinnedUrl(remoteConfig.getString("fleet_api_unskinned_url").trim());

                            AppStateManager.saveApiToken(remoteConfig.getString("fleet_api_legacy_token").trim());
                            AppStateManager.saveGeocodingToken(remoteConfig.getString("fleet_geocoding_token").trim());
                            AppStateManager.saveApiHistoryToken(remoteConfig.getString("fleet_api_history_token").trim());

                            // Reads every value back through AppStateManager instead of using the
                            // local strings; the Parse URL comes from storage because it is not
                            // among the values fetched above.
                            Url.init(AppStateManager.retrieveApiUrl(), AppStateManager.retrieveParseUrl(), AppStateManager.retrieveApiHistoryUrl(),
                                    AppStateManager.retrieveApiUnSkinnedUrl(), AppStateManager.retrieveApiToken(),
                                    AppStateManager.retrieveGeocodingToken(), AppStateManager.retrieveApiHistoryToken(), context);
                        } else {
                            // On failure nothing is saved and Url.init is not called.
                            Toast.makeText(Main.this, "Connection failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // Couchbase Lite is initialized before the two repository init calls that close onCreate.
        CouchbaseLite.init(Main.context);
        DrivingSectionRepository.init();
        AlertsRepository.init();
    }

    private void upgradeSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                // Only failure has handling: a system notification for the Play services error
                // code is shown, while success does nothing.
                GoogleApiAvailability.getInstance().showErrorNotification(Main.this, errorCode);
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set on every resume, so any activity coming to the foreground marks the app visible.
        isActive = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause, before another activity's resume can set it again.
        isActive = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Installs the secondary dex files before the base context is attached, so classes outside
        // the main dex can load during startup.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }
}
