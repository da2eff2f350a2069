/*
 * A single-method callback, so a caller can pass a lambda that stores the new Authentication.
 */
package com.lw.plsapidal.rest;

import com.lw.plsapidal.model.entities.Authentication;

/**
 * Told the new tokens when a request was replayed after a token refresh.
 */
public interface OnRefreshTokenListener {
	void onRefreshToken(Authentication authentication);
}
