/*
 * Contact entry tied to a user by user_id. It stores the country both as an id and as a name,
 * along with separate phone fields.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmergencyContact {

    public long id;
    public long user_id;
    public String country_name;
    public int country_id;
    public String city;
    public String name;
    public String relationship;
    public String phone;
    public String mobile_phone;
}
