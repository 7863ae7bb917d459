/*
 * One page of users: Gson fills the "users" list and the "paging" block beside the inherited
 * status, in the same shape as the orders and notifications replies.
 */
package com.bellator.nr3akom.webService.model.response;

import com.bellator.nr3akom.Model.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UsersResponse extends RootResponse {

    @SerializedName("users")
    @Expose
    private List<User> users;

    @SerializedName("paging")
    @Expose
    private Paging paging;

    public List<User> getUsers() {
        return users;
    }

    public Paging getPaging() {
        return paging;
    }
}
