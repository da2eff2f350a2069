/*
 * Token response mapped from JSON. The snake_case field names are kept as they are, so they match
 * the JSON keys without renaming, and expires_in is 0 if missing.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Authentication {

    public String access_token;
    public String token_type;
    public int expires_in;
    public String refresh_token;
}
