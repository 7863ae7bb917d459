/*
 * Holds the fields of a facility registration, and Gson maps each @SerializedName field to the
 * snake_case JSON key it names. Callers build it with one of two constructors. One takes the two
 * documents as path strings and the other as File objects, and each leaves the other pair null.
 * Neither constructor sets services, so it stays null until setServices is called.
 */
package com.bellator.nr3akom.webService.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class RegistrationRequest {
    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Primitive int, so an unset value reads as 0 rather than null; both constructors assign it.
     */
    @Expose
    @SerializedName("facility_type_id")
    private int facility_type_id;

    /**
     * Insurances, departments and services are each held as a single String; how several values
     * are packed into one is left to the caller.
     */
    @Expose
    @SerializedName("supported_insurances")
    private String supported_insurances;

    @Expose
    @SerializedName("facilities_departments")
    private String facilities_departments;
    /**
     * No constructor assigns this field, so it is null unless setServices runs before the object
     * is serialized.
     */
    @Expose
    @SerializedName("services")
    private String services;

    @Expose
    @SerializedName("license_num")
    private String license_num;

    @Expose
    @SerializedName("commercial_register_num")
    private String commercial_register_num;

    /**
     * Only the File constructor fills this and commercial_register_copy; the path constructor
     * leaves both null.
     */
    @Expose
    @SerializedName("license_copy")
    private File license_copy;
    @Expose
    @SerializedName("commercial_register_copy")
    private File commercial_register_copy;
    private String imagePath1;
    private String getImagePath2;

    /**
     * Path variant: stores the two document locations as strings and leaves license_copy and
     * commercial_register_copy null.
     */
    public RegistrationRequest(String name, int facility_type_id, String supported_insurances, String facilities_departments, String license_num, String commercial_register_num, String imagePath1, String getImagePath2) {
        this.name = name;
        this.facility_type_id = facility_type_id;
        this.supported_insurances = supported_insurances;
        this.facilities_departments = facilities_departments;
        this.license_num = license_num;
        this.commercial_register_num = commercial_register_num;
        this.imagePath1 = imagePath1;
        this.getImagePath2 = getImagePath2;
    }

    /**
     * File variant: mirrors the path constructor, filling the two File fields and leaving
     * imagePath1 and getImagePath2 null.
     */
    public RegistrationRequest(String name, int facility_type_id, String supported_insurances, String facilities_departments, String license_num, String commercial_register_num, File license_copy, File commercial_register_copy) {
        this.name = name;
        this.facility_type_id = facility_type_id;
        this.supported_insurances = supported_insurances;
        this.facilities_departments = facilities_departments;
        this.license_num = license_num;
        this.commercial_register_num = commercial_register_num;
        this.license_copy = license_copy;
        this.commercial_register_copy = commercial_register_copy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFacility_type_id() {
        return facility_type_id;
    }

    public void setFacility_type_id(int facility_type_id) {
        this.facility_type_id = facility_type_id;

    }


    public String getSupported_insurances() {
        return supported_insurances;
    }

    public void setSupported_insurances(String supported_insurances) {
        this.supported_insurances = supported_insurances;
    }

    public File getLicense_copy() {
        return license_copy;
    }

    public void setLicense_copy(File license_copy) {
        this.license_copy = license_copy;
    }

    public File getCommercial_register_copy() {
        return commercial_register_copy;
    }

    public void setCommercial_register_copy(File commercial_register_copy) {
        this.commercial_register_copy = commercial_register_copy;
    }

    public String getFacilities_departments() {
        return facilities_departments;
    }

    public void setFacilities_departments(String facilities_departments) {
        this.facilities_departments = facilities_departments;
    }

    public String getServices() {
        return services;
    }

    /**
     * The only way to give services a value, since neither constructor takes it.
     */
    public void setServices(String services) {
        this.services = services;
    }

    public String getLicense_num() {
        return license_num;
    }

    public void setLicense_num(String license_num) {
        this.license_num = license_num;
    }

    public String getCommercial_register_num() {
        return commercial_register_num;
    }

    public void setCommercial_register_num(String commercial_register_num) {
        this.commercial_register_num = commercial_register_num;
    }

    public String getImagePath1() {
        return imagePath1;
    }

    /**
     * Setters for the path fields and the File fields are independent, so an object can end up
     * holding both forms at once.
     */
    public void setImagePath1(String imagePath1) {
        this.imagePath1 = imagePath1;
    }

    public String getGetImagePath2() {
        return getImagePath2;
    }

    public void setGetImagePath2(String getImagePath2) {
        this.getImagePath2 = getImagePath2;
    }
}
