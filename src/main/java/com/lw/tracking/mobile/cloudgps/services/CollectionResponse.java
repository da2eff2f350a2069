/*
 * Holds a list of items together with a total count, which Gson maps to the JSON keys "items" and
 * "total"; both are set only through the constructor and then read back through getters.
 */
package com.lw.tracking.mobile.cloudgps.services;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CollectionResponse<T> {

    public CollectionResponse(Long total, ArrayList<T> items) {
        this.total = total;
        this.items = items;
    }

    @SerializedName("items")
    private ArrayList<T> items = null;

    @SerializedName("total")
    private Long total = null;


    public ArrayList<T> getItems(){
        return items;
    }

    public Long getTotal(){
        return total;
    }
}
