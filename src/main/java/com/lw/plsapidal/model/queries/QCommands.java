/*
 * Sends a command to a device. The DeviceCommand object is serialized to JSON with Gson and posted
 * to the "send-command" endpoint, with the user id and the client's web socket connection id as
 * parameters. Unlike its sibling queries it does not extend Query, so it keeps its own copies of
 * the tokens, listeners and base URL. On success, renewed credentials reach the refresh listener,
 * then the deserialized Response reaches the caller. On failure only the error listener hears
 * about it.
 */
package com.lw.plsapidal.model.queries;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.core.Url;
import com.lw.plsapidal.model.entities.DeviceCommand;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.HttpTask;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.plsapidal.rest.ProxyResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QCommands {

    private String accessToken;
    private String refreshToken;
    private OnHttpErrorListener onHttpErrorListener;
    private OnRefreshTokenListener onRefreshTokenListener;
    private Context context;

    private String apiUrl;
    private String apiAdmin;

    public QCommands(String access_token, String refresh_token, String skin, Context context, OnHttpErrorListener onHttpErrorListener, OnRefreshTokenListener onRefreshTokenListener) {
        this.accessToken = access_token;
        this.refreshToken = refresh_token;
        this.onHttpErrorListener = onHttpErrorListener;
        this.onRefreshTokenListener = onRefreshTokenListener;
        // Fills the "{skin}" placeholder with the skin followed by "/devices/", so skin "demo"
        // puts "demo/devices/" in its place; this apiUrl is what sendCommand hands to HttpTask.
        apiUrl = Url.API.replace("{skin}", skin + "/devices/");
        this.context = context;
    }

    public void sendCommand(String userId, String clientWebSocketConnectionId, DeviceCommand deviceCommand, final SimpleCallback<Response<JsonNode>> callback) {

        String content = null;
        Gson gson = new Gson();
        // The JSON text goes to HttpTask as its third argument, the slot the other queries leave
        // null; the two ids travel only as parameters.
        content = gson.toJson(deviceCommand);

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("userId", userId));
        parameters.add(new BasicNameValuePair("clientWebSocketConnectionId", clientWebSocketConnectionId));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, content);
        httpTask.execute(apiUrl, "POST", "send-command", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() {
                }) : new Response<JsonNode>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }
}
