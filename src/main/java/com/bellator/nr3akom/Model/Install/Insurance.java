/*
 * Fields are public and read directly. @Expose matters only if Gson is built to skip non-exposed
 * fields.
 */
package com.bellator.nr3akom.Model.Install;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An insurance company; is_selected tells whether the signed-in facility accepts it.
 */
public class Insurance {
    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("ar_name")
    @Expose
    public String ar_name;
    /**
     * Only final_name, phone and website have getters; id, name and ar_name are read as fields.
     */
    @SerializedName("final_name")
    @Expose
    public String final_name;
    @SerializedName("phone")
    @Expose
    public String phone;
    @SerializedName("website")
    @Expose
    public String website;
    /**
     * False when the key is absent.
     */
    @SerializedName("is_selected")
    @Expose
    public boolean is_selected;

    public String getFinal_name() {
        return final_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }
}
