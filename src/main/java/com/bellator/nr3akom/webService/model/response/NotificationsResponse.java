/*
 * One page of notifications: Gson fills the "notifications" list and the "paging" block beside the
 * inherited status. A key missing from the JSON leaves its getter returning null.
 */
package com.bellator.nr3akom.webService.model.response;

import com.bellator.nr3akom.Model.Notifications;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationsResponse extends RootResponse {

    @SerializedName("notifications")
    @Expose
    private List<Notifications> notifications;

    @SerializedName("paging")
    @Expose
    private Paging paging;

    public List<Notifications> getNotifications() {
        return notifications;
    }

    public Paging getPaging() {
        return paging;
    }
}
