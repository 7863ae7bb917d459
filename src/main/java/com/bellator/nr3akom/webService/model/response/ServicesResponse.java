/*
 * Reply carrying the list of services under the "services" key, read by Gson beside the status
 * envelope; unlike the list replies, it has no paging.
 */
package com.bellator.nr3akom.webService.model.response;

import com.bellator.nr3akom.Model.Install.Services;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServicesResponse extends RootResponse {

    @SerializedName("services")
    @Expose
    private List<Services> services;

    public List<Services> getServices() {
        return services;
    }
}
