/*
 * Runs one HTTPS request on an AsyncTask and reports it through a Callback. doInBackground picks a
 * routine by HTTP verb. That routine returns either a ProxyResponse, holding the raw body and the
 * request details, or an HttpError. On the UI thread, onPostExecute parses the body as a generic
 * Response envelope. Unparseable and Unauthorized bodies become errors. An Expired status triggers
 * an HttpAuthTask refresh and then a replay through a new HttpTask carrying the new
 * Authentication. Anything else reaches callback.done. An AsyncTask runs only once, which is why
 * the replay uses a fresh instance.
 */
package com.lw.plsapidal.rest;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.RequestStatus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<Object, Void, HttpTask.Response> {

	/**
	 * Must be non-null because every request routine calls equals on it. An empty string sends no
	 * Authorization header.
	 */
	private String accessToken;
	private String refreshToken;
	/**
	 * The constructor always overwrites this default. A non-null body, even "", sends POST
	 * requests as JSON instead of as a form.
	 */
	private String body = "";
 
	private Callback<ProxyResponse, HttpError> callback;
	
	public HttpTask(String accessToken, String refreshToken, String body) {
		super();
		
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.body = body;	
	}
	
	/**
	 * Passes four task arguments, so doInBackground uses a null Authentication.
	 */
	public void execute(String baseUrl, String method, String action, List<NameValuePair> params, Callback<ProxyResponse, HttpError> callback){
		this.callback = callback;
		execute(baseUrl, method, action, params);
	}
	
	/**
	 * Used only for the post-refresh replay. The fifth argument carries the new Authentication
	 * into the ProxyResponse, so query handlers can forward the new tokens.
	 */
	private void execute(String baseUrl, String method, String action, List<NameValuePair> params, Callback<ProxyResponse, HttpError> callback, Authentication auth){
		this.callback = callback;
		execute(baseUrl, method, action, params, auth);
	}
	
	@Override
	protected Response doInBackground(final Object... params) {
		
		// The argument count tells a first attempt (4) from a replay (5). The casts rely on the
		// two execute overloads supplying the list and the Authentication in these positions.
		if(params.length == 4){
			return executeHttpRequest(	String.valueOf(params[0]), 
			  		  					String.valueOf(params[1]), 
			  		  					String.valueOf(params[2]), 
			  		  					(List<NameValuePair>)params[3], 
			  		  					null);
		}else{
			return executeHttpRequest(	String.valueOf(params[0]), 
	  		  						  	String.valueOf(params[1]), 
	  		  						  	String.valueOf(params[2]), 
	  		  						  	(List<NameValuePair>)params[3], 
	  		  						  	(Authentication)params[4]);
		}
	}

	@Override
	protected void onPostExecute(final Response response) {
		
		// Transport failures and non-200 statuses are reported without looking at the body.
		if(response.httpError != null){
			callback.error(response.httpError);
			return;
		}
		
		// The body is parsed here only to read requestStatus; the query classes deserialize the
		// same content again into their own typed Response.
		com.lw.plsapidal.model.entities.Response<JsonNode> lwResponse = Mapper.Deserialize(response.proxyResponse.content, new TypeReference<com.lw.plsapidal.model.entities.Response<JsonNode>>(){});
		
		// An unparseable body is reported like an exception (status -1), not as an HTTP status.
		if(lwResponse == null){
			
			HttpError httpError = new HttpError(true);
			callback.error(httpError);
			return;
			
		}else if(lwResponse.requestStatus == RequestStatus.Unauthorized){
			
			HttpError httpError = new HttpError(401);
			callback.error(httpError);
			return;
			
		}else if(lwResponse.requestStatus == RequestStatus.Expired){
			
			// Refresh the tokens, then replay the original request with the new authentication
			(new HttpAuthTask()).execute(HttpAuthTask.TAG_GRANT_TYPE_REFRESH_ACCESS, refreshToken, new Callback<Authentication, HttpError>(){
				
				// The replay keeps the original body and callback, so its outcome goes straight to
				// the first caller. If the replay comes back Expired again, another refresh and
				// replay follow.
				@Override
				public void done(Authentication auth) {
					(new HttpTask(auth.access_token, auth.refresh_token, body)).execute(response.proxyResponse.url, response.proxyResponse.method, 
																						response.proxyResponse.action, response.proxyResponse.params,
																						callback, auth);
				}
				
				@Override
				public void error(HttpError httpError) {
					// A failed refresh reaches the caller as is; a non-200 refresh answer arrives
					// as 401.
					callback.error(httpError);
				}
				
			});
			
			return;
			
		}else{
			
			callback.done(response.proxyResponse);
			return;
			
		}
	}
	
	private Response executeHttpRequest(String baseUrl, String method, String action, List<NameValuePair> params, Authentication auth){
		
		Response response = new Response();
		
		// Verbs are matched exactly and case-sensitively; "get" would match none of the branches.
		if(method.compareTo("GET") == 0){
			response = executeGetRequest(baseUrl, action, params, auth);
		}else if(method.compareTo("POST") == 0 && body != null){
			response = executePostRequestBody(baseUrl, action, params, auth);
		}else if(method.compareTo("POST") == 0){
			response = executePostRequest(baseUrl, action, params, auth);
		}else if(method.compareTo("DELETE") == 0){
			response = executeDeleteRequest(baseUrl, action, params, auth);
		}
		
		return response;
	}
	
	private Response executeGetRequest(String baseUrl, String action, List<NameValuePair> params, Authentication auth){
		
		Response response = new Response();
		
		try {
			
			// An empty list still leaves a trailing "?" on the URL.
			String paramsString = URLEncodedUtils.format(params, "utf-8");
			
		    URL url = new URL(baseUrl + action + "?" + paramsString);
		    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		    if(!accessToken.equals("")){
		    	urlConnection.addRequestProperty("Authorization", "Bearer " + accessToken);
		    }
		    urlConnection.setRequestMethod("GET");
		    // 10 s to connect and 15 s between reads; a timeout surfaces through the catch as an
		    // exception-type HttpError.
		    urlConnection.setConnectTimeout(10000);
		    urlConnection.setReadTimeout(15000);
		    
		    // The error body is not read; only the status code is kept.
		    if(urlConnection.getResponseCode() != 200){
		    	response.proxyResponse = null;
				response.httpError = new HttpError(urlConnection.getResponseCode());
		    	return response;
		    }
		    
		    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	    
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		    	// Lines are joined without separators, which is harmless for JSON but drops line
		    	// breaks inside string values.
		    	sb.append(line);
		    }
		    
		    reader.close();
		    
		    // Method, URL, action and params are recorded so an Expired response can be replayed
		    // unchanged after a refresh.
		    response.proxyResponse = new ProxyResponse("GET", baseUrl, action, params, sb.toString(), auth);
	
		} catch (Exception e) {
			response.httpError = new HttpError(true);
		}
		
		return response;
	}
	
	private Response executePostRequest(String baseUrl, String action, List<NameValuePair> params, Authentication auth){
		
		Response response = new Response();
		
		OutputStream os = null;
	    InputStream is = null;
	    BufferedReader reader = null;
	    
		try {
			
		    // Params go in a form-encoded request body, not in the query string.
		    UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "utf-8");
		    
		    URL url = new URL(baseUrl + action);
		    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		    if(!accessToken.equals("")){
		    	urlConnection.addRequestProperty("Authorization", "Bearer " + accessToken);
		    }
		    urlConnection.setRequestMethod("POST");
		    urlConnection.setConnectTimeout(10000);
		    urlConnection.setReadTimeout(15000);
		    urlConnection.setDoOutput(true);
		    // connect is called before writing; getOutputStream then writes the form on that open
		    // connection.
		    urlConnection.connect();
		    
		    os = urlConnection.getOutputStream();
		    form.writeTo(os);
		    os.close();
		    
		    if(urlConnection.getResponseCode() != 200){
		    	response.proxyResponse = null;
				response.httpError = new HttpError(urlConnection.getResponseCode());
		    	return response;
		    }
		    
		    is = urlConnection.getInputStream();
		    reader = new BufferedReader(new InputStreamReader(is));
	    
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		    	sb.append(line);
		    }
		    reader.close();
		    
		    response.proxyResponse = new ProxyResponse("POST", baseUrl, action, params, sb.toString(), auth);
	
		} catch (Exception e) {
			response.httpError = new HttpError(true);
		}
		
		return response;
	}
	
	private Response executePostRequestBody(String baseUrl, String action, List<NameValuePair> params, Authentication auth){
		
		Response response = new Response();
		
		OutputStream os = null;
	    InputStream is = null;
	    BufferedReader reader = null;
	    
		try {
			
			String paramsString = URLEncodedUtils.format(params, "utf-8");
			String url = baseUrl + action;
			// Params go in the query string only when the list is non-empty; the JSON body carries
			// the payload.
			url = (params.size() > 0) ? url + "?" + paramsString : url; 
			
		    URL urlObj = new URL(url);
		    HttpsURLConnection urlConnection = (HttpsURLConnection) urlObj.openConnection();
		    if(!accessToken.equals("")){
		    	urlConnection.addRequestProperty("Authorization", "Bearer " + accessToken);	
		    }
		    urlConnection.setConnectTimeout(10000);
		    urlConnection.setReadTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);
            
            os = urlConnection.getOutputStream();
            OutputStreamWriter wr = new OutputStreamWriter(os, "UTF-8");
            // The body is written as UTF-8. Writing opens the connection implicitly, so the later
            // connect call has nothing left to do.
            wr.write(body);
            wr.flush();
            wr.close();
            os.close();
            
            urlConnection.connect();
		    
		    if(urlConnection.getResponseCode() != 200){
		    	response.proxyResponse = null;
				response.httpError = new HttpError(urlConnection.getResponseCode());
		    	return response;
		    }
		    
		    is = urlConnection.getInputStream();
		    reader = new BufferedReader(new InputStreamReader(is));
	    
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		    	sb.append(line);
		    }
		    reader.close();
		    
		    response.proxyResponse = new ProxyResponse("POST", baseUrl, action, params,  sb.toString(), auth);
	
		} catch (Exception e) {
			response.httpError = new HttpError(true);
		}
		
		return response;
	}
	
	/**
	 * Joins a JSONObject into key=value pairs separated by "&", encoding both sides with
	 * URLEncoder. {"a":1,"b":"x y"} gives a=1&b=x+y, in the order keys() returns them.
	 */
	private static String encodeParams(final JSONObject jsonEntity) throws Exception {
        final StringBuilder sbParams = new StringBuilder();

        boolean isFirst = true;
        final Iterator<String> keys = jsonEntity.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = jsonEntity.get(key);

            if (isFirst) {
                isFirst = false;
            } else {
                sbParams.append("&");
            }

            sbParams.append(URLEncoder.encode(key, "UTF-8"));
            sbParams.append("=");
            sbParams.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return sbParams.toString();
    }
	
	/**
	 * Mirrors executePostRequest but with the DELETE verb, sending params as a form-encoded body.
	 */
	private Response executeDeleteRequest(String baseUrl, String action, List<NameValuePair> params, Authentication auth){
		
		Response response = new Response();
		
		OutputStream os = null;
	    InputStream is = null;
	    BufferedReader reader = null;
	    
		try {
			
		    UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "utf-8");
		    
		    URL url = new URL(baseUrl + action);
		    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		    if(!accessToken.equals("")){
		    	urlConnection.addRequestProperty("Authorization", "Bearer " + accessToken);
		    }
		    urlConnection.setRequestMethod("DELETE");
		    urlConnection.setConnectTimeout(10000);
		    urlConnection.setReadTimeout(15000);
		    urlConnection.setDoOutput(true);
		    urlConnection.connect();
		    
		    os = urlConnection.getOutputStream();
		    form.writeTo(os);
		    os.close();
		    
		    // As with the other verbs, only status 200 counts as success.
		    if(urlConnection.getResponseCode() != 200){
		    	response.proxyResponse = null;
				response.httpError = new HttpError(urlConnection.getResponseCode());
		    	return response;
		    }
		    
		    is = urlConnection.getInputStream();
		    reader = new BufferedReader(new InputStreamReader(is));
	    
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		    	sb.append(line);
		    }
		    reader.close();
		    
		    response.proxyResponse = new ProxyResponse("DELETE", baseUrl, action, params, sb.toString(), auth);
	
		} catch (Exception e) {
			response.httpError = new HttpError(true);
		}

		return response;
	}
	
	/**
	 * Holds the outcome of one request: proxyResponse on success, httpError on failure.
	 * onPostExecute checks httpError first.
	 */
	class Response {
		ProxyResponse proxyResponse;
		HttpError httpError;
	}
	
}
