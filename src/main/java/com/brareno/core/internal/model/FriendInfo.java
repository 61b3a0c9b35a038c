/*
 * Gson model pairing a friend's member record with that member's achievement summary, with getters
 * and setters for both.
 */
package com.brareno.core.internal.model;

import com.google.gson.annotations.SerializedName;
import com.brareno.core.model.Friend;
import com.brareno.core.model.MemberAchvSummary;

public class FriendInfo {
    /**
     * The JSON key "member" fills this field, so renaming the Java field does not change the wire
     * format.
     */
    @SerializedName("member")
    Friend friend;
    /**
     * The JSON key "achv_summary" fills this field.
     */
    @SerializedName("achv_summary")
    private MemberAchvSummary achv;

    public MemberAchvSummary getAchv() {
        return achv;
    }

    public Friend getFriend() {
        return friend;
    }

    public void setAchv(MemberAchvSummary achv) {
        this.achv = achv;
    }

    public void setFriend(Friend friend) {
        this.friend = friend;
    }

    @Override
    public String toString() {
        return "FriendInfo [friend=" + friend + ", achv=" + achv + "]";
    }

}
