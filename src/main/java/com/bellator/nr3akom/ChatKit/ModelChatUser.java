package com.bellator.nr3akom.ChatKit;

/**
 * One entry of a user's chat-room index ("usersChat::"), read back by field name.
 */
public class ModelChatUser {

    private String userId;
    private String companyId;
    private String companyName;

    public String getUserId() {
        return userId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }
}
