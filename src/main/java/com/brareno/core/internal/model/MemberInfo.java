/*
 * Member profile that adds to BasicMember an achievement summary, recent app and login details,
 * the last message time, adult authentication state, a feeling text and a friend accept code. Each
 * accessor passes its field through unchanged, except getFeeling, which replaces an empty value.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.BasicMember;
import com.brareno.core.model.MemberAchvSummary;
import com.brareno.core.model.YN;

import java.util.Date;

public class MemberInfo extends BasicMember {

    /**
     * A fixed id that Java serialization compares when reading, so changing it makes previously
     * serialized forms unreadable.
     */
    private static final long serialVersionUID = -8331472709205694160L;

    private MemberAchvSummary summary = null;
    /**
     * A primitive, so an unset recent app reads as 0.
     */
    private long recentAppId;
    private Date lastMsgDt = null;
    /**
     * Defaults to YN.N, so the getter returns N rather than null until a value is set.
     */
    private YN adultAuthYn = YN.N;

    private Date recentLoginDt = null;
    private Date adultAuthDt = null;
    private String recentAppTitle = null;
    private String feeling = null;
    private String friendAcceptCd = null;

    public Date getAdultAuthDt() {
        return adultAuthDt;
    }

    public YN getAdultAuthYn() {
        return adultAuthYn;
    }

    /**
     * A null or empty feeling gives three spaces, so the result is never null or zero-length. For
     * example, "" and null both give "   ", while " " is returned as is.
     */
    public String getFeeling() {
        if(feeling != null && feeling.length() > 0) {
            return feeling;
        } else {
            return "   ";
        }
    }

    public Date getLastMsgDt() {
        return lastMsgDt;
    }

    public long getRecentAppId() {
        return recentAppId;
    }

    public String getRecentAppTitle() {
        return recentAppTitle;
    }

    public Date getRecentLoginDt() {
        return recentLoginDt;
    }

    public MemberAchvSummary getSummary() {
        return summary;
    }

    public void setAdultAuthDt(Date adultAuthDt) {
        this.adultAuthDt = adultAuthDt;
    }

    public void setAdultAuthYn(YN adultAuthYn) {
        this.adultAuthYn = adultAuthYn;
    }

    public void setFeeling(String feeling) {
        this.feeling = feeling;
    }

    public void setLastMsgDt(Date lastMsgDt) {
        this.lastMsgDt = lastMsgDt;
    }

    public void setRecentAppId(long recentAppId) {
        this.recentAppId = recentAppId;
    }

    public void setRecentAppTitle(String recentAppTitle) {
        this.recentAppTitle = recentAppTitle;
    }

    public void setRecentLoginDt(Date recentLoginDt) {
        this.recentLoginDt = recentLoginDt;
    }

    public void setSummary(MemberAchvSummary summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        // The raw feeling field is printed, so an unset feeling shows as "null" here, even though
        // getFeeling would return spaces.
        return "MemberInfo [summary=" + summary + ", recentAppId="
                + recentAppId + ", lastMsgDt=" + lastMsgDt + ", adultAuthYn="
                + adultAuthYn + ", recentLoginDt=" + recentLoginDt
                + ", adultAuthDt=" + adultAuthDt + ", recentAppTitle="
                + recentAppTitle + ", feeling=" + feeling
                + ", friendAcceptCd=" + friendAcceptCd + "]";
    }

}
