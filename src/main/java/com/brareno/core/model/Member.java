/*
 * Adds account details to the BasicMember fields. Every value is set on its own and may be null,
 * including the Y/N flags. Callers checking anonymousYn or adultAuthYn should treat null as not Y,
 * as YN.getBoolean does.
 */
package com.brareno.core.model;

import java.util.Date;

/**
 * The logged-in member, or a member as the API describes one.
 */
public class Member extends BasicMember {
    private String email;
    private YN anonymousYn;
    private YN adultAuthYn;
    private String feeling;
    private Date recentLoginDt;
    private String regPath;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public YN getAnonymousYn() {
        return anonymousYn;
    }

    public void setAnonymousYn(YN anonymousYn) {
        this.anonymousYn = anonymousYn;
    }

    public YN getAdultAuthYn() {
        return adultAuthYn;
    }

    public void setAdultAuthYn(YN adultAuthYn) {
        this.adultAuthYn = adultAuthYn;
    }

    public String getFeeling() {
        return feeling;
    }

    public void setFeeling(String feeling) {
        this.feeling = feeling;
    }

    public Date getRecentLoginDt() {
        return recentLoginDt;
    }

    public void setRecentLoginDt(Date recentLoginDt) {
        this.recentLoginDt = recentLoginDt;
    }

    public String getRegPath() {
        return regPath;
    }

    public void setRegPath(String regPath) {
        this.regPath = regPath;
    }

    /**
     * Lists only the fields declared here; the inherited BasicMember values do not appear in the
     * output.
     */
    @Override
    public String toString() {
        return "Member [email=" + email + ", anonymousYn=" + anonymousYn + ", adultAuthYn=" + adultAuthYn + ", feeling=" + feeling + ", recentLoginDt=" + recentLoginDt + ", regPath=" + regPath + "]";
    }
}
