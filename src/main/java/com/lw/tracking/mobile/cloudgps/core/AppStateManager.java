/*
 * Persists the app's user, session, configuration, driving-module and last-location state as keyed
 * values through StateManager, and every StateManager call here passes the shared Main.context, so
 * Main.context has to be set before any method is used. Most setters pair with a getter reading
 * the same literal key, and a pair only matches while both spell the key identically. URLs,
 * tokens, the user email and the driving section id pass through SecretKeysManager on the way in
 * and out; the other values are stored as given. Sign-out resets a chosen subset of keys, clears
 * the stored authentication and restarts the UI from Splash.
 */
package com.lw.tracking.mobile.cloudgps.core;

import android.content.Intent;

import com.lw.plsapidal.model.entities.DeviceCommand;
import com.lw.plsapidal.model.entities.DistributionChannel;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;
import com.lw.tracking.mobile.cloudgps.ui.Splash;

public class AppStateManager {
    public static void setUserId(long _userId) {
        StateManager.putLong("UserId", _userId, Main.context);
    }

    public static long getUserId() {
        return StateManager.getLong("UserId", Main.context);
    }

    /**
     * Writes the odometer as a long under "CurrentOdometer". The float overload further down
     * writes the same key as a float, so the stored type follows whichever overload ran last.
     */
    public static void setCurrentOdometer(long _currentOdometer) {
        StateManager.putLong("CurrentOdometer", _currentOdometer, Main.context);
    }

    /**
     * Stores only the command's status, under a key the caller chooses. The status getters below
     * read fixed keys such as "InmobilizeCommandStatus", so a caller must pass that exact key for
     * them to see the value. A null deviceCommand throws on the field read.
     */
    public static void setCommandStatusByKey(String _key, DeviceCommand deviceCommand) {
        StateManager.putInt(_key, deviceCommand.status, Main.context);
    }

    public static void setCommandStatusByKey(String _key, int value) {
        StateManager.putInt(_key, value, Main.context);
    }

    public static void setUserState(int _userState) {
        StateManager.putInt("UserState", _userState, Main.context);
    }

    public static int getUserState() {
        return StateManager.getInt("UserState", Main.context);
    }

    /**
     * Falls back to Main.DeviceCommandStatus.NotSupported when the key was never written. The
     * request-location and open-doors getters use the overload that has no explicit default.
     */
    public static int getInmobilizeCommandStatus() {
        return StateManager.getInt("InmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported, Main.context);
    }

    public static int getDeinmobilizeCommandStatus() {
        return StateManager.getInt("DeinmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported, Main.context);
    }

    public static int getRequestLocationCommandStatus() {
        return StateManager.getInt("RequestLocationCommandStatus", Main.context);
    }

    public static int getOpenDoorsCommandStatus() {
        return StateManager.getInt("OpenDoorsCommandStatus", Main.context);
    }

    public static void setUserSkin(String _skin) {
        StateManager.putString("Skin", _skin, Main.context);
    }

    public static String getUserSkin() {
        return StateManager.getString("Skin", Main.context);
    }

    /**
     * Uses the plain-text key "WSUrl". saveWebSocket further down keeps a separate encrypted value
     * under "webSocketUrl", and the two never share data.
     */
    public static void setWebSocketUrl(String _wsUrl) {
        StateManager.putString("WSUrl", _wsUrl, Main.context);
    }

    public static String getWebSocketUrl() {
        return StateManager.getString("WSUrl", Main.context);
    }

    /**
     * The email is stored encrypted, so it can only be read back in readable form through
     * getUserEmail.
     */
    public static void setUserEmail(String _email) {
        StateManager.putString("UserEmail", SecretKeysManager.encryptedData(_email), Main.context);
    }

    public static String getUserEmail() {
        // deleteDataFromLocalStorage resets this key to an empty string. This check returns that
        // empty value as-is instead of handing it to decryptingData, and the other encrypted
        // getters in this class have no such check.
        if (StateManager.getString("UserEmail", Main.context).isEmpty()) {
            return "";
        }
        return SecretKeysManager.decryptingData(StateManager.getString("UserEmail", Main.context));
    }

    public static void setDeviceName(String _name) {
        StateManager.putString("DeviceName", _name, Main.context);
    }

    public static String getDeviceName() {
        return StateManager.getString("DeviceName", Main.context);
    }

    public static void setAdminUser(boolean _isAdminUser) {
        StateManager.putBoolean("AdminUser", _isAdminUser, Main.context);
    }

    public static boolean isAdminUser() {
        return StateManager.getBoolean("AdminUser", Main.context);
    }

    public static void setUserDriver(boolean _userDriver) {
        StateManager.putBoolean("UserDriver", _userDriver, Main.context);
    }

    public static boolean isUserDriver() {
        return StateManager.getBoolean("UserDriver", Main.context);
    }

    public static void setHasMobileNativeMap(boolean _hasMobileNativeMap) {
        StateManager.putBoolean("HasMobileNativeMap", _hasMobileNativeMap, Main.context);
    }

    public static boolean getHasMobileNativeMap() {
        return StateManager.getBoolean("HasMobileNativeMap", Main.context);
    }

    /**
     * These generic accessors use caller-supplied keys in the same store as the named settings.
     * Passing a key such as "AdminUser" reads or writes the same entry that isAdminUser uses.
     */
    public static void setBooleanValueByKey(String key, boolean value) {
        StateManager.putBoolean(key, value, Main.context);
    }

    public static boolean getBooleanValueByKey(String key) {
        return StateManager.getBoolean(key, Main.context);
    }

    /**
     * Float overload for the same "CurrentOdometer" key as the long setter above; no getter in
     * this class reads that key back.
     */
    public static void setCurrentOdometer(float _currentOdometer) {
        StateManager.putFloat("CurrentOdometer", _currentOdometer, Main.context);
    }

    public static void setCobrandingBannerImageUrl(String _cobrandingBannerImageUrl) {
        StateManager.putString("CobrandingBannerImageUrl", _cobrandingBannerImageUrl, Main.context);
    }

    public static String getCobrandingBannerImageUrl() {
        return StateManager.getString("CobrandingBannerImageUrl", Main.context);
    }

    public static void setShortUrl(String url) {
        StateManager.putString("shortUrl", url, Main.context);
    }

    public static String getShortUrl() {
        return StateManager.getString("shortUrl", Main.context);
    }

    public static void setTokenEvent(String _tokenEvent) {
        StateManager.putString("TokenEvent", _tokenEvent, Main.context);
    }

    public static String getTokenEvent() {
        return StateManager.getString("TokenEvent", Main.context);
    }

    public static void setDynamicFormReadPermission(boolean value) {
        StateManager.putBoolean("dynamicFormsReadPermission", value, Main.context);
    }

    public static boolean getDynamicFormReadPermission() {
        return StateManager.getBoolean("dynamicFormsReadPermission", Main.context);
    }

    public static void setFirstVersionVulnerabilities(boolean value) {
        StateManager.putBoolean("is_first_version_vulnerabilities_v_1", value, Main.context);
    }

    public static boolean getFirstVersionVulnerabilities() {
        return StateManager.getBoolean("is_first_version_vulnerabilities_v_1", Main.context);
    }

    /**
     * Resets only the keys listed here. ClientId, the encrypted URLs and tokens, the driving
     * section id, the gps.* location keys and the still-state time keep their stored values. Skin
     * gets the fixed text "{skin}" rather than an empty string, HasMobileNativeMap goes back to
     * true, and the user id becomes 0. ParseWrapper also receives user id 0 and an empty skin, so
     * its state matches the store.
     */
    public static void deleteDataFromLocalStorage() {
        StateManager.putInt("UserState", Main.UserStates.SignedOut, Main.context);
        StateManager.putInt("UserId", 0, Main.context);
        StateManager.putString("Skin", "{skin}", Main.context);
        StateManager.putString("UserEmail", "", Main.context);
        StateManager.putBoolean("HasMobileNativeMap", true, Main.context);
        StateManager.putString("CobrandingBannerImageUrl", "", Main.context);
        StateManager.putInt("DrivingModuloState", 0, Main.context);
        AuthenticationManager.clearAuthInfo(Main.context);
        ParseWrapper.updateUserId(0L);
        ParseWrapper.updateSkin("");
    }

    public static void signOut() {

        deleteDataFromLocalStorage();

        AuthenticationManager.clearAuthInfo(Main.context);

        // The dynamic-forms read permission is reset here and not in deleteDataFromLocalStorage,
        // so calling that method alone leaves the permission set.
        setDynamicFormReadPermission(false);

        // makeRestartActivityTask builds an intent that clears the existing task and starts Splash
        // as its new root, so no signed-in screen stays on the back stack.
        final Intent i = Intent.makeRestartActivityTask(new Intent(Main.context, Splash.class).getComponent());
        Main.context.startActivity(i);

    }

    public static void setDistributionChannelId(DistributionChannel distributionChannel) {

        // Only the channel's id is kept, and a null channel throws here.
        StateManager.putInt("DistributionChannelId", distributionChannel.id, Main.context);
    }

    public static int getDistributionChannelId() {

        return StateManager.getInt("DistributionChannelId", Main.context);
    }

    public static void setContenfulCarousel(String stringCarousel) {

        StateManager.putString("Carousel", stringCarousel, Main.context);
    }

    public static String getContentfulCarousel() {

        return StateManager.getString("Carousel", Main.context);
    }

    public static void storeUnits(String units) {

        StateManager.putString("Units", units, Main.context);
    }

    public static String retrieveUnits() {

        return StateManager.getString("Units", Main.context);
    }

    public static void storeImei(String imei) {

        StateManager.putString("imeiDrivingAssistant", imei, Main.context);
    }

    public static String retrieveImei() {

        return StateManager.getString("imeiDrivingAssistant", Main.context);
    }

    public static void saveCurrentLogIndex(int _currentLogFile) {

        StateManager.putInt("CurrentLogIndex", _currentLogFile, Main.context);
    }

    public static int getCurrentLogIndex() {

        return StateManager.getInt("CurrentLogIndex", Main.context);
    }

    /**
     * Uses the key "DrivingModuloState", the same one that deleteDataFromLocalStorage resets to 0
     * on sign-out.
     */
    public static void storeDrivingModuleState(int state) {

        StateManager.putInt("DrivingModuloState", state, Main.context);
    }

    public static int retrieveDrivingModuleState() {

        return StateManager.getInt("DrivingModuloState", Main.context);
    }

    public static void setDrivingModuloMode(String _drivingModuloMode) {

        StateManager.putString("DrivingModuloMode", _drivingModuloMode, Main.context);
    }

    public static String getDrivingModuloMode() {

        return StateManager.getString("DrivingModuloMode", Main.context);
    }

    public static void setSafeParkingStatus(boolean _isActive) {

        StateManager.putBoolean("SafeParkingStatus", _isActive, Main.context);
    }

    public static boolean getSafeParkingStatus() {

        return StateManager.getBoolean("SafeParkingStatus", Main.context);
    }

    public static void setContenfulMenuEntries(String menuItemsAsString) {

        StateManager.putString("MenuEntries", menuItemsAsString, Main.context);
    }

    public static String getParseMenuEntries() {

        return StateManager.getString("MenuEntries", Main.context);
    }

    public static void setClickToCallEntries(String clickToCallEntriesAsString) {

        StateManager.putString("ClickToCallEntries", clickToCallEntriesAsString, Main.context);
    }

    public static String getClickToCallEntries() {

        return StateManager.getString("ClickToCallEntries", Main.context);
    }

    public static void setClientId(long _clientId) {

        StateManager.putLong("ClientId", _clientId, Main.context);
    }

    public static long getClientId() {

        return StateManager.getLong("ClientId", Main.context);
    }

    public static void saveWebSocket(String _url) {

        // Each save/retrieve pair from here down to the driving section id follows one pattern:
        // encrypt with SecretKeysManager on save, decrypt on retrieve, under its own key. Reading
        // these keys directly through StateManager yields the encrypted text.
        StateManager.putString("webSocketUrl", SecretKeysManager.encryptedData(_url), Main.context);
    }

    public static String retrieveWebSocket() {

        // Returns whatever decryptingData makes of the stored string. Unlike getUserEmail, there
        // is no shortcut for an empty stored string here.
        return SecretKeysManager.decryptingData(StateManager.getString("webSocketUrl", Main.context));
    }

    public static void saveApiUrl(String _url) {

        StateManager.putString("apiUrl", SecretKeysManager.encryptedData(_url), Main.context);
    }

    public static String retrieveApiUrl() {

        return SecretKeysManager.decryptingData(StateManager.getString("apiUrl", Main.context));
    }

    public static void saveParseUrl(String _url) {

        StateManager.putString("parseUrl", SecretKeysManager.encryptedData(_url), Main.context);
    }

    public static String retrieveParseUrl() {

        return SecretKeysManager.decryptingData(StateManager.getString("parseUrl", Main.context));
    }

    public static void saveApiHistoryUrl(String _url) {

        StateManager.putString("historyApiUrl", SecretKeysManager.encryptedData(_url), Main.context);
    }

    public static String retrieveApiHistoryUrl() {

        return SecretKeysManager.decryptingData(StateManager.getString("historyApiUrl", Main.context));
    }

    public static void saveApiUnSkinnedUrl(String _unSkinnedApiUrl) {

        // This method and retrieveApiUnSkinnedUrl both use the key "unskinnnedApiUrl" exactly as
        // spelled. Changing it in only one place would make values that are already stored
        // unreachable.
        StateManager.putString("unskinnnedApiUrl", SecretKeysManager.encryptedData(_unSkinnedApiUrl), Main.context);
    }

    public static String retrieveApiUnSkinnedUrl() {

        return SecretKeysManager.decryptingData(StateManager.getString("unskinnnedApiUrl", Main.context));
    }

    public static void saveApiToken(String _token) {

        StateManager.putString("apiLegacyAccess", SecretKeysManager.encryptedData(_token), Main.context);
    }

    public static String retrieveApiToken() {

        return SecretKeysManager.decryptingData(StateManager.getString("apiLegacyAccess", Main.context));
    }

    public static void saveGeocodingToken(String _token) {

        StateManager.putString("geocodingAccess", SecretKeysManager.encryptedData(_token), Main.context);
    }

    public static String retrieveGeocodingToken() {

        return SecretKeysManager.decryptingData(StateManager.getString("geocodingAccess", Main.context));
    }

    public static void saveApiHistoryToken(String _token) {

        StateManager.putString("apiHistoryAccess", SecretKeysManager.encryptedData(_token), Main.context);
    }

    public static String retrieveApiHistoryToken() {

        return SecretKeysManager.decryptingData(StateManager.getString("apiHistoryAccess", Main.context));
    }

    public static void setCurrentDrivingSectionId(String id) {

        StateManager.putString("CurrentDrivingSection", SecretKeysManager.encryptedData(id), Main.context);
    }

    public static String getCurrentDrivingSectionId() {

        return SecretKeysManager.decryptingData(StateManager.getString("CurrentDrivingSection", Main.context));
    }

    /**
     * Rebuilds a payload from the gps.* keys written by saveLastKnownLocation. alertType and
     * messageType are not stored, so the result always carries AlertType.None and
     * MessageTypes.GPS. Every other field is overwritten by a StateManager read, so before any
     * save the values come from StateManager's defaults, not from the initializers in
     * GpsDataPayload.
     */
    public static GpsDataPayload getLastKnownLocation() {
        final GpsDataPayload gpsDataPayload = new GpsDataPayload();

        gpsDataPayload.generatedTimeAsEpoch = StateManager.getLong("gps.generatedTimeAsEpoch", Main.context);
        gpsDataPayload.messageTimeAsEpoch = StateManager.getLong("gps.messageTimeAsEpoch", Main.context);

        // lat and lng are rebuilt from the raw bit pattern written with Double.doubleToLongBits,
        // which restores the exact double. For example, -34.6 round-trips unchanged, and a stored
        // long of 0 decodes to 0.0.
        gpsDataPayload.lat = Double.longBitsToDouble(StateManager.getLong("gps.lat", Main.context));
        gpsDataPayload.lng = Double.longBitsToDouble(StateManager.getLong("gps.lng", Main.context));

        gpsDataPayload.speed = StateManager.getFloat("gps.speed", Main.context);

        gpsDataPayload.accuracy = StateManager.getFloat("gps.accuracy", Main.context);
        gpsDataPayload.accuracyTag = StateManager.getString("gps.accuracyTag", Main.context);

        // Altitude was saved as a truncated long, so a saved 25.9 comes back as 25.0 and a saved
        // -3.7 comes back as -3.0.
        gpsDataPayload.altitude = StateManager.getLong("gps.altitude", Main.context);
        gpsDataPayload.batteryPercentage = StateManager.getFloat("gps.batteryPercentage", Main.context);
        gpsDataPayload.hasBearing = StateManager.getBoolean("gps.hasBearing", Main.context);
        gpsDataPayload.bearing = StateManager.getFloat("gps.bearing", Main.context);
        gpsDataPayload.bearingAccuracyDegrees = StateManager.getFloat("gps.bearingAccuracyDegrees", Main.context);
        gpsDataPayload.provider = StateManager.getString("gps.provider", Main.context);
        gpsDataPayload.speedAccuracyMetersPerSecond = StateManager.getFloat("gps.speedAccuracyMetersPerSecond", Main.context);
        gpsDataPayload.verticalAccuracyMeters = StateManager.getFloat("gps.verticalAccuracyMeters", Main.context);
        gpsDataPayload.detectedActivity = StateManager.getInt("gps.detectedActivity", Main.context);
        gpsDataPayload.wasCurving = StateManager.getBoolean("gps.wasCurving", Main.context);

        return gpsDataPayload;
    }

    /**
     * Writes every field that getLastKnownLocation reads, under the same gps.* keys; alertType and
     * messageType are not saved.
     */
    public static void saveLastKnownLocation(GpsDataPayload location) {

        StateManager.putLong("gps.generatedTimeAsEpoch", location.generatedTimeAsEpoch, Main.context);
        StateManager.putLong("gps.messageTimeAsEpoch", location.messageTimeAsEpoch, Main.context);

        // Doubles are kept as their 64-bit pattern in a long, because this class stores numbers
        // only in long, int and float slots, and a float would drop digits of a coordinate.
        StateManager.putLong("gps.lat", Double.doubleToLongBits(location.lat), Main.context);
        StateManager.putLong("gps.lng", Double.doubleToLongBits(location.lng), Main.context);

        StateManager.putFloat("gps.speed", location.speed, Main.context);
        StateManager.putFloat("gps.accuracy", location.accuracy, Main.context);
        // accuracyTag may still hold its null default from GpsDataPayload, and it is passed to
        // putString as-is.
        StateManager.putString("gps.accuracyTag", location.accuracyTag, Main.context);

        // The cast truncates toward zero, so any fractional part of the altitude is lost.
        StateManager.putLong("gps.altitude", (long) location.altitude, Main.context);
        StateManager.putFloat("gps.batteryPercentage", location.batteryPercentage, Main.context);
        StateManager.putBoolean("gps.hasBearing", location.hasBearing, Main.context);
        StateManager.putFloat("gps.bearing", location.bearing, Main.context);
        StateManager.putFloat("gps.bearingAccuracyDegrees", location.bearingAccuracyDegrees, Main.context);
        StateManager.putString("gps.provider", location.provider, Main.context);
        StateManager.putFloat("gps.speedAccuracyMetersPerSecond", location.speedAccuracyMetersPerSecond, Main.context);
        StateManager.putFloat("gps.verticalAccuracyMeters", location.verticalAccuracyMeters, Main.context);
        StateManager.putInt("gps.detectedActivity", location.detectedActivity, Main.context);
        StateManager.putBoolean("gps.wasCurving", location.wasCurving, Main.context);
    }

    public static int getLastDetectedActivityType() {
        return StateManager.getInt("LastDetectedActivity", Main.context);
    }

    public static void saveLastDetectedActivityType(int activityType) {

        StateManager.putInt("LastDetectedActivity", activityType, Main.context);
    }

    public static void saveLastStillStateEnteringTime(long time) {

        StateManager.putLong("LastStillStateEnteringTime", time, Main.context);
    }

    /**
     * Returns how long the device has been still, measured from the time saved by
     * saveLastStillStateEnteringTime, so now must use the same clock and unit as that saved time.
     * A stored 0 means no entering time was recorded and yields 0. Otherwise, with a saved 4000
     * and now 10000, the result is 6000. A now earlier than the saved time gives a negative
     * result.
     */
    public static long getStillStateElapsedTime(long now) {

        if (StateManager.getLong("LastStillStateEnteringTime", Main.context) == 0)
            return 0;

        return (now - StateManager.getLong("LastStillStateEnteringTime", Main.context));
    }
}
