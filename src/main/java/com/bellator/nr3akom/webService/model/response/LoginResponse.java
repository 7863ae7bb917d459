/*
 * Login reply: the status envelope from RootResponse plus the "user" object, which Gson fills; the
 * class has no setters.
 */
package com.bellator.nr3akom.webService.model.response;

import com.bellator.nr3akom.Model.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse extends RootResponse {

    @SerializedName("user")
    @Expose
    private User user;

    public User getUser() {
        return user;
    }
}
