/*
 * Serializable holder of a member's id, nickname and profile image URL; Friend extends it with
 * more fields.
 */
package com.brareno.core.model;

import java.io.Serializable;

/**
 * A member as lists show it.
 */
public class BasicMember implements Serializable {
    /**
     * Fixed so that serialized members can still be read after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;
    private long memberId;
    private String nickname;
    private String profileImgUrl;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    public void setProfileImgUrl(String profileImgUrl) {
        this.profileImgUrl = profileImgUrl;
    }

    @Override
    public String toString() {
        return "BasicMember [memberId=" + memberId + ", nickname=" + nickname + ", profileImgUrl=" + profileImgUrl + "]";
    }
}
