/*
 * Gives the tests access to the Parse server's REST classes endpoint. find runs a where query and
 * returns its results array; update sends a JSON body with PUT to one object. Both go through
 * call, which opens the connection, sends the application id and a master key read from a file on
 * every call, writes any body, and returns the response text.
 */
package com.lw.tracking.mobile.cloudgps.account;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes Parse objects through the server's REST API with the master key, as the
 * backend's own tools would: what the app stored, seen from the server's side.
 */
final class ParseRest {

    private ParseRest() {
    }

    /**
     * The where clause is JSON, URL-encoded into the query string. The response's results array is
     * returned, and it is empty when nothing matches.
     */
    static JSONArray find(String className, String where) throws Exception {
        return new JSONObject(call("GET", "/classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null))
                .getJSONArray("results");
    }

    static void update(String className, String objectId, String json) throws Exception {
        call("PUT", "/classes/" + className + "/" + objectId, json);
    }

    /**
     * HttpURLConnection's getInputStream throws on an error status, so a failed request reaches
     * the caller as an IOException instead of a body.
     */
    private static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://parseapi.back4app.com" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "cloudgps-local");
        // The key file is read again on each call and trimmed, so a trailing newline never ends up
        // in the header.
        c.setRequestProperty("X-Parse-Master-Key",
                new String(Files.readAllBytes(Paths.get("stubs/server/run/master.key")), StandardCharsets.UTF_8).trim());
        // Only requests that carry a body switch to output mode; find passes null.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
