/*
 * Ties one member to one app through the two ids, and carries that member's last login time plus
 * two nested summaries. The setters store references to the summaries, so the getters return the
 * same instances they received. Either summary is null when it was never set.
 */
package com.brareno.core.model;

import java.util.Date;

/**
 * What a member did in one app.
 */
public class MemberAppInfo {
    /**
     * appId and memberId together identify the record; neither is checked here.
     */
    private long appId;
    private long memberId;
    private Date lastLoginDt;
    private MemberAchvSummary achvSummary;
    private MemberRankSummary rankSummary;

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public Date getLastLoginDt() {
        return lastLoginDt;
    }

    public void setLastLoginDt(Date lastLoginDt) {
        this.lastLoginDt = lastLoginDt;
    }

    public MemberAchvSummary getAchvSummary() {
        return achvSummary;
    }

    public void setAchvSummary(MemberAchvSummary achvSummary) {
        this.achvSummary = achvSummary;
    }

    public MemberRankSummary getRankSummary() {
        return rankSummary;
    }

    public void setRankSummary(MemberRankSummary rankSummary) {
        this.rankSummary = rankSummary;
    }

    @Override
    public String toString() {
        return "MemberAppInfo [appId=" + appId + ", memberId=" + memberId + ", lastLoginDt=" + lastLoginDt + ", achvSummary=" + achvSummary + ", rankSummary=" + rankSummary + "]";
    }
}
