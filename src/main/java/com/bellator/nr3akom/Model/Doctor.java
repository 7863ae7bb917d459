package com.bellator.nr3akom.Model;

/**
 * A doctor's profile (nested "Doctor" in a user); birthday is yyyy-MM-dd.
 */
public class Doctor {
    private int id;
    private String details, birthday, specialization_id;

    public int getId() {
        return id;
    }

    public String getDetails() {
        return details;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getSpecialization_id() {
        return specialization_id;
    }
}
