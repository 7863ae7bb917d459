/*
 * Extends RootResponse with one public field, data, which Gson fills from the JSON key "data" as
 * an InstallClass.
 */
package com.bellator.nr3akom.webService.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bellator.nr3akom.Model.Install.InstallClass;

public class InstallResponse extends RootResponse {


    @SerializedName("data")
    @Expose
    public InstallClass data;

}
