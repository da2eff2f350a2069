/*
 * Bundles a request's method, URL, action and parameters with the response content and
 * authentication into one value, all held in public fields that the constructor sets.
 */
package com.lw.plsapidal.rest;

import com.lw.plsapidal.model.entities.Authentication;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * What one request sent and what came back: enough to replay the request after a token refresh,
 * and the refreshed authentication, if any, for the caller to store.
 */
public class ProxyResponse {

	public String method;
	public String url;
	public String action;
	/**
	 * The list is kept as passed, not copied, so later changes the caller makes to it show here.
	 */
	public List<NameValuePair> params;
	public String content;
	public Authentication auth;

	public ProxyResponse(String method, String url, String action, List<NameValuePair> params, String content, Authentication auth) {
		this.method = method;
		this.url = url;
		this.action = action;
		this.params = params;
		this.content = content;
		this.auth = auth;
	}
}
