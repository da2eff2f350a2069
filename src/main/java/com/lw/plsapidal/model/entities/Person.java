/*
 * Personal profile with names, contact numbers, a birth date and home location. home_country_id
 * defaults to 0 when absent, while the strings and the date stay null.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Person {

    public String first_name;
    public String last_name;
    public String email;
    public Date birth_date;
    public String document_number;
    public String mobile_number;
    public String home_city;
    public String home_phone;
    public String work_phone;
    public int home_country_id;
    public String home_country_name;
}
