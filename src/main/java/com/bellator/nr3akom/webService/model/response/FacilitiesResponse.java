/*
 * Gson model of a response carrying a "facilities" array on top of the RootResponse fields.
 * getFacilities returns null when the key is absent.
 */
package com.bellator.nr3akom.webService.model.response;

import com.bellator.nr3akom.Model.Facility;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FacilitiesResponse extends RootResponse {

    @SerializedName("facilities")
    @Expose
    private List<Facility> facilities;

    public List<Facility> getFacilities() {
        return facilities;
    }
}
