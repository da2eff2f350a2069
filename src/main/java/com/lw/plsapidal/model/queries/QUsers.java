/*
 * Wraps the server's user-related endpoints as asynchronous calls. Each public method builds a
 * list of name/value parameters, or a Gson JSON body in login and getBusiness, then starts an
 * HttpTask with a base URL, an HTTP verb, a controller name and a callback. When a request
 * completes, the callback first passes any refreshed auth to onRefreshTokenListener. It then
 * decodes the content with Mapper into a typed Response, or keeps an empty Response if there is no
 * content, and hands that to the caller. On failure only onHttpErrorListener hears about it.
 * getMyDevices and getMyDevicesOnlineInfo take the JSON tree apart by hand instead of decoding it
 * in a single Mapper call.
 */
package com.lw.plsapidal.model.queries;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.Gson;
import com.lw.plsapidal.core.Callback;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.core.Url;
import com.lw.plsapidal.model.entities.Business;
import com.lw.plsapidal.model.entities.BusinessPayload;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.DynamicForm;
import com.lw.plsapidal.model.entities.EmergencyContact;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.SessionPayload;
import com.lw.plsapidal.model.entities.User;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.plsapidal.model.entities.devices.OnlineInfo;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.HttpTask;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.plsapidal.rest.ProxyResponse;
import com.lw.plsapidal.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The tokens, apiUrl and both listeners used below are not declared in this class, so they come
 * from Query, which this constructor configures. Every request method returns void. Results reach
 * the caller only through the supplied callback, and failures only through the shared
 * onHttpErrorListener.
 */
public class QUsers extends Query {

	/**
	 * Static base shared by all instances, built once when the class loads by appending "/users/"
	 * to Url.UNSKINNED_API. It carries no skin, and only getBusiness uses it.
	 */
	static String urlUnskinned = Url.UNSKINNED_API + "/" + "users" + "/";

	/**
	 * Kept here because the dynamic form methods build their own URL from the skin name. It holds
	 * the same value that is passed to the super constructor.
	 */
	String currentSkinName = "";

	/**
	 * Both listeners are called on every completion or failure path, so they must not be null, or
	 * the HttpTask callbacks throw when they try to notify them.
	 */
	public QUsers(
		String accessToken,
		String refreshToken,
		String currentSkinName,
		Context context,
		OnHttpErrorListener onHttpErrorListener,
		OnRefreshTokenListener onRefreshTokenListener
	) {
		// The constant "users" is passed to Query as the resource name, together with the skin.
		// The controller strings used by each method below are then passed separately to HttpTask.
		super(
			accessToken,
			refreshToken,
			currentSkinName,
			context,
			"users",
			onHttpErrorListener,
			onRefreshTokenListener
		);
		// The field initializer "" runs before this line, so this assignment is the value that
		// getDynamicFormsCollection and getDynamicFormBaseUrl actually see.
		this.currentSkinName = currentSkinName;
	}

	/**
	 * Posts the session payload as a JSON body instead of form parameters, so params stays empty.
	 * The decoded Response<JsonNode> is passed back untouched, and the caller interprets the raw
	 * node.
	 */
	public void login(
		SessionPayload sessionPayload,
		final SimpleCallback<Response<JsonNode>> callback
	) {
		List<NameValuePair> params = new ArrayList<>();
		// The body is written with Gson, while replies are read by Mapper with Jackson type
		// references. Annotations meant for one library do not affect the other.
		String json = new Gson().toJson(sessionPayload);
		// The third HttpTask argument is the request body. Every method here except login and
		// getBusiness passes null and relies on params alone.
		new HttpTask(accessToken, refreshToken, json).execute(apiUrl, "POST", "session", params, new Callback<ProxyResponse, HttpError>() {

			@Override
			public void done(ProxyResponse proxyResponse) {
				// The new auth is forwarded before the content is decoded, so the listener sees it
				// even if deserialization or the caller's callback throws afterwards.
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				// The anonymous subclass keeps the full generic type Response<JsonNode> at
				// runtime, which a plain class literal cannot do. It is declared raw, so the
				// assignment from Mapper is unchecked.
				TypeReference ref = new TypeReference<Response<JsonNode>>() {};
				// Starts as an empty Response, so the callback gets a non-null object even when
				// the server sent no content.
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize
						(proxyResponse.content, ref);
				// The decoded envelope is handed over as is. Any success or error it reports is
				// left for the caller to check.
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				// This path calls only the listener shared by the whole Query and never the
				// method's callback. A caller waiting on the callback must also watch the
				// listener.
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

/**
 * Registers an account by posting two form parameters to "registration". The username argument is
 * sent under the key "email".
 */
public void signUp(
		String username,
		String password,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "registration";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("email", username));
		params.add(new BasicNameValuePair("password", password));
		// The body is null, so the two pairs in params make up the whole request.
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {

			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Fetches the user for the given email from "me" and decodes the value straight into a User
	 * entity, while most methods here return a raw JsonNode.
	 */
	public void getMe(
		String email,
		final SimpleCallback<Response<User>> callback
	) {
		String controller = "me";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("email", email));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<User>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Lists dynamic forms from the skinned dynamicforms resource instead of the users one. No
	 * parameters are added, so only the tokens given to HttpTask go with the request.
	 */
	public void getDynamicFormsCollection(
		final SimpleCallback<Response<Collection<DynamicForm>>> callback) {
		String controller = "byUser";
		List<NameValuePair> params = new ArrayList<>();
		// The "{skin}" token in Url.API is replaced with the skin plus "/dynamicforms/"; for skin
		// "acme" it becomes "acme/dynamicforms/", and "byUser" is the controller. If Url.API holds
		// no "{skin}" token, replace leaves it unchanged.
		new HttpTask(accessToken, refreshToken, null).execute(Url.API.replace("{skin}", this.currentSkinName + "/" + "dynamicforms" + "/"), "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<Collection<DynamicForm>>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Uses the same skinned dynamicforms base as getDynamicFormsCollection but the "renderSiteUrl"
	 * controller, and leaves the value as a raw JsonNode.
	 */
	public void getDynamicFormBaseUrl(
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "renderSiteUrl";
		List<NameValuePair> params = new ArrayList<>();
		new HttpTask(accessToken, refreshToken, null).execute(Url.API.replace("{skin}", this.currentSkinName + "/" + "dynamicforms" + "/"), "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Sends the whole profile as form fields to "revision" on every call, with no field left out.
	 * user.Client and user.Client.Person must be set, or building the list throws before any
	 * request starts.
	 */
	public void update(
		User user,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "revision";
		List<NameValuePair> params = new ArrayList<>();
		// String.valueOf turns the numeric ids into decimal text; an id of 42 is sent as "42".
		params.add(new BasicNameValuePair("id", String.valueOf(user.id)));
		params.add(new BasicNameValuePair("email", user.email));
		params.add(new BasicNameValuePair("first_name", user.first_name));
		params.add(new BasicNameValuePair("last_name", user.last_name));
		// Dates use the pattern yyyy/MM/dd HH:mm:ss with the default locale and time zone; 5 March
		// 2020 at 14:07:09 is sent as "2020/03/05 14:07:09". A new formatter is built for each
		// call instead of sharing one.
		if (user.birthday_date != null)
			params.add(new BasicNameValuePair("birthday_date",
				(new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss",
				Locale.getDefault()))
					.format(user.birthday_date)));
		else
		{
			// Without a stored birthday, the current moment is sent, so the field is never
			// omitted. Here format receives a millisecond long, which SimpleDateFormat accepts as
			// a Number.
			final Date currentTime = new Date();
			params.add(new BasicNameValuePair("birthday_date",
				(new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss",
				Locale.getDefault()))
					.format(currentTime.getTime())));
		}
		params.add(new BasicNameValuePair("document_number", user.document_number));
		params.add(new BasicNameValuePair("mobile_number", user.mobile_number));
		// The offset comes from Utils.getTimeZone when update runs and is not read from the user
		// object.
		params.add(new BasicNameValuePair("time_zone_offset", String.valueOf(Utils.getTimeZone())));
		// The culture is always the fixed value "es". getSecretQuestion, by contrast, sends
		// Locale.getDefault().getLanguage().
		params.add(new BasicNameValuePair("two_letters_culture", "es"));
		params.add(new BasicNameValuePair("genre", user.genre));
		params.add(new BasicNameValuePair("marital_status", user.marital_status));
		params.add(new BasicNameValuePair("secret_question_id", String.valueOf(user.secret_question_id)));
		params.add(new BasicNameValuePair("secret_answer", user.secret_answer));
		// The three home fields are read through user.Client.Person, so both Client and Person
		// must be non-null before update is called.
		params.add(new BasicNameValuePair("home_city", user.Client.Person.home_city));
		params.add(new BasicNameValuePair("home_country_name", user.Client.Person.home_country_name));
		params.add(new BasicNameValuePair("home_country_id", String.valueOf(user.Client.Person.home_country_id)));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Posts the old and new addresses to "newemail". The keys are camelCase (currentEmail,
	 * newEmail), while update uses snake_case keys.
	 */
	public void changeEmail(
		String currentEmail,
		String newEmail,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "newemail";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("currentEmail", currentEmail));
		params.add(new BasicNameValuePair("newEmail", newEmail));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Posts the id and the new password to "newpassword". Unlike update, the id arrives as a
	 * String and is sent exactly as given.
	 */
	public void changePassword(
		String id,
		String newPassword,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "newpassword";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("newPassword", newPassword));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Asks "secretquestion" with GET for the given email and returns the raw JsonNode reply.
	 */
	public void getSecretQuestion(
		String email,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "secretquestion";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("email", email));
		// Sends the lowercase ISO language of the default locale, for example "en" under
		// Locale.US, so the device language decides which culture is requested.
		params.add(new BasicNameValuePair("culture", Locale.getDefault().getLanguage()));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Sends the email and the typed answer to "secretanswerverificationsuccess" with GET. The
	 * outcome is whatever the returned JsonNode holds.
	 */
	public void verifySecretAnswer(
		String email,
		String answer,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "secretanswerverificationsuccess";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("answer", answer));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Posts the email, the coordinates and a device description to "loginnotification".
	 */
	public void sendLoginNotificationEmail(
		String email,
		double lat,
		double lng,
		String deviceInfo,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "loginnotification";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("email", email));
		// Coordinates go through String.valueOf(double), so 4.6 becomes "4.6" and 0.00001 becomes
		// "1.0E-5". That text is exactly what the server receives.
		params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		params.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		params.add(new BasicNameValuePair("deviceInfo", deviceInfo));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Sends the user id, imei, command type and name, location and device description to
	 * "commandrequestauthorization" with GET, and passes the JsonNode reply back unchanged.
	 */
	public void getCommandRequestAuthorization(
		long user_id,
		String imei,
		int commandType,
		String commandName,
		double lat,
		double lng,
		String deviceInfo,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "commandrequestauthorization";
		List<NameValuePair> params = new ArrayList<>();
		// user_id and commandType go out as decimal text, so 15L and 3 become "15" and "3"; the
		// string arguments are passed through as given.
		params.add(new BasicNameValuePair("user_id", String.valueOf(user_id)));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("commandType", String.valueOf(commandType)));
		params.add(new BasicNameValuePair("commandName", commandName));
		params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		params.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		params.add(new BasicNameValuePair("deviceInfo", deviceInfo));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Posts a confirmation id and the key the user entered to "commandverificationcode". Both are
	 * sent as the strings given, with no conversion.
	 */
	public void validateCommandRequestAuthorization(
		String commandConfirmationId,
		String enteredKey,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "commandverificationcode";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("commandConfirmationId", commandConfirmationId));
		params.add(new BasicNameValuePair("enteredKey", enteredKey));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Reads the primary emergency contact with GET. updateEmergencyContact uses the same
	 * controller name with POST, so the HTTP verb is what tells the two requests apart.
	 */
	public void getEmergencyContact(
		String userId,
		final SimpleCallback<Response<EmergencyContact>> callback
	) {
		String controller = "primaryemergencycontact";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("userId", userId));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				// Decodes straight into EmergencyContact, so the caller receives typed fields
				// instead of a JsonNode.
				TypeReference ref = new TypeReference<Response<EmergencyContact>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Maps the entity's snake_case fields to camelCase parameter names; for example, mobile_phone
	 * is sent as mobilePhone and country_id as countryId.
	 */
	public void updateEmergencyContact(
		EmergencyContact emergencyContact,
		final SimpleCallback<Response<JsonNode>> callback
	) {
		String controller = "primaryemergencycontact";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("userId", String.valueOf(emergencyContact.user_id)));
		params.add(new BasicNameValuePair("name", emergencyContact.name));
		params.add(new BasicNameValuePair("mobilePhone", emergencyContact.mobile_phone));
		params.add(new BasicNameValuePair("phone", emergencyContact.phone));
		params.add(new BasicNameValuePair("city", emergencyContact.city));
		params.add(new BasicNameValuePair("relationship", emergencyContact.relationship));
		// Priority is always sent as "1"; no value on the entity changes it.
		params.add(new BasicNameValuePair("priority", "1"));
		params.add(new BasicNameValuePair("countryName", emergencyContact.country_name));
		params.add(new BasicNameValuePair("countryId", String.valueOf(emergencyContact.country_id)));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Posts the user id and the terms type to "termsofuseacceptance".
	 */
	public void acceptTermsOfUse(
		String userId,
		Integer termsOfUseType,
		final SimpleCallback<Response<JsonNode>> callback
	) {
		String controller = "termsofuseacceptance";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("userId", userId));
		// termsOfUseType is boxed, so String.valueOf uses the Object overload. A null becomes the
		// text "null" instead of throwing, and 2 becomes "2".
		params.add(new BasicNameValuePair("termsOfUseType", String.valueOf(termsOfUseType)));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

/**
 * Sends the email and imei to "informationreadinessflag" with GET and passes the raw JsonNode
 * reply back.
 */
public void isInformationReady(
		String email,
		String imei,
		final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "informationreadinessflag";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("imei", imei));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {

			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Posts the push setting for a single alert id on a user and device.
	 * getAlertsPushConfiguration instead reads several alerts through one string of ids.
	 */
	public void setAlertsPushConfiguration(
		long userId,
		int alertId,
		String imei,
		String sendPush,
		final SimpleCallback<Response<JsonNode>> callback
	) {
		String controller = "alertspushconfiguration";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		params.add(new BasicNameValuePair("alert_id", String.valueOf(alertId)));
		params.add(new BasicNameValuePair("imei", imei));
		// sendPush is sent verbatim, so the caller chooses its text form, such as "true" or
		// "false". Nothing here converts a boolean.
		params.add(new BasicNameValuePair("send_push", sendPush));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * GET on the same "alertspushconfiguration" controller that setAlertsPushConfiguration posts
	 * to. alertIds is passed as one string in whatever format the caller built.
	 */
	public void getAlertsPushConfiguration(
		long userId,
		String alertIds,
		String imei,
		final SimpleCallback<Response<JsonNode>> callback
	) {
		String controller = "alertspushconfiguration";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		params.add(new BasicNameValuePair("alert_ids", alertIds));
		params.add(new BasicNameValuePair("imei", imei));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Posts the user id and password to "firsttimepasswordchange". The id goes through
	 * String.valueOf, so 7L becomes "7".
	 */
	public void setFirstTimePasswordChange(
		long userId,
		String password,
		final SimpleCallback<Response<JsonNode>> callback
	) {
		String controller = "firsttimepasswordchange";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		params.add(new BasicNameValuePair("password", password));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Posts the payload as a Gson JSON body to the unskinned users URL instead of apiUrl, and
	 * decodes the value as a list of Business entities.
	 */
	public void getBusiness(BusinessPayload businessPayload, final SimpleCallback<Response<ArrayList<Business>>> callback) {
		String controller = "business-channels";
		String json = new Gson().toJson(businessPayload) ;
		List<NameValuePair> params = new ArrayList<>();
		// urlUnskinned is static, so this request does not depend on the skin given to the
		// constructor.
		new HttpTask(accessToken, refreshToken, json).execute(urlUnskinned, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<ArrayList<Business>>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Reads smart notification settings for a user and imei. Here the caller chooses the culture,
	 * whereas getSecretQuestion takes it from the locale.
	 */
	public void getSmartNotificationsConfiguration(long userId, String imei, String culture, final SimpleCallback<Response<ArrayList<JsonNode>>> callback) {
		String controller = "smartnotificationsconfiguration";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("culture", culture));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				// The element type is JsonNode, so each entry keeps its original shape and the
				// caller picks fields from it.
				TypeReference ref = new TypeReference<Response<ArrayList<JsonNode>>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * POST on the same controller as getSmartNotificationsConfiguration, changing a single
	 * notification id. sendPushEnabled is passed on as the text given.
	 */
	public void setSmartNotificationsConfigurationById(long userId, int smartNotificationId, String imei, String sendPushEnabled, final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "smartnotificationsconfiguration";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		params.add(new BasicNameValuePair("smartNotificationId", String.valueOf(smartNotificationId)));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("sendPushEnabled", sendPushEnabled));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	/**
	 * Requests one page of devices and builds the result by hand, because each item must become
	 * the Device subtype it names. page 2 with pageSize 20 goes out as "2" and "20".
	 */
	public void getMyDevices(long userId, Boolean excludeInvisibles, String culture, int page, int pageSize, String filter, final SimpleCallback<Response<Collection<Device>>> callback) {
		String controller = "mydevices";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		// excludeInvisibles is unboxed here, so it must not be null; true becomes "true" and false
		// becomes "false".
		params.add(new BasicNameValuePair("excludeInvisibles", excludeInvisibles ? "true" : "false"));
		params.add(new BasicNameValuePair("culture", culture));
		params.add(new BasicNameValuePair("page", String.valueOf(page)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("filter", filter));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference<JsonNode> refJson = new TypeReference<JsonNode>() {
				};
				// The fully qualified name is needed because a bare Error would resolve to
				// java.lang.Error.
				TypeReference<com.lw.plsapidal.model.entities.Error> refError = new TypeReference<com.lw.plsapidal.model.entities.Error>() {
				};
				Response<Collection<Device>> response = new Response<>();
				if (proxyResponse.content != null) {
					// The whole body is read once as a tree, so the error part and the value part
					// can be handled separately.
					JsonNode full = Mapper.Deserialize(proxyResponse.content, refJson);
					// The "error" node is turned back into text and mapped to the Error entity.
					// When that mapping gives an object, the caller gets a response with no value
					// and the method stops.
					response.error = Mapper.Deserialize(full.get("error").toString(), refError);
					if (response.error != null) {
						callback.done(response);
						return;
					}
					// A new Collection is set before value is inspected, so a null value node
					// still leaves the caller an empty collection instead of null.
					response.value = new Collection<Device>();
					// Jackson's asText gives "null" for a JSON null and an empty string for an
					// object node, so a null value skips the loop while an object goes on. A
					// string value that reads "null" is skipped as well.
					if (!full.get("value").asText().equals("null"))
					{
						// total is copied from the value node apart from the items; asInt yields 0
						// for a node it cannot read as a number.
						response.value.total = full.get("value").get("total").asInt();
						// each item is deserialized to the concrete device type named by "_type"
						for (final JsonNode n : (ArrayNode)full.get("value").get("items"))
						{
							// Each item is turned back into text and mapped again with the type
							// reference chosen for it. Items are appended in server order, and add
							// relies on Collection providing a non-null items list.
							Device d = Mapper.Deserialize(n.toString(), Device.getDeviceTypeReference(n.get("_type").asText()));
							response.value.items.add(d);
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
	 * Returns online info keyed by the field names of the value object. queryWindowTimeInSeconds
	 * is sent as text, so 300 becomes "300".
	 */
	public void getMyDevicesOnlineInfo(long userId, Boolean excludeInvisibles, int queryWindowTimeInSeconds, final SimpleCallback<Response<Map<String, OnlineInfo>>> callback) {
		String controller = "mydevicesonlineinfo";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		params.add(new BasicNameValuePair("excludeInvisibles", excludeInvisibles ? "true" : "false"));
		params.add(new BasicNameValuePair("queryWindowTimeInSeconds", String.valueOf(queryWindowTimeInSeconds)));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "GET", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				// The envelope is read as Response<JsonNode> first, so its error can be copied
				// directly and the value object can then be walked field by field.
				TypeReference<Response<JsonNode>> ref = new TypeReference<Response<JsonNode>>() {};
				TypeReference<OnlineInfo> refOnlineInfo = new TypeReference<OnlineInfo>() {};
				Response<Map<String, OnlineInfo>> response = new Response<>();
				if (proxyResponse.content != null) {
					Response<JsonNode> full = Mapper.Deserialize(proxyResponse.content, ref);
					// The error is copied as is. When it is present, the method returns with value
					// still unset.
					response.error = full.error;
					if (response.error != null) {
						callback.done(response);
						return;
					}
					// fieldNames follows the order of the JSON object, but the HashMap built from
					// it does not keep that order.
					Iterator<String> keys = full.value.fieldNames();
					response.value = new HashMap<>();
					// skip the "$type" metadata field; every other field is a device entry
					while(keys.hasNext())
					{
						String key = keys.next();
						// compareTo returning 0 is plain string equality here, so any other key
						// goes into the map. For {"$type":"x","101":{…},"102":{…}} the map gets
						// the keys "101" and "102".
						if (key.compareTo("$type") != 0)
						{
							// Each entry is mapped on its own with the OnlineInfo reference, from
							// the text of just that field's node.
							OnlineInfo onlineInfo = Mapper.Deserialize(full.value.get(key).toString(), refOnlineInfo);
							response.value.put(key, onlineInfo);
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
	 * Posts the imei and user id to "btdriverassignrequest". unregisterDriverBT sends the same two
	 * parameters with DELETE to a separate controller.
	 */
	public void registerDriverBT(String imei, long userId, final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "btdriverassignrequest";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "POST", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

	public void unregisterDriverBT(String imei, long userId, final SimpleCallback<Response<JsonNode>> callback) {
		String controller = "btdriverunassignrequest";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		// DELETE appears only in this method. How the params travel for that verb is decided
		// inside HttpTask.
		new HttpTask(accessToken, refreshToken, null).execute(apiUrl, "DELETE", controller, params, new Callback<ProxyResponse, HttpError>() {
			@Override
			public void done(ProxyResponse proxyResponse) {
				if (proxyResponse.auth != null)
					onRefreshTokenListener.onRefreshToken(proxyResponse.auth);
				TypeReference ref = new TypeReference<Response<JsonNode>>() {
				};
				Response response = new Response();
				if (proxyResponse.content != null)
					response = Mapper.Deserialize(proxyResponse.content, ref);
				callback.done(response);
			}

			@Override
			public void error(HttpError httpError) {
				onHttpErrorListener.onHttpError(httpError);
			}
		});
	}

}
