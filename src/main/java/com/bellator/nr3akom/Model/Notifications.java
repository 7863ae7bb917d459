package com.bellator.nr3akom.Model;

/**
 * One notification. type: "0" nothing to open, "1" an order and its chat, "2" a chat room,
 * "3" an order; ref_id is the order id or the chat room id.
 */
public class Notifications {
    private String title, message, ref_id, type, created_at;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getRef_id() {
        return ref_id;
    }

    public String getType() {
        return type;
    }

    public String getCreated_at() {
        return created_at;
    }
}
