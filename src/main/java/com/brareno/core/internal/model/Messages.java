/*
 * Model for a message history with one friend: daily message groups, the friend's profile image
 * URL and nickname, and a before date, each with a plain getter and setter.
 */
package com.brareno.core.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class Messages {

    /**
     * The JSON key "list" fills this field, so the wire name differs from the Java name messages.
     */
    @SerializedName("list")
    private List<DailyMessages> messages;
    private String friendProfileImgUrl;
    private String friendNickname;
    /**
     * Stored and returned unchanged, and this class never compares it with the message dates.
     */
    private Date before;

    public Date getBefore() {
        return before;
    }

    public String getFriendNickname() {
        return friendNickname;
    }

    public String getFriendProfileImgUrl() {
        return friendProfileImgUrl;
    }

    public List<DailyMessages> getMessages() {
        return messages;
    }

    public void setBefore(Date before) {
        this.before = before;
    }


    public void setFriendNickname(String friendNickname) {
        this.friendNickname = friendNickname;
    }

    public void setFriendProfileImgUrl(String friendProfileImgUrl) {
        this.friendProfileImgUrl = friendProfileImgUrl;
    }

    public void setMessages(List<DailyMessages> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        // The message groups print through the list's toString, so each DailyMessages element uses
        // its own toString.
        return "Messages [messages=" + messages + ", friendProfileImgUrl="
                + friendProfileImgUrl + ", friendNickname=" + friendNickname
                + ", before=" + before + "]";
    }


}
