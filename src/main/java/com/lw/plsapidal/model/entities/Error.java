/*
 * Message and source of an error. Inside this package the name Error means this class, not
 * java.lang.Error.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Error {

    public String message;
    public String source;
}
