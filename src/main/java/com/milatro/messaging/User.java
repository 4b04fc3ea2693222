package com.milatro.messaging;

import java.io.Serializable;

/**
 * A chat user: a participant of a conversation or a message's author, with the name, avatar and
 * role (admin or member) the server gives.
 */
public class User implements Serializable, MilatroObject {
    private String userId;
    private String name;
    private String avatarUrl;
    private String role;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
