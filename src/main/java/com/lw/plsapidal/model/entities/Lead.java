/*
 * Contact details with the phone split into a country code and a number. No field has a default,
 * so absent keys stay null.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Lead {

    public String first_name;
    public String last_name;
    public String email;
    public String document_number;
    public String country_code;
    public String phone_number;


}
