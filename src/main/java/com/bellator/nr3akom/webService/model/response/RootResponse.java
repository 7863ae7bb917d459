/*
 * Base of the reply classes: each subclass adds its payload fields, and Gson reads the shared
 * "status" block into one Status object. Status keeps the outcome word and the messages as a list
 * of strings; both stay null when the JSON leaves them out.
 */
package com.bellator.nr3akom.webService.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The envelope of every reply: {"status": {"status": "success"|"error"|"fail", "message": [...]}}.
 */
public class RootResponse {

    @SerializedName("status")
    @Expose
    private Status status;

    public Status getStatus() {
        return status;
    }

    public static class Status {
        @SerializedName("status")
        @Expose
        private String status;

        @SerializedName("message")
        @Expose
        private List<String> message;

        public String getStatus() {
            return status;
        }

        public List<String> getMessage() {
            return message;
        }
    }
}
