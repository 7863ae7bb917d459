/*
 * Gson model of a response carrying an "insurances" array on top of the RootResponse fields.
 * getInsurances returns null when the key is absent.
 */
package com.bellator.nr3akom.webService.model.response;

import com.bellator.nr3akom.Model.Install.Insurance;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InsurancesResponse extends RootResponse {

    @SerializedName("insurances")
    @Expose
    private List<Insurance> insurances;

    public List<Insurance> getInsurances() {
        return insurances;
    }
}
