/*
 * Stand-in for ChatKit's com.stfalcon.chatkit.commons.models.MessageContentType (ChatKit is not served by any
 * registry here): messages of this type are offered to the registered content checkers; Image messages with
 * an image URL get the image row.
 */
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
    interface Image extends IMessage {
        String getImageUrl();
    }
}
