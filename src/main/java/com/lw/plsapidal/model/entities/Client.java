/*
 * Record that links an id and a seller code to the nested Person details.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Client {

    public long id;
    public String seller_code;
    public Person Person;
}
