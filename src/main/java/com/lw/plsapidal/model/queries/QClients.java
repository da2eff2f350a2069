/*
 * Wraps three "clients" endpoints of the remote API as asynchronous calls: a POST that files an
 * installation order, a GET for the account status of the user fixed at construction, and a POST
 * that creates a map marker. Each method packs its arguments into name/value pairs and hands them,
 * with the current access and refresh tokens, to a new HttpTask. The task answers through a
 * Callback with either a ProxyResponse or an HttpError. On success any renewed credentials go to
 * the shared refresh listener and the body becomes a typed Response for the caller. On failure
 * only the shared error listener is told.
 */
package com.lw.plsapidal.model.queries;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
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

public class QClients extends Query {

    /**
     * Account id sent by getClientStatus; the other two methods take their ids as arguments
     * instead of reading this field.
     */
    private String userId;

    public QClients(String access_token, String refresh_token, String userId, String skin, Context context, OnHttpErrorListener onHttpErrorListener, OnRefreshTokenListener onRefreshTokenListener) {
        // Passes "clients" as the resource segment to the Query constructor; the tokens, apiUrl
        // and listeners read by the methods below come from Query, not from fields declared in
        // this class.
        super(access_token, refresh_token, skin, context, "clients", onHttpErrorListener, onRefreshTokenListener);
        this.userId = userId;
    }

    /**
     * Solicitud de instalación
     *
     * @param contactName           Nombre del contacto
     * @param contactPhone          Teléfono del contacto
     * @param contactDocumentNumber Documento de identidad del contacto
     * @param code                  Codigo del equipo que se va a instalar
     * @param callback              Respuesta al llamado
     */
    public void requestInstallationOrder(String adminId, String modelAlias, String sellerId, String businessId,
                                         long clientId, String contactName, String contactPhone,
                                         String contactDocumentNumber, String code, final SimpleCallback<Response<JsonNode>> callback) {
        List<NameValuePair> parameters = new ArrayList<>();
        // The server's "userId" field carries the clientId argument, while adminId goes out as
        // "adminUserId"; the long is written as decimal text, so 42 becomes "42".
        parameters.add(new BasicNameValuePair("userId", String.valueOf(clientId)));
        parameters.add(new BasicNameValuePair("adminUserId", adminId));
        parameters.add(new BasicNameValuePair("modelAlias", modelAlias));
        parameters.add(new BasicNameValuePair("sellerId", sellerId));
        parameters.add(new BasicNameValuePair("businessId", businessId));
        parameters.add(new BasicNameValuePair("contactName", contactName));
        parameters.add(new BasicNameValuePair("contactPhone", contactPhone));
        parameters.add(new BasicNameValuePair("contactDocumentNumber", contactDocumentNumber));
        parameters.add(new BasicNameValuePair("code", code));

        // A fresh HttpTask is built for every call; its third argument is null here, where
        // QCommands.sendCommand passes serialized JSON.
        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "POST", "installationorder", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                // New credentials are handed on before callback.done, so they are stored before
                // the caller acts on the result.
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                // An absent body yields a new empty Response instead of null, so the callback
                // always receives an object. The anonymous TypeReference subclass carries the full
                // generic type Response<JsonNode>, which a plain class literal cannot express.
                Response<JsonNode> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() {
                }) : new Response<JsonNode>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                // The caller's callback is not invoked on failure; code waiting on it must also
                // watch this listener to learn that the request ended.
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Obtiene el estado de la cuenta.
     *
     * @param callback Respuesta al llamado
     */
    public void getClientStatus(final SimpleCallback<Response<Integer>> callback) {

        List<NameValuePair> parameters = new ArrayList<>();
        // Reads the userId stored at construction rather than an argument, so every status request
        // from one QClients instance is for the same account.
        parameters.add(new BasicNameValuePair("userId", userId));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "accountstatus", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                // The payload is read as an Integer wrapped in Response; the meaning of each
                // number is defined by the server, and an absent body gives an empty Response.
                Response<Integer> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Integer>>() {
                }) : new Response<Integer>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }


    /**
     * Crea un nuevo marcador
     *
     * @param callback Respuesta al llamado
     */
    public void addMarker(long userId, long clientId, String name, String category, Double latitude, Double longitude,
                          Integer zoneRadiusOnMeters, Integer colorNumber, final SimpleCallback<Response<JsonNode>> callback) {

        List<NameValuePair> parameters = new ArrayList<>();
        // Both ids are longs, so they always go out as plain decimal digits.
        parameters.add(new BasicNameValuePair("userId", String.valueOf(userId)));
        parameters.add(new BasicNameValuePair("clientId", String.valueOf(clientId)));
        parameters.add(new BasicNameValuePair("name", name));
        parameters.add(new BasicNameValuePair("category", category));
        // String.valueOf on a boxed Double or Integer returns the text "null" when the argument is
        // null, so a missing latitude, longitude, radius or color is sent as that word rather than
        // left out.
        parameters.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
        parameters.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
        parameters.add(new BasicNameValuePair("zoneRadiusOnMeters", String.valueOf(zoneRadiusOnMeters)));
        parameters.add(new BasicNameValuePair("colorNumber", String.valueOf(colorNumber)));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "POST", "marker", parameters, new Callback<ProxyResponse, HttpError>() {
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
