/*
 * One quest within a group, with goal as a plain long and doneYn as its finished flag. Nothing
 * here ties the unit of goal to completeType. A quest links to its QuestGroup only through
 * groupId, while the group's list holds the Quest objects themselves, so the two can disagree if
 * they are set separately. There is no boolean helper for doneYn; YN.getBoolean(getDoneYn()) reads
 * null as not done.
 */
package com.brareno.core.model;

public class Quest {
    private long questId;
    private long groupId;
    private String title;
    private String desc;
    private QuestRepeatType repeatType;
    private QuestCompleteType completeType;
    private long goal;
    private YN doneYn;

    public long getQuestId() {
        return questId;
    }

    public void setQuestId(long questId) {
        this.questId = questId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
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

    public QuestRepeatType getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(QuestRepeatType repeatType) {
        this.repeatType = repeatType;
    }

    public QuestCompleteType getCompleteType() {
        return completeType;
    }

    public void setCompleteType(QuestCompleteType completeType) {
        this.completeType = completeType;
    }

    public long getGoal() {
        return goal;
    }

    public void setGoal(long goal) {
        this.goal = goal;
    }

    public YN getDoneYn() {
        return doneYn;
    }

    public void setDoneYn(YN doneYn) {
        this.doneYn = doneYn;
    }

    @Override
    public String toString() {
        return "Quest [questId=" + questId + ", groupId=" + groupId + ", title=" + title + ", desc=" + desc + ", repeatType=" + repeatType + ", completeType=" + completeType + ", goal=" + goal + ", doneYn=" + doneYn + "]";
    }
}
