/*
 * A picker entry read by Gson: numeric id, name and ar_name, all public.
 */
package com.bellator.nr3akom.Model.Install;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Nationality {
    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("ar_name")
    @Expose
    public String ar_name;
}
