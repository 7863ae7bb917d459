/*
 * Gson fills this read-only model by field name, apart from the department list. It has getters
 * only, so values stay as parsed.
 */
package com.bellator.nr3akom.Model;

import com.bellator.nr3akom.Model.Install.DepartmentType;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A facility's profile (nested "Facility" in a user or an order). Image fields are paths relative
 * to the server root.
 */
public class Facility {
    /**
     * id is numeric, while user_id and facility_type_id arrive as strings.
     */
    private int id;
    private String user_id, name, logo, license_copy, commercial_register_copy, commercial_register_num, address,
            facility_type_id, license_num;

    /**
     * The JSON key is capitalised, so the annotation maps it onto the lower-case field. Without
     * it, Gson would look for "departmentType".
     */
    @SerializedName("DepartmentType")
    private List<DepartmentType> departmentType;

    public int getId() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getLicense_num() {
        return license_num;
    }

    public String getLicense_copy() {
        return license_copy;
    }

    public String getCommercial_register_copy() {
        return commercial_register_copy;
    }

    public String getCommercial_register_num() {
        return commercial_register_num;
    }

    public String getAddress() {
        return address;
    }

    public String getFacility_type_id() {
        return facility_type_id;
    }

    /**
     * Null when the JSON has no "DepartmentType" key.
     */
    public List<DepartmentType> getDepartmentType() {
        return departmentType;
    }
}
