/*
 * Each constructor fills exactly one content kind (text, image or voice) and leaves the other two
 * null, so the ChatKit list can tell the kinds apart by which accessor returns a value.
 */
package com.bellator.nr3akom.ChatKit;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

/**
 * One chat message: a text, an image or a voice recording, with its author and time.
 */
public class Message implements IMessage, MessageContentType.Image, MessageContentType {

    private String id;
    private String text;
    private User user;
    private Date createdAt;
    private Image image;
    private Voice voice;

    public Message(String id, String text, User user, Date createdAt) {
        this.id = id;
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
    }

    public Message(String id, Image image, User user, Date createdAt) {
        // The cast picks the text constructor; a bare null would be ambiguous between the String,
        // Image and Voice overloads.
        this(id, (String) null, user, createdAt);
        this.image = image;
    }

    public Message(String id, Voice voice, User user, Date createdAt) {
        this(id, (String) null, user, createdAt);
        this.voice = voice;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getImageUrl() {
        // Text and voice messages carry no image, so null is returned instead of dereferencing a
        // missing Image.
        return image == null ? null : image.getUrl();
    }

    /**
     * Null unless the voice constructor was used.
     */
    public Voice getVoice() {
        return voice;
    }

    public static class Image {

        private String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * A recording's URL plus its duration, stored exactly as passed in.
     */
    public static class Voice {

        private String url;
        private int duration;

        public Voice(String url, int duration) {
            this.url = url;
            this.duration = duration;
        }

        public String getUrl() {
            return url;
        }
    }
}
