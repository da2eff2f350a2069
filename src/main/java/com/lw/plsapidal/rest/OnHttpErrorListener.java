/*
 * Receives request failures, which Query subclasses pass here instead of calling their result
 * callbacks.
 */
package com.lw.plsapidal.rest;

public interface OnHttpErrorListener {

	public void onHttpError(HttpError httpError);
	
}
