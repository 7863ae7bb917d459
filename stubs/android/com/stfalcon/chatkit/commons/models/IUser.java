/*
 * Stand-in for ChatKit's com.stfalcon.chatkit.commons.models.IUser (ChatKit is not served by any registry here).
 */
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
