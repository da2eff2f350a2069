/*
 * Channel record with a numeric id, a name and two further string settings, mapped straight from
 * JSON.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DistributionChannel {

    public int id;
    public String name;
    public String spaceId;
    public String contentDeliveryApi;
}
