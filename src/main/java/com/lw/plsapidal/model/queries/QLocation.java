/*
 * Runs geographic lookups on the "location" resource: a text address search, two reverse lookups
 * from a LatLng point, and a fetch of road segments inside a latitude/longitude box. All run as
 * GET requests through a new HttpTask with the current tokens. Each success handler forwards
 * renewed credentials to the refresh listener before calling back. The methods differ in how the
 * body becomes a result. Three use Mapper with a typed Response. getAddressComplete parses the raw
 * JSON tree itself. getRoadSegments returns a bare Collection that is null when there is no body.
 * Failures go only to the error listener.
 */
package com.lw.plsapidal.model.queries;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.AddressLocation;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.RoadSegmentResponse;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.HttpTask;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.plsapidal.rest.ProxyResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QLocation extends Query {

    //region Constructors

    public QLocation(String access_token, String refresh_token, String skin, Context context, OnHttpErrorListener onHttpErrorListener, OnRefreshTokenListener onRefreshTokenListener) {
        super(access_token, refresh_token, skin, context, "location", onHttpErrorListener, onRefreshTokenListener);
    }
    //endregion

    //region Geosearch

    public void searchAddress(String search, final SimpleCallback<Response<Collection<AddressLocation>>> callback) {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("address", search));
        // Page and page size are fixed strings, so this method always asks for the same single
        // page of at most ten matches and a caller cannot reach further results through it.
        parameters.add(new BasicNameValuePair("page", "0"));
        parameters.add(new BasicNameValuePair("pageSize", "10"));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "addresses", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<Collection<AddressLocation>> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<AddressLocation>>>() {
                }) : new Response<Collection<AddressLocation>>());
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    public void getAddress(LatLng location, final SimpleCallback<Response<JsonNode>> callback) {
        List<NameValuePair> parameters = new ArrayList<>();
        // Coordinates go out as "lat" and "lng" in Java's double text form, so 4.6 becomes "4.6";
        // getAddressComplete uses the longer names "latitude" and "longitude" for its own
        // endpoint.
        parameters.add(new BasicNameValuePair("lat", String.valueOf(location.latitude)));
        parameters.add(new BasicNameValuePair("lng", String.valueOf(location.longitude)));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "address", parameters, new Callback<ProxyResponse, HttpError>() {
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

    public void getAddressComplete(LatLng location, final SimpleCallback<Response<JsonNode>> callback) {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("latitude", String.valueOf(location.latitude)));
        parameters.add(new BasicNameValuePair("longitude", String.valueOf(location.longitude)));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "reverse-geocoding", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                // Starts from an empty Response, so the callback still fires with an object when
                // the body is missing or cannot be parsed.
                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // The whole body, not a field inside it, becomes response.value, so the
                        // caller gets the server's JSON tree as is instead of a Response envelope
                        // decoded by Mapper.
                        JsonNode jsonNode = mapper.readTree(proxyResponse.content);

                        response.value = jsonNode;
                        // error is set to null only after the tree is read; on a failed parse the
                        // fresh Response is left as constructed.
                        response.error = null;
                    } catch (IOException e) {
                        // A parse failure is only printed; the empty Response still goes to the
                        // callback, so through this path a caller cannot tell it apart from a
                        // missing body.
                        e.printStackTrace();
                    }
                }

                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }
    //endregion

    /**
     * Obtiene segmentos de vía para mostrar sobre el mapa
     * @param minLongitude Extremo izquierdo de la región
     * @param maxLongitude Extremo derecho de la región
     * @param minLatitude Extremo inferior de la región
     * @param maxLatitude Extremo superior de la región
     */
    public void getRoadSegments(double minLongitude, double maxLongitude, double minLatitude, double maxLatitude, final SimpleCallback<Collection<RoadSegmentResponse>> callback) {
        // The four bounds go out as decimal text; a box from longitude -74.2 to -74.0 and latitude
        // 4.5 to 4.8 sends minLongitude "-74.2", maxLongitude "-74.0", minLatitude "4.5" and
        // maxLatitude "4.8", and no check here enforces min below max.
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("minLongitude", String.valueOf(minLongitude)));
        parameters.add(new BasicNameValuePair("maxLongitude", String.valueOf(maxLongitude)));
        parameters.add(new BasicNameValuePair("minLatitude", String.valueOf(minLatitude)));
        parameters.add(new BasicNameValuePair("maxLatitude", String.valueOf(maxLatitude)));

        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "GET", "road-segments", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                // The body is read as a bare Collection with no Response wrapper, and a missing
                // body gives null, so the callback must cope with a null argument.
                Collection<RoadSegmentResponse> response = (proxyResponse.content != null ? Mapper.Deserialize(proxyResponse.content, new TypeReference<Collection<RoadSegmentResponse>>() {
                }) : null);
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

}
