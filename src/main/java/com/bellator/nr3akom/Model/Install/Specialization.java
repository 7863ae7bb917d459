/*
 * Gson mapping for one specialization record with an int id and four strings, name, ar_name,
 * description and ar_description, each bound to the JSON key of the same name.
 */
package com.bellator.nr3akom.Model.Install;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Specialization {
    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("ar_name")
    @Expose
    public String ar_name;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("ar_description")
    @Expose
    public String ar_description;

    public Specialization(int id, String name, String ar_name, String description, String ar_description) {
        this.id = id;
        this.name = name;
        this.ar_name = ar_name;
        this.description = description;
        this.ar_description = ar_description;
    }

    /**
     * When Gson builds the object through this constructor, keys missing from the JSON leave the
     * matching field 0 or null.
     */
    public Specialization() {
    }
}
