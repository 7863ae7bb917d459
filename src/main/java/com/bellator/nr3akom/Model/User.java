/*
 * There are two ways in. Gson uses the empty constructor for server and stored JSON, while sign-up
 * uses the nine-argument one. id, access_token and the nested profiles stay null on a sign-up
 * object until the server returns a full account.
 */
package com.bellator.nr3akom.Model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in account as the server sends it (and as it is kept in "userJson"); also the body
 * of sign-up. type: 1 facility, 2 doctor, 3 normal user. The nested profiles are null until the
 * account has one.
 */
public class User {
    /**
     * id and orders_count are strings, unlike type.
     */
    private String id, name, email, mobile, image, gender, access_token, orders_count;
    /**
     * 0 when the JSON has no type, which matches none of 1, 2 or 3.
     */
    private int type;
    private String fcm_token, platform, password, device_token, device_type;

    @SerializedName("Facility")
    private Facility facility;

    @SerializedName("NormalUser")
    private NormalUser normalUser;

    @SerializedName("Doctor")
    private Doctor doctor;

    public User() {
    }

    /**
     * Only the sign-up values are set here; id, image, gender, access_token and the profiles stay
     * null.
     */
    public User(String name, String email, String mobile, int type, String fcm_token, String platform,
                String password, String device_token, String device_type) {
        this.name = name;
        this.email = email;
        this.mobile = mobile;
        this.type = type;
        this.fcm_token = fcm_token;
        this.platform = platform;
        this.password = password;
        this.device_token = device_token;
        this.device_type = device_type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getImage() {
        return image;
    }

    public String getGender() {
        return gender;
    }

    public int getType() {
        return type;
    }

    public String getAccess_token() {
        return access_token;
    }

    /**
     * The only setter, so the token can be replaced on an already parsed account.
     */
    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getOrders_count() {
        return orders_count;
    }

    public Facility getFacility() {
        return facility;
    }

    public NormalUser getNormalUser() {
        return normalUser;
    }

    public Doctor getDoctor() {
        return doctor;
    }
}
