/*
 * Builds and sends the two "trips" requests: a trip history query over a date range and a request
 * to email a trip's history report. Each method packs its arguments into name/value pairs and runs
 * them on a fresh HttpTask. The completion handlers follow the same order: pass renewed tokens to
 * the refresh listener, deserialize the body into a Response wrapping a raw JsonNode, then call
 * the caller's callback. Failures go only to the error listener.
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
import com.lw.plsapidal.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QTrips extends Query {

	public QTrips(String accessToken, String refreshToken, String skin, Context context, OnHttpErrorListener onHttpErrorListener, OnRefreshTokenListener onRefreshTokenListener) {
		super(accessToken, refreshToken, skin, context, "trips", onHttpErrorListener, onRefreshTokenListener);
	}

	/**
	 * Each date is split into six separate fields instead of a formatted string, so the request
	 * carries no date-format dependency.
	 */
	public void getHistory(String IMEI, Date startDate, Date endDate, final SimpleCallback<Response<JsonNode>> callback) {

		// Calendar.getInstance uses the device's default time zone, so the fields below are local
		// wall-clock values; timeZoneOffset is sent alongside them.
		Calendar startDateConverted = Calendar.getInstance();
		startDateConverted.setTime(startDate);
		Calendar endDateConverted = Calendar.getInstance();
		endDateConverted.setTime(endDate);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", IMEI));
		// The same name "startedOn" is added six times in the order year, month, day, hour,
		// minute, second, so the receiver must read them as an ordered list. For example, 14:07:09
		// on the 5th of March becomes month 3, day 5, hour 14, minute 7, second 9, with no zero
		// padding.
		params.add(new BasicNameValuePair("startedOn", String.valueOf(startDateConverted.get(Calendar.YEAR))));
		// Calendar.MONTH is zero-based, so March yields 2 and the +1 sends 3.
		params.add(new BasicNameValuePair("startedOn", String.valueOf(startDateConverted.get(Calendar.MONTH)+1)));
		params.add(new BasicNameValuePair("startedOn", String.valueOf(startDateConverted.get(Calendar.DAY_OF_MONTH))));
		// HOUR_OF_DAY is the 24-hour field (0 to 23), so afternoon times are not sent as 1 to 12.
		params.add(new BasicNameValuePair("startedOn", String.valueOf(startDateConverted.get(Calendar.HOUR_OF_DAY))));
		params.add(new BasicNameValuePair("startedOn", String.valueOf(startDateConverted.get(Calendar.MINUTE))));
		params.add(new BasicNameValuePair("startedOn", String.valueOf(startDateConverted.get(Calendar.SECOND))));
		// The end date uses exactly the same six-part layout under the name "endedOn".
		params.add(new BasicNameValuePair("endedOn", String.valueOf(endDateConverted.get(Calendar.YEAR))));
		params.add(new BasicNameValuePair("endedOn", String.valueOf(endDateConverted.get(Calendar.MONTH)+1)));
		params.add(new BasicNameValuePair("endedOn", String.valueOf(endDateConverted.get(Calendar.DAY_OF_MONTH))));
		params.add(new BasicNameValuePair("endedOn", String.valueOf(endDateConverted.get(Calendar.HOUR_OF_DAY))));
		params.add(new BasicNameValuePair("endedOn", String.valueOf(endDateConverted.get(Calendar.MINUTE))));
		params.add(new BasicNameValuePair("endedOn", String.valueOf(endDateConverted.get(Calendar.SECOND))));
		params.add(new BasicNameValuePair("timeZoneOffset", String.valueOf(Utils.getTimeZone())));

		(new HttpTask(accessToken, refreshToken, null)).execute(
				apiUrl, "GET", "history", params, 
				new Callback<ProxyResponse, HttpError>() {

					@Override
					public void done(ProxyResponse proxyResponse) {

						if (proxyResponse.auth != null)
							onRefreshTokenListener.onRefreshToken(proxyResponse.auth);

						Response<JsonNode> response = new Response<JsonNode>();

						if (proxyResponse.content != null)
							response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>(){});

						callback.done(response);
					}

					@Override
					public void error(HttpError httpError) {
						onHttpErrorListener.onHttpError(httpError);
					}
				});

	}

	/**
	 * Posts the trip id, target email and culture to "historyreportrequest". The HttpTask is built
	 * with a null body, so it takes the form-encoded POST path rather than the JSON-body path.
	 */
	public void sendHistoryRoute(long tripId, String email, String culture, final SimpleCallback<Response<JsonNode>> callback) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", String.valueOf(tripId)));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("culture", culture));

		(new HttpTask(accessToken, refreshToken, null)).execute(
				apiUrl, "POST", "historyreportrequest", params, 
				new Callback<ProxyResponse, HttpError>() {

					@Override
					public void done(ProxyResponse proxyResponse) {

						// As in getHistory, auth is present only after an expired-token refresh
						// and replay.
						if (proxyResponse.auth != null)
							onRefreshTokenListener.onRefreshToken(proxyResponse.auth);

						Response<JsonNode> response = new Response<JsonNode>();

						// A missing body yields an empty Response, so the callback never receives
						// null from this handler.
						if (proxyResponse.content != null)
							response = Mapper.Deserialize(proxyResponse.content, new TypeReference<Response<JsonNode>>(){});

						callback.done(response);
					}

					@Override
					public void error(HttpError httpError) {
						onHttpErrorListener.onHttpError(httpError);
					}
				});
	}
	
}
