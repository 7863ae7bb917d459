/*
 * Read-only view of a user's profile: an int user_id and string fields, including nationality_id,
 * insurance_id and dob, exposed only through getters.
 */
package com.bellator.nr3akom.Model;

public class NormalUser {
    /**
     * Nothing in this class assigns these fields, so values have to be set through reflection; a
     * plain new instance returns 0 and null.
     */
    private int user_id;
    private String nationality_id, address, identity, identity_image, insurance_id, insurance_image, dob, medical_status;

    public int getUser_id() {
        return user_id;
    }

    public String getNationality_id() {
        return nationality_id;
    }

    public String getAddress() {
        return address;
    }

    public String getIdentity() {
        return identity;
    }

    public String getIdentity_image() {
        return identity_image;
    }

    public String getInsurance_id() {
        return insurance_id;
    }

    public String getInsurance_image() {
        return insurance_image;
    }

    public String getDob() {
        return dob;
    }

    public String getMedical_status() {
        return medical_status;
    }
}
