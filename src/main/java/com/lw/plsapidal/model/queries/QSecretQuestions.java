/*
 * Fetches the secret questions for one culture from the "secretquestions" module and hands the
 * decoded list to the caller. The GET runs on an HttpTask. On success, any renewed tokens go to
 * the refresh listener before the body is deserialized. Failures go to the shared error listener
 * instead of the callback.
 */
package com.lw.plsapidal.model.queries;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.SecretQuestion;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.HttpTask;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.plsapidal.rest.ProxyResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QSecretQuestions extends Query {

	public QSecretQuestions(String accessToken, String refreshToken, String skin, Context context, OnHttpErrorListener onHttpErrorListener, OnRefreshTokenListener onRefreshTokenListener) {
		super(accessToken, refreshToken, skin, context, "secretquestions", onHttpErrorListener, onRefreshTokenListener);
	}

	/**
	 * The callback is called only on success. On failure only onHttpErrorListener hears about it,
	 * so a caller waiting on the callback must also watch that listener.
	 */
	public void getAll(String culture, final SimpleCallback<Response<Collection<SecretQuestion>>> callback) {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("culture", culture));
		
		(new HttpTask(accessToken, refreshToken, null)).execute(
				apiUrl, "GET", "all", params, 
				new Callback<ProxyResponse, HttpError>() {
					
					@Override
					public void done(ProxyResponse proxyResponse) {
						
						// HttpTask sets auth only when it had to refresh expired tokens and replay
						// this request, so the listener gets the new token pair here.
						if (proxyResponse.auth != null)
							onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
						
						Response<Collection<SecretQuestion>> response = new Response<Collection<SecretQuestion>>();
						
						// With no content the callback still receives a non-null, empty Response
						// rather than null.
						if (proxyResponse.content != null)
							response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<Collection<SecretQuestion>>>(){});
						
						callback.done(response);
					}
					
					@Override
					public void error(HttpError httpError) {
						onHttpErrorListener.onHttpError(httpError);
					}
				});
	}

}
