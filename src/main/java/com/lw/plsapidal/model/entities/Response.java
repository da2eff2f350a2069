/*
 * Generic wrapper of a status code, an Error and a typed value. error starts as an empty Error, so
 * it is non-null unless the JSON sets it.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Response<T> {

    public int requestStatus;
    public Error error = new Error();
    public T  value;
}
