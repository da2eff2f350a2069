/*
 * Describes a failed request either by its HTTP status code or, with code -1, as an exception
 * raised while making the call.
 */
package com.lw.plsapidal.rest;

public class HttpError {

	private int httpStatusCode;
	private Boolean isAnUnhandledException;
	
	public HttpError(int httpStatusCode){
		this.httpStatusCode = httpStatusCode;
		this.isAnUnhandledException = false;
	}
	
	public HttpError(Boolean isAnUnhandledException){
		this.httpStatusCode = -1;
		this.isAnUnhandledException = isAnUnhandledException;
	}
	
	public int getHttpStatusCode(){
		return this.httpStatusCode;
	}
	
	public Boolean getIsAnUnhandledException(){
		return this.isAnUnhandledException;
	}
	
}
