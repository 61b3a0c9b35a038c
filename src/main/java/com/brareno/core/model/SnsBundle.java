/*
 * Seven optional String fields describing one post, each null until set, carried together as a
 * Serializable value so the whole bundle can be passed along. actions is a single String, not a
 * list, and any structure inside it is the caller's concern. serialVersionUID pins the serialized
 * form, so renaming a field drops its value from older saved copies.
 */
package com.brareno.core.model;

import java.io.Serializable;

/**
 * What is posted on a social network.
 */
public class SnsBundle implements Serializable {
    private static final long serialVersionUID = 1L;
    private String message;
    private String name;
    private String caption;
    private String description;
    private String link;
    private String picture;
    private String actions;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    @Override
    public String toString() {
        // The whole message and link appear in the output.
        return "SnsBundle [message=" + message + ", name=" + name + ", caption=" + caption + ", description=" + description + ", link=" + link + ", picture=" + picture + ", actions=" + actions + "]";
    }
}
