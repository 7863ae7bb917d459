/*
 * Gson mapping for one service: an id, plain, ar_ and final_ names and descriptions, an image
 * string, an is_active string and a list of its ServiceSections, each of which may hold a nested
 * Services object.
 */
package com.bellator.nr3akom.Model.Install;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Services {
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

    /**
     * is_active is held as a String here, while ServiceSections keeps it as an int.
     */
    @SerializedName("is_active")
    @Expose
    public String is_active;

    @SerializedName("image")
    @Expose
    public String image;

    /**
     * The count is taken as sent and is not derived from the ServiceSections list, so the two can
     * differ, for example a count of 3 with a null list.
     */
    @SerializedName("service_section_count")
    @Expose
    public int service_section_count;

    @SerializedName("ServiceSections")
    @Expose
    public List<ServiceSections> ServiceSections;

    /**
     * final_name and final_description are not parameters, so they stay null when an object is
     * built this way.
     */
    public Services(int id, String name, String ar_name, String description, String ar_description, String image,
                    String is_active, int service_section_count, List<ServiceSections> serviceSections) {
        this.id = id;
        this.name = name;
        this.ar_name = ar_name;
        this.description = description;
        this.ar_description = ar_description;
        this.image = image;
        this.is_active = is_active;
        this.service_section_count = service_section_count;
        ServiceSections = serviceSections;
    }

    public Services() {
    }
}
