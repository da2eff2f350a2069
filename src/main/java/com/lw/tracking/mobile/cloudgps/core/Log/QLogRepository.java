/*
 * Sends one batch of serialized log lines to the server as a POST form that carries
 * AppStateManager.retrieveImei() under "imei" and the batch text under "sentence". The reply
 * becomes a Response<JsonNode> for the caller's callback. Any credentials in the reply go to the
 * refresh-token listener first.
 */
package com.lw.tracking.mobile.cloudgps.core.Log;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.Query;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.HttpTask;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.plsapidal.rest.ProxyResponse;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QLogRepository extends Query {

    public QLogRepository(String accessToken, String refreshToken, String userSkin, Context context, OnHttpErrorListener onHttpErrorListener, OnRefreshTokenListener onRefreshTokenListener) {
        // Passes the tokens, skin, context and both listeners to Query together with a fixed
        // string; apiUrl, accessToken and refreshToken below are not declared in this class.
        super(accessToken, refreshToken, userSkin, context, "driverassistance", onHttpErrorListener, onRefreshTokenListener);
    }

    public void logCreationRequest(String sentence, final SimpleCallback<Response<JsonNode>> callback) {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("imei", AppStateManager.retrieveImei()));
        params.add(new BasicNameValuePair("sentence", sentence));

        // The request goes to apiUrl with the action "logcreationrequest" and carries the current
        // access and refresh tokens.
        new HttpTask(this.accessToken, this.refreshToken, null).execute(
                this.apiUrl, "POST", "logcreationrequest", params, new Callback<ProxyResponse, HttpError>() {

                    @Override
                    public void done(ProxyResponse proxyResponse) {
                        // Refreshed credentials are handed on before the caller's callback runs.
                        if (proxyResponse.auth != null) {
                            onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                        }

                        // With no content, the caller gets a newly built Response rather than a
                        // deserialized one.
                        Response<JsonNode> response = new Response<>();
                        if (proxyResponse.content != null) {
                            response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() {
                            });
                        }
                        callback.done(response);
                    }

                    @Override
                    public void error(HttpError httpError) {

                    }
                });
    }

}
