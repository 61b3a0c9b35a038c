/*
 * Extends BasicMember with a feeling text, the most recent app title, login and message dates and
 * a new-message flag, and defines the options that a member search can use.
 */
package com.brareno.core.model;

import java.util.Date;

public class Friend extends BasicMember {
    private String feeling;
    private String recentAppTitle;
    /**
     * When read through Util.getGson, these dates are parsed with Util.DATE_FORMAT.
     */
    private Date recentLoginDt;
    private Date lastMsgDt;
    private YN newMsgYn;

    /**
     * How searchMembers matches the query; option is the value sent.
     */
    public enum SearchMembersOption {
        /**
         * Each constant carries its wire value explicitly, so reordering the constants does not
         * change what is sent: EMAIL always sends 2.
         */
        ALL(0), NICKNAME(1), EMAIL(2);

        public final int option;

        SearchMembersOption(int option) {
            this.option = option;
        }
    }

    public String getFeeling() {
        return feeling;
    }

    public void setFeeling(String feeling) {
        this.feeling = feeling;
    }

    public String getRecentAppTitle() {
        return recentAppTitle;
    }

    public void setRecentAppTitle(String recentAppTitle) {
        this.recentAppTitle = recentAppTitle;
    }

    public Date getRecentLoginDt() {
        return recentLoginDt;
    }

    public void setRecentLoginDt(Date recentLoginDt) {
        this.recentLoginDt = recentLoginDt;
    }

    public Date getLastMsgDt() {
        return lastMsgDt;
    }

    public void setLastMsgDt(Date lastMsgDt) {
        this.lastMsgDt = lastMsgDt;
    }

    public YN getNewMsgYn() {
        return newMsgYn;
    }

    public void setNewMsgYn(YN newMsgYn) {
        this.newMsgYn = newMsgYn;
    }

    @Override
    public String toString() {
        return "Friend [feeling=" + feeling + ", recentAppTitle=" + recentAppTitle + ", recentLoginDt=" + recentLoginDt + ", lastMsgDt=" + lastMsgDt + ", newMsgYn=" + newMsgYn + "]";
    }
}
