/*
 * User account fields mapped from snake_case JSON. They include a nested Client, which in turn
 * holds a Person.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    public long id;
    public String first_name;
    public String last_name;
    public String email;
    /**
     * An int that reads 0 when absent, kept apart from the secret_question string below.
     */
    public int secret_question_id;
    public String secret_answer;
    public String password;
    public Date birthday_date;
    public String document_number;
    public String mobile_number;
    public String two_letters_culture;
    public String secret_question;
    public int time_zone_offset;
    public String marital_status;
    public String genre;
    public Client Client;
}
