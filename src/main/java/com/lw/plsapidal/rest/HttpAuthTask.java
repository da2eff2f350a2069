/*
 * Gets or renews OAuth-style tokens by POSTing a form to the unskinned /authentication/token
 * endpoint on a background thread. One of the two execute overloads stores the callback and starts
 * the task with positional string arguments. doInBackground chooses the password or refresh flow
 * from the first argument. onPostExecute then reports the parsed Authentication or the HttpError
 * on the UI thread.
 */
package com.lw.plsapidal.rest;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.Url;
import com.lw.plsapidal.model.entities.Authentication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class HttpAuthTask extends AsyncTask<String, Void, HttpAuthTask.Response> {
	
	/**
	 * doInBackground compares only against the password tag; any other first argument, not just
	 * TAG_GRANT_TYPE_REFRESH_ACCESS, is treated as a refresh.
	 */
	public static String TAG_GRANT_TYPE_ACCESS = "password";
	public static String TAG_GRANT_TYPE_REFRESH_ACCESS = "refresh_token";
	
	/**
	 * Set by an execute overload before the task starts and read in onPostExecute, so the plain
	 * AsyncTask execute must not be called directly.
	 */
	private Callback<Authentication, HttpError> callback;
	
	/**
	 * The arguments must stay in this order because doInBackground reads them by index as grant
	 * type, user, password, skin.
	 */
	public void execute(String grantType, String userName, String password, String skinId, Callback<Authentication, HttpError> callback){
		this.callback = callback;
		execute(grantType, userName, password, skinId);
	}
	
	public void execute(String grantType, String refreshToken, Callback<Authentication, HttpError> callback){
		this.callback = callback;
		execute(grantType, refreshToken);
	}
	
	@Override
	protected Response doInBackground(final String... params) {
		
		// The password flow reads params[1] to params[3]; the refresh flow reads only params[1].
		if(params[0].equals(TAG_GRANT_TYPE_ACCESS)){
			return getToken(params[1], params[2], params[3]);
		}else{
			return refreshToken(params[1]);
		}
		
	}
	
	@Override
    protected void onPostExecute(Response response) {
		
		// A null authentication is treated as failure and its httpError is forwarded, so every
		// failing path in the request methods sets httpError.
		if(response.authentication != null){
			callback.done(response.authentication);
		}else{
			callback.error(response.httpError);
		}
		
    }
	
	private Response getToken(String userName, String password, String skinId){
		
		Response response = new Response();
		
		try {
			
			// User name and password are URL-encoded, but the skin id is appended as given, so it
			// must already be URL-safe.
			String parameters =	"grant_type=password" +
		   		   				"&username=" + URLEncoder.encode(userName, "UTF-8") + 
		   		   				"&password=" + URLEncoder.encode(password, "UTF-8") +
		   		   				"&skin=" + skinId;
			String urlString = Url.UNSKINNED_API + "/authentication/token";
			
			URL url = new URL(urlString);
		    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		    connection.setRequestMethod("POST");
		    connection.setAllowUserInteraction(false);
		    connection.setDoInput(true);
		    connection.setDoOutput(true);
		    connection.setUseCaches (false);
		    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		    OutputStream printout = new BufferedOutputStream(connection.getOutputStream());
		    printout.write(parameters.getBytes());
		    printout.close();
		    
		    // A non-200 status keeps its real code here, whereas refreshToken reports 401 for any
		    // non-200.
		    if(connection.getResponseCode() != 200){
		    	response.authentication = null;
				response.httpError = new HttpError(connection.getResponseCode());
		    	return response;
		    }

		    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = reader.readLine()) != null) {
		    	// Line breaks are kept when joining the body, unlike in HttpTask.
		    	sb.append(line).append("\n");
		    }
		    
		    reader.close();

			response.authentication = Mapper.Deserialize(sb.toString(), new TypeReference<Authentication>(){});
			
			// A 200 response that does not deserialize is reported as 401.
			if(response.authentication == null){
				response.httpError = new HttpError(401);
			}
			
		} catch (IOException e) {
			// Only IOException is caught here; refreshToken catches any Exception.
			response.httpError = new HttpError(true);
		}
		
		return response;
	}
	
	private Response refreshToken(String refreshToken){
		
		Response response = new Response();
		
		try{
			
			String parameters =	"grant_type=refresh_token" +
							   	"&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");
			String urlString = Url.UNSKINNED_API + "/authentication/token";
			
			URL url = new URL(urlString);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setAllowUserInteraction(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStream printout = new BufferedOutputStream(connection.getOutputStream());
			printout.write(parameters.getBytes());
			printout.close();

			if(connection.getResponseCode() != 200){
				response.authentication = null;
				// Any non-200 refresh answer is reported as 401, which HttpTask passes straight to
				// the caller.
				response.httpError = new HttpError(401);
				return response;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}

			reader.close();

			response.authentication = Mapper.Deserialize(sb.toString(), new TypeReference<Authentication>(){});
			
			if(response.authentication == null){
				response.httpError = new HttpError(401);
			}

		} catch (Exception e) {
			response.httpError = new HttpError(true);
		}

		return response;
	}
	
	/**
	 * Result carrier from the background thread: authentication on success, httpError otherwise.
	 */
	class Response {
		Authentication authentication;
		HttpError httpError;
	}
	
}
