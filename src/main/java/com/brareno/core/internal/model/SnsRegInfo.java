/*
 * A bean of three strings for one social network account: snsUserSrl, a display name and a profile
 * image url, all null until set.
 */
package com.brareno.core.internal.model;

/**
 * A member's account on a social network.
 */
public class SnsRegInfo {
    private String snsUserSrl;
    private String snsName;
    private String snsProfileImgUrl;

    public String getSnsUserSrl() {
        return snsUserSrl;
    }

    public void setSnsUserSrl(String snsUserSrl) {
        this.snsUserSrl = snsUserSrl;
    }

    public String getSnsName() {
        return snsName;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public String getSnsProfileImgUrl() {
        return snsProfileImgUrl;
    }

    public void setSnsProfileImgUrl(String snsProfileImgUrl) {
        this.snsProfileImgUrl = snsProfileImgUrl;
    }

    @Override
    public String toString() {
        // Prints all three fields, so the account name and image url appear in any log that prints
        // this object.
        return "SnsRegInfo [snsUserSrl=" + snsUserSrl + ", snsName=" + snsName + ", snsProfileImgUrl=" + snsProfileImgUrl + "]";
    }
}
