/*
 * A titled group identified by groupId. Its Quest list is stored and returned as given, so changes
 * made through getQuests show up in the group, and the list may be null.
 */
package com.brareno.core.model;

import java.util.List;

public class QuestGroup {
    private long groupId;
    private String title;
    private List<Quest> quests;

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

    public List<Quest> getQuests() {
        return quests;
    }

    public void setQuests(List<Quest> quests) {
        this.quests = quests;
    }

    @Override
    public String toString() {
        return "QuestGroup [groupId=" + groupId + ", title=" + title + ", quests=" + quests + "]";
    }
}
