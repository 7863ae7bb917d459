/*
 * Root of one JSON response that Gson fills in a single pass, holding six lists under capitalized
 * keys such as "Nationality" and "FacilityType".
 */
package com.bellator.nr3akom.Model.Install;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InstallClass {
    /**
     * A key that is absent or null leaves its list null rather than empty, so readers must check
     * for null before iterating.
     */
    @SerializedName("Nationality")
    @Expose
    public List<Nationality> nationality ;

    @SerializedName("Insurance")
    @Expose
    public  List<Insurance> insurance ;

    @SerializedName("Services")
    @Expose
    public List<Services> services ;

    @SerializedName("Specialization")
    @Expose
    public List<Specialization> specialization ;

    @SerializedName("DepartmentType")
    @Expose
    public List<DepartmentType> departmentType ;

    @SerializedName("FacilityType")
    @Expose
    public List<FacilityType> facilityType ;



}
