/*
 * Registers a lead. The me method copies six fields of a Lead into name/value pairs and posts them
 * to the "me" endpoint of the "leads" resource through a new HttpTask. Renewed tokens go to the
 * refresh listener before the deserialized Response<JsonNode> reaches the caller. An HttpError
 * goes only to the error listener and never to the callback.
 */
package com.lw.plsapidal.model.queries;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Lead;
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

public class QLeads extends Query {

    public QLeads(String access_token, String refresh_token, String skin, Context context, OnHttpErrorListener onHttpErrorListener, OnRefreshTokenListener onRefreshTokenListener) {
        super(access_token, refresh_token, skin, context, "leads", onHttpErrorListener, onRefreshTokenListener);
    }

    public void me(Lead lead, final SimpleCallback<Response<JsonNode>> callback) {

        List<NameValuePair> parameters = new ArrayList<>();
        // Fields are read straight from the Lead, so a null lead throws NullPointerException here
        // before any request starts; snake_case fields map onto camelCase parameter names, such as
        // first_name to "firstName".
        parameters.add(new BasicNameValuePair("firstName", lead.first_name));
        parameters.add(new BasicNameValuePair("lastName", lead.last_name));
        parameters.add(new BasicNameValuePair("countryCode", lead.country_code));
        parameters.add(new BasicNameValuePair("documentNumber", lead.document_number));
        parameters.add(new BasicNameValuePair("phoneNumber", lead.phone_number));
        parameters.add(new BasicNameValuePair("email", lead.email));

        // No body is given to the task, so the lead travels only in these parameters.
        HttpTask httpTask = new HttpTask(accessToken, refreshToken, null);
        httpTask.execute(apiUrl, "POST", "me", parameters, new Callback<ProxyResponse, HttpError>() {
            @Override
            public void done(ProxyResponse proxyResponse) {
                if (proxyResponse.auth != null) {
                    onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
                }

                // A missing body produces a new empty Response instead of null, so the callback
                // still receives an object.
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
