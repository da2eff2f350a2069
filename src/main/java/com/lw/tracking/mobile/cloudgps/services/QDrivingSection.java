/*
 * Posts one device's driving-section data to the "devices" API as a JSON body that pairs the
 * device IMEI with the serialized payload. The constructor sets up the base query with the current
 * user skin and a token-refresh handler that stores new auth info through AuthenticationManager.
 * addDrivingSections builds an HttpTask from the query's tokens and sends a POST to the user's
 * "/driving-sections" path. On a reply it first passes on any refreshed auth, then hands the
 * caller a Response<JsonNode>. HTTP errors go only to the error listener, never to the caller's
 * callback.
 */
package com.lw.tracking.mobile.cloudgps.services;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.Query;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.HttpTask;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.ProxyResponse;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.DrivingSectionDataPayload;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QDrivingSection extends Query {

    public QDrivingSection(String authToken,
                           String refreshToken,
                           Context context,
                           OnHttpErrorListener onHttpErrorListener)
    {
        // Tokens refreshed for a replayed request are stored for the next requests.
        super(authToken, refreshToken, AppStateManager.getUserSkin(), context, "devices", onHttpErrorListener,
                auth -> AuthenticationManager.upsertAuthInfo(auth, context));
    }

    /*POSTS THE DRIVING SECTION DATA OF THIS DEVICE*/
    public void addDrivingSections(
            DrivingSectionDataPayload payload,
            final SimpleCallback<Response<JsonNode>> callback) {

        // No parameters are added; everything the request carries is in the JSON body built below.
        ArrayList parameters = new ArrayList<>();

        // The body is {"Imei": ..., "Data": ...}; the payload is turned into a Gson string and
        // parsed back into a JSONObject so it nests as an object instead of an escaped string. On
        // a JSONException the stack trace is printed and the partly built body is still sent.
        HttpTask task = new HttpTask(accessToken, refreshToken, new JSONObject() {
            {
                try {
                    put("Imei", AppStateManager.retrieveImei());
                    put("Data", new JSONObject(new Gson().toJson(payload)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.toString());

        // The user id is appended straight onto apiUrl, with no separator added here.
        task.execute(
                apiUrl + AppStateManager.getUserId(),
                "POST",
                "/driving-sections",
                parameters,
                new Callback<ProxyResponse, HttpError>() {
                    @Override
                    public void done(ProxyResponse response) {

                        // Refreshed tokens are stored before the callback runs, so any request the
                        // callback starts uses them.
                        if (response.auth != null)
                            onRefreshTokenListener.onRefreshToken(response.auth);

                        // Callers get an empty Response rather than null when the reply has no
                        // content.
                        Response<JsonNode> result =  new Response<JsonNode>();

                        if (response.content != null)
                            result =  Mapper.Deserialize(response.content, new TypeReference<Response<JsonNode>>() {});


                        callback.done(result);
                    }

                    @Override
                    public void error(HttpError error) {
                        // The caller's callback is not called on error, so code waiting on it must
                        // rely on the error listener.
                        onHttpErrorListener.onHttpError(error);
                    }
                });
    }
}
