package com.bellator.nr3akom.webService.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "paging" of a list reply; total is the count of all items, over all pages.
 */
public class Paging {

    @SerializedName("total")
    @Expose
    private int total;

    public int getTotal() {
        return total;
    }
}
