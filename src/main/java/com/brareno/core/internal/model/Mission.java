/*
 * A bean for one mission: its id, title, description text and a YN doneYn value, each with a
 * getter and setter.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.YN;

public class Mission {
    private long missionId;
    private String title;
    private String desc;
    /**
     * Null until set; since it is an object and not a primitive, readers must handle the null
     * case.
     */
    private YN doneYn;

    public long getMissionId() {
        return missionId;
    }

    public void setMissionId(long missionId) {
        this.missionId = missionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public YN getDoneYn() {
        return doneYn;
    }

    public void setDoneYn(YN doneYn) {
        this.doneYn = doneYn;
    }

    @Override
    public String toString() {
        return "Mission [missionId=" + missionId + ", title=" + title + ", desc=" + desc + ", doneYn=" + doneYn + "]";
    }
}
