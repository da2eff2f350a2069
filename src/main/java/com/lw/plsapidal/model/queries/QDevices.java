/*
 * Sends device queries and commands to a remote REST API, one public method per endpoint, and
 * hands each decoded reply to a callback supplied by the caller. Every method builds a list of
 * name/value parameters, creates a new HttpTask with the stored access and refresh tokens, and
 * runs it against either the devices base URL or the history base URL. Both base URLs come from
 * the skin given to the constructor. On success the anonymous Callback first passes any auth pair
 * carried by the reply to the refresh listener, then decodes the content into a Response for the
 * caller. On failure only the shared HttpError listener is told, and the method's own callback is
 * not invoked.
 */
package com.lw.plsapidal.model.queries;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.core.Url;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.DeviceAlert;
import com.lw.plsapidal.model.entities.DistributionChannel;
import com.lw.plsapidal.model.entities.Error;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.TraceEvent;
import com.lw.plsapidal.model.entities.Trip;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.plsapidal.model.entities.payload.NotificationPayload;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.HttpTask;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.plsapidal.rest.ProxyResponse;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One instance holds one auth pair, one skin and one pair of listeners, and every request made
 * through it uses them. Requests are independent of each other: no method reads state written by
 * another, so they can be issued in any order.
 */
public class QDevices {
    /**
     * Assigned only in the constructors and passed to each new HttpTask. A refreshed pair
     * delivered to onRefreshTokenListener is not written back here, so later calls on the same
     * instance still send these values.
     */
    private String accessToken;
    /**
     * Sent alongside the access token to every HttpTask; like it, it is fixed for the life of the
     * instance.
     */
    private String refreshToken;
    /**
     * Receives the HttpError of every failed request in this class. It is dereferenced without a
     * null check in each error handler, so a null listener makes any HTTP failure end in a
     * NullPointerException.
     */
    private OnHttpErrorListener onHttpErrorListener;
    /**
     * May be null; every done handler checks it before use and then silently drops the auth pair.
     */
    private OnRefreshTokenListener onRefreshTokenListener;
    private Context context;
    /**
     * Base for almost all endpoints. Some methods use it unchanged, some append "/v1/", and
     * getAlertsOverview appends "/".
     */
    private String apiUrl;
    /**
     * Base used only by getPushNotifications; it is built the same way as apiUrl but from a
     * different template.
     */
    private String apiHistory;

    /**
     * This constructor leaves onRefreshTokenListener null, so the done handlers do not pass on a
     * new auth pair.
     */
    public QDevices(String accessToken,
                    String refreshToken,
                    String skin,
                    Context context,
                    OnHttpErrorListener onHttpErrorListener){

        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.onHttpErrorListener = onHttpErrorListener;
        this.context = context;
        // String.replace swaps every "{skin}" in the template, not just the first. With skin
        // "abc", each "{skin}" becomes "abc/devices/", so the device path is fixed here once
        // rather than in each request.
        this.apiUrl = Url.API.replace("{skin}",skin + "/devices/");
        this.apiHistory = Url.HISTORY_API.replace("{skin}", skin + "/devices/");
    }

    /**
     * Same setup as the other constructor, plus the listener that receives any new auth pair
     * returned by the server.
     */
    public QDevices(String accessToken,
                    String refreshToken,
                    String skin,
                    Context context,
                    OnHttpErrorListener onHttpErrorListener,
                    OnRefreshTokenListener onRefreshTokenListener){

        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.onHttpErrorListener = onHttpErrorListener;
        this.onRefreshTokenListener = onRefreshTokenListener;
        this.context = context;
        this.apiUrl = Url.API.replace("{skin}",skin + "/devices/");
        this.apiHistory = Url.HISTORY_API.replace("{skin}", skin + "/devices/");
    }

    /**
     * Fetches the device identified by imei, with culture sent as a second query parameter. The
     * reply is decoded into the concrete Device subclass the server names, not into the base type.
     */
    public void getMe(String imei,
                      String culture,
                      final SimpleCallback<Response<Device>> complete){

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));
        parameters.add(new BasicNameValuePair("culture", culture));

        // A new HttpTask is created for each call, so no task object is reused between requests.
        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // MessageFormat inserts apiUrl in place of {0}, so the base becomes apiUrl followed by
        // "/v1/". For example, a base ending in "devices/" is sent as ending in "devices//v1/".
        // "me" and the parameter list are passed separately from that base.
        httpTask.execute(MessageFormat.format("{0}/v1/",apiUrl),"GET","me",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                // Runs before any decoding, so the new auth pair reaches the listener even if
                // reading the body later throws.
                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                // Returned as is when the body is null, so the caller then gets a Response whose
                // error and value were never set here.
                Response<Device> response = new Response<Device>();
                if (proxyResponse.content != null) {
                    // The body is read into a tree first because the concrete type of "value" is
                    // only known after looking inside it.
                    JsonNode jsonNode = Mapper.Deserialize(proxyResponse.content, new TypeReference<JsonNode>() { });
                    // The "error" member is decoded before "value" is looked at; an error reply
                    // therefore never reaches the type dispatch below.
                    response.error = Mapper.Deserialize(jsonNode.get("error").toString(), new TypeReference<Error>() { });
                    // Early exit hands over a Response with only error set; value stays unset, and
                    // complete is called exactly once on this path too.
                    if (response.error != null) {
                        complete.done(response);
                        return;
                    }
                    // The concrete device class is chosen from the "_type" field of the value
                    response.value = Mapper.Deserialize(jsonNode.get("value").toString(), Device.getDeviceTypeReference(jsonNode.get("value").get("_type").asText()));
                }
                // Reached both when the body was null and after a successful typed decode.
                complete.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                // On transport or HTTP failure only the shared listener hears about it; complete
                // is never called, so callers waiting on it must also watch onHttpErrorListener.
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Requests one page of trip summaries for a device; page and pageSize are sent as decimal
     * strings, e.g. page 2 and pageSize 20 become "2" and "20". No range check is made here, so
     * zero or negative values go to the server unchanged.
     */
    public void getTripsOverview(String imei,
                          int page,
                          int pageSize,
                          final SimpleCallback<Response<Collection<Trip>>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));
        parameters.add(new BasicNameValuePair("page", String.valueOf(page)));
        parameters.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // Uses the same "/v1/" base as getMe, unlike most methods below, which send apiUrl
        // unchanged.
        httpTask.execute(MessageFormat.format("{0}/v1/",apiUrl),"GET","tripsoverview",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<Collection<Trip>> response = new Response<Collection<Trip>>();
                if (proxyResponse.content != null) {
                    // The whole envelope, error and value together, is decoded in one step into
                    // the generic Response type. The default object built above is replaced
                    // whenever a body exists.
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<Trip>>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Pages through a device's latest alerts with the same imei, page and pageSize parameters as
     * getTripsOverview.
     */
    public void getAlertsOverview(String imei, int page, int pageSize, final SimpleCallback<Response<Collection<DeviceAlert>>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));
        parameters.add(new BasicNameValuePair("page", String.valueOf(page)));
        parameters.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // Here the pattern is "{0}/", so the base is apiUrl plus a single "/" with no version
        // segment.
        httpTask.execute(MessageFormat.format("{0}/",apiUrl),"GET","lastalerts",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<Collection<DeviceAlert>> response = new Response<Collection<DeviceAlert>>();
                if (proxyResponse.content != null) {
                    // The Trip-style envelope decode is reused with DeviceAlert as the element
                    // type; no per-item type selection happens here.
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<DeviceAlert>>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Asks which commands the device accepts. The value is left as a raw JsonNode, so the caller
     * reads the structure itself.
     */
    public void getSupportedCommands(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // apiUrl is passed with no suffix, unlike the three methods above.
        httpTask.execute(apiUrl,"GET","supportedcommands",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    // Decoding into Response<JsonNode> keeps error typed while value stays an
                    // untyped tree.
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Reads the result of the last open-doors command for the device; only imei is sent.
     */
    public void getLastOpenDoorsCommandResult(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // A GET that only reads a stored result; nothing is sent to the device by this call.
        httpTask.execute(apiUrl,"GET","lastopendoorscommandresult",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Same request shape as getLastOpenDoorsCommandResult, for the immobilize command's last
     * result.
     */
    public void getLastImmobilizeCommandResult(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // The endpoint name is passed verbatim; the server path must match it exactly.
        httpTask.execute(apiUrl,"GET","lastinmobilizecommandresult",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Reads the last deimmobilize result; it differs from getLastImmobilizeCommandResult only in
     * the endpoint name.
     */
    public void getLastDeimmobilizeCommandResult(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","lastdeinmobilizecommandresult",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * The value comes back as a JsonNode, not a boolean, so the caller must pull the flag out of
     * the tree and handle a missing value itself.
     */
    public void isImmobilized(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","inmobilizationflag",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Asks for the route between two points in time. date1, date2 and culture are passed through
     * as given, without parsing or checks, so their format is whatever the server expects.
     */
    public void getHistoryRoute(String imei, String date1, String date2, String culture, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));
        parameters.add(new BasicNameValuePair("date1", date1));
        parameters.add(new BasicNameValuePair("date2", date2));
        parameters.add(new BasicNameValuePair("culture", culture));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","historyroute",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Sends a correction for the device odometer as a POST.
     */
    public void patchAutomotorOdometer(String imei, Double patch, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));
        // String.valueOf on a Double gives its decimal text, e.g. 1234.5 becomes "1234.5" and 100
        // becomes "100.0". A null Double goes through String.valueOf(Object) and is sent as the
        // text "null".
        parameters.add(new BasicNameValuePair("patch", String.valueOf(patch)));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // POST is used while the parameters are still passed as a name/value list, as the GET
        // calls do.
        httpTask.execute(apiUrl,"POST","odometerpatch",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Reads the result of the last location-request command for the device; only imei is sent.
     */
    public void getLastRequestLocationCommandResult(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // Unlike the other command-result endpoints, this name has no "last" prefix.
        httpTask.execute(apiUrl,"GET","requestlocationcommandresult",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Fetches the distribution channel record for a device, decoded into a typed
     * DistributionChannel.
     */
    public void getDistributionChannel(String imei, final SimpleCallback<Response<DistributionChannel>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","distributionchannel",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<DistributionChannel> response = new Response<DistributionChannel>();
                if (proxyResponse.content != null) {
                    // The only imei-only query in this class whose value is a named entity rather
                    // than a JsonNode or String.
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<DistributionChannel>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Reads the device's current odometer as an untyped value; compare patchAutomotorOdometer,
     * which writes a correction.
     */
    public void getCurrentOdometer(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","currentodometer",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Fetches the maintenance schedule settings for a device; the value is a raw tree the caller
     * must interpret.
     */
    public void getMaintenanceScheduleSettings(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","maintenanceschedulesettings",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Fetches live information for a device. Besides imei, a time zone offset is always sent.
     */
    public void getOnlineInfo(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));
        // The offset is a fixed literal, not taken from the caller, the Context or the device
        // clock, so every call sends the same value.
        parameters.add(new BasicNameValuePair("timeZoneOffset", "-5"));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","onlineinfo",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Turns safe parking on or off for a device with a POST to the same endpoint name that
     * getSafeParkingStatus reads with GET.
     */
    public void setSafeParkingStatus(String imei, Boolean status, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));
        // status is a boxed Boolean. Unboxing it in the conditional throws NullPointerException
        // for null before any request is made; true is sent as "1" and false as "0".
        parameters.add(new BasicNameValuePair("status", status ? "1" : "0"));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"POST","safeparkingactivationstatus",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Reads the current safe-parking setting. It shares the endpoint name with
     * setSafeParkingStatus, so only the verb separates the read from the write.
     */
    public void getSafeParkingStatus(String imei, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","safeparkingactivationstatus",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Requests a trace-event token for a device. The value is decoded as a String inside the usual
     * Response envelope.
     */
    public void getTraceeventToken(String imei, final SimpleCallback<Response<String>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","traceeventtoken",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<String> response = new Response<String>();
                if (proxyResponse.content != null) {
                    // Decoding into Response<String> means a JSON string value arrives here
                    // without quotes.
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<String>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Looks up a trace event by token instead of by imei, so the caller must already hold a token;
     * no imei is sent.
     */
    public void getTraceevent(String token, final SimpleCallback<Response<TraceEvent>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("token", token));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // Same apiUrl base and GET verb as the imei-based queries, with token as the only
        // parameter.
        httpTask.execute(apiUrl,"GET","traceevent",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<TraceEvent> response = new Response<TraceEvent>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<TraceEvent>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Asks for a short link for a position; no device identifier is sent.
     */
    public void getPositionViewerShortUrl(double lat, double lng, final SimpleCallback<Response<String>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        // String.valueOf(double) uses Java's shortest round-trip form. 4.6 becomes "4.6", but
        // magnitudes below 0.001 switch to scientific notation, so 0.0001 is sent as "1.0E-4".
        parameters.add(new BasicNameValuePair("lat", String.valueOf(lat)));
        parameters.add(new BasicNameValuePair("lng", String.valueOf(lng)));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"GET","positionviewershorturl",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<String> response = new Response<String>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<String>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Creates a trace-event request for a device at a given position with a validity time, sent as
     * a POST.
     */
    public void traceEventRequest(String imei, int validityTime, double latitude, double longitude, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("imei", imei));
        // validityTime is sent as a plain decimal integer, e.g. 30 becomes "30". No unit
        // conversion or range check happens here.
        parameters.add(new BasicNameValuePair("validityTime", String.valueOf(validityTime)));
        parameters.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
        parameters.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"POST","traceeventrequest",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Cancels by token with a POST; like getTraceevent, it sends no imei.
     */
    public void traceEventCancellation(String token, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("token", token));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiUrl,"POST","traceeventcancellation",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }

    /**
     * Pages through push notifications for an installation and user, filtered by type. It is the
     * only method that uses the history base.
     */
    public void getPushNotifications(String installationId, String userId, int page, int pageSize, int types[], final SimpleCallback<Response<Collection<NotificationPayload>>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("installationId", installationId));
        parameters.add(new BasicNameValuePair("userId", userId));
        parameters.add(new BasicNameValuePair("page", String.valueOf(page)));
        parameters.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
        // Adds one "notificationTypes" pair per array element, so {1, 3} sends the name twice,
        // with "1" and "3", in array order. An empty array sends no filter pair, and a null array
        // throws NullPointerException here before any request.
        for (int type:types)
            parameters.add(new BasicNameValuePair("notificationTypes", String.valueOf(type)));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        httpTask.execute(apiHistory,"GET","pushnotificactions",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<Collection<NotificationPayload>> response = new Response<Collection<NotificationPayload>>();
                if (proxyResponse.content != null) {
                    // As in getMe, the body is read as a tree because each item's concrete payload
                    // class is chosen from its own content.
                    JsonNode jsonNode = Mapper.Deserialize(proxyResponse.content, new TypeReference<JsonNode>() { });
                    // The error member is checked before value, and a decoded error ends the
                    // handler early with value unset.
                    response.error = Mapper.Deserialize(jsonNode.get("error").toString(), new TypeReference<Error>() { });
                    if (response.error != null) {
                        callback.done(response);
                        return;
                    }
                    // value is set to an empty Collection before the null check, so a reply whose
                    // value is JSON null still yields a non-null collection with nothing added.
                    response.value = new Collection<NotificationPayload>();
                    // Jackson's asText returns "null" for a JSON null node and an empty string for
                    // an object node, so this test passes for an object value and skips only a
                    // literal null.
                    if (!jsonNode.get("value").asText().equals("null")){
                        // total is copied from the server and is not recomputed from the items
                        // added below.
                        response.value.total = jsonNode.get("value").get("total").asInt();
                        // Each item is deserialized into the payload class matching its "type"
                        for(JsonNode jn : (ArrayNode)jsonNode.get("value").get("items")){
                            // get("type").toString() keeps JSON formatting: a numeric type 3
                            // yields "3", while a text type would keep its quotes. The lookup key
                            // is that exact text.
                            NotificationPayload notificationPayload = Mapper.Deserialize(jn.toString(), NotificationPayload.getNotificationTypeReference(jn.get("type").toString()));
                            // Items are appended in the order the server's array lists them.
                            response.value.items.add(notificationPayload);
                        }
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

    /**
     * Fetches CAN bus history for a device between two points in time. userId is a long sent as
     * decimal text, e.g. 42 becomes "42".
     */
    public void getHistoryDeviceCanbus(long userId, String imei, String from, String to, final SimpleCallback<Response<JsonNode>> callback){
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("userId", String.valueOf(userId)));
        parameters.add(new BasicNameValuePair("imei", imei));
        parameters.add(new BasicNameValuePair("from", from));
        // from and to are forwarded unchanged, so their format and order are the caller's
        // responsibility.
        parameters.add(new BasicNameValuePair("to", to));

        HttpTask httpTask = new HttpTask(accessToken,refreshToken, null);
        // Sent to apiUrl, not apiHistory, even though this call returns history.
        httpTask.execute(apiUrl,"GET","historydevicecanbus",parameters,new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {

                if (proxyResponse.auth != null && onRefreshTokenListener != null){
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                Response<JsonNode> response = new Response<JsonNode>();
                if (proxyResponse.content != null) {
                    response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>() { });
                }
                callback.done(response);
            }

            @Override
            public void error(HttpError httpError) {
                onHttpErrorListener.onHttpError(httpError);
            }
        });
    }
}
