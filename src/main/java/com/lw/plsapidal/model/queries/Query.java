/*
 * Base for the per-module query classes: it holds the tokens, the listeners and the module's base
 * URL. The URL is built once in the constructor, and subclasses append an action name to it
 * directly. The six-argument constructor leaves onRefreshTokenListener null; only the
 * seven-argument one sets it.
 */
package com.lw.plsapidal.model.queries;

import android.content.Context;

import com.lw.plsapidal.core.Url;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;

public class Query {

	protected Context context;
	protected OnHttpErrorListener onHttpErrorListener;
	protected OnRefreshTokenListener onRefreshTokenListener;
	protected String accessToken;
	protected String refreshToken;
	protected String apiUrl;

	public Query(String accessToken, String refreshToken, String skinId, Context context, String module, OnHttpErrorListener onHttpErrorListener) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.onHttpErrorListener = onHttpErrorListener;
		this.context = context;

		// skinId must be non-null because equals is called on it. With skin "abc" and module
		// "trips", {skin} becomes "abc/trips/"; an empty skin gives just "trips/". The trailing
		// slash lets callers append actions such as "history" without a separator.
		if (!skinId.equals(""))
			apiUrl = Url.API.replace("{skin}", skinId + "/" + module + "/");
		else
			apiUrl = Url.API.replace("{skin}", module + "/");
	}

	public Query(String accessToken, String refreshToken, String skinId, Context context, String module, OnHttpErrorListener onHttpErrorListener, OnRefreshTokenListener onRefreshTokenListener) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.onHttpErrorListener = onHttpErrorListener;
		this.onRefreshTokenListener = onRefreshTokenListener;
		this.context = context;

		if (!skinId.equals(""))
			apiUrl = Url.API.replace("{skin}", skinId + "/" + module + "/");
		else
			apiUrl = Url.API.replace("{skin}", module + "/");
	}

}
