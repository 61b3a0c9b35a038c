/*
 * Groups a list of Message entries under one date. Both fields stay null until they are set, and
 * getList returns the stored list itself.
 */
package com.brareno.core.internal.model;

import java.util.Date;
import java.util.List;

/**
 * The messages of one day.
 */
public class DailyMessages {
    private Date date;
    private List<Message> list;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List<Message> getList() {
        return list;
    }

    public void setList(List<Message> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "DailyMessages [date=" + date + ", list=" + list + "]";
    }
}
