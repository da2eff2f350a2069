/*
 * An integer code with a raw, untyped HashMap, so whatever keys and values the JSON holds land in
 * it as plain objects.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SecretQuestion {

    public int code;
    public HashMap question;
}
