/*
 * Road segment details from JSON, with empty-string and zero defaults. latLngs uses the Google
 * Maps LatLng type and stays null when absent.
 */
package com.lw.plsapidal.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoadSegmentResponse {

    public String id = "";
    public String name = "";
    public String detail = "";
    public int speed = 0;
    public int countryId = 0;
    public String country = "";
    public LatLng[] latLngs = null;
}
