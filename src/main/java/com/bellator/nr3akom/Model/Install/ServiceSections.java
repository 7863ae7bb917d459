/*
 * Gson mapping for one section of a service, with its own id, names and descriptions, an int
 * is_active, the parent service_id and an optional nested Services object under "Service".
 */
package com.bellator.nr3akom.Model.Install;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServiceSections {
    @SerializedName("id")
    @Expose
    public int id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("final_description")
    @Expose
    public String final_description;

    @SerializedName("ar_description")
    @Expose
    public String ar_description;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("final_name")
    @Expose
    public String final_name;

    @SerializedName("ar_name")
    @Expose
    public String ar_name;

    @SerializedName("is_active")
    @Expose
    public int is_active;

    @SerializedName("service_id")
    @Expose
    public int service_id;

    @SerializedName("is_selected")
    @Expose
    public boolean is_selected;

    @SerializedName("Service")
    @Expose
    public Services service;

    /**
     * Has no SerializedName or Expose, so a Gson instance that requires Expose neither reads nor
     * writes it, and it stays false after parsing.
     */
    public boolean isChicked;

}
