/*
 * Holds endpoint and access strings in static fields, which stay empty until init stores them.
 * Init then asks Google Play services to update the security provider asynchronously, so the
 * install may still be running after init returns.
 */
package com.lw.plsapidal.core;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.security.ProviderInstaller;

public final class Url {
    public static String API = "";
    public static String PARSE = "";
    public static String HISTORY_API = "";
    public static String UNSKINNED_API = "";
    public static String API_ACCESS = "";
    public static String GEOCODING_ACCESS = "";
    public static String API_HISTORY_ACCESS = "";

    public static void init(String api, String parse, String history, String unskinnedApi, String access, String geocodingAccess, String historyAccess, Context context) {
        API = api;
        PARSE = parse;
        HISTORY_API = history;
        UNSKINNED_API = unskinnedApi;
        API_ACCESS = access;
        GEOCODING_ACCESS = geocodingAccess;
        API_HISTORY_ACCESS = historyAccess;

        // Both install callbacks are empty, so success or failure does not affect the stored
        // strings or the caller.
        ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
            }
            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
            }
        });
    }
}
