/*
 * An event with eventSrl, a name, a start and end Date and a list of ScoreBoardEventPeriod
 * entries. Its eventSrl and a period's periodSrl share their names with the values
 * LeaderboardParam sends. Nothing here checks that startDate comes before endDate.
 */
package com.brareno.core.model;

import java.util.Date;
import java.util.List;

public class ScoreBoardEvent {
    private long eventSrl;
    private String eventName;
    private Date startDate;
    private Date endDate;
    /**
     * Holds a list despite its singular name, and is null until set.
     */
    private List<ScoreBoardEventPeriod> period;

    public long getEventSrl() {
        return eventSrl;
    }

    public void setEventSrl(long eventSrl) {
        this.eventSrl = eventSrl;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<ScoreBoardEventPeriod> getPeriod() {
        return period;
    }

    public void setPeriod(List<ScoreBoardEventPeriod> period) {
        this.period = period;
    }

    @Override
    public String toString() {
        return "ScoreBoardEvent [eventSrl=" + eventSrl + ", eventName=" + eventName + ", startDate=" + startDate + ", endDate=" + endDate + ", period=" + period + "]";
    }
}
