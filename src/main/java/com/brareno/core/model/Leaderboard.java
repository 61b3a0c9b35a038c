/*
 * Holds a board's details together with the boards grouped with it and its events; FamilyBoard is
 * a read-only pair of a board number and a name, nested here.
 */
package com.brareno.core.model;

import java.util.List;

/**
 * A board, with its family boards and events.
 */
public class Leaderboard {
    private long boardSrl;
    private String name;
    private String unit;
    private YN useGeoYn;
    /**
     * The lists are stored and returned as given, without copying, and stay null when never set.
     */
    private List<FamilyBoard> families;
    private List<ScoreBoardEvent> events;
    /**
     * Held apart from events; nothing here checks that it is one of that list's entries.
     */
    private ScoreBoardEvent activeEvent;

    /**
     * Has no setters and only the default constructor, so its fields are filled only by
     * reflection, as Gson does, and otherwise stay 0 and null.
     */
    public static class FamilyBoard {
        private long boardSrl;
        private String boardName;

        public long getBoardSrl() {
            return boardSrl;
        }

        public String getBoardName() {
            return boardName;
        }

        @Override
        public String toString() {
            return "FamilyBoard [boardSrl=" + boardSrl + ", boardName=" + boardName + "]";
        }
    }

    public long getBoardSrl() {
        return boardSrl;
    }

    public void setBoardSrl(long boardSrl) {
        this.boardSrl = boardSrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public YN getUseGeoYn() {
        return useGeoYn;
    }

    public void setUseGeoYn(YN useGeoYn) {
        this.useGeoYn = useGeoYn;
    }

    public List<FamilyBoard> getFamilies() {
        return families;
    }

    public void setFamilies(List<FamilyBoard> families) {
        this.families = families;
    }

    public List<ScoreBoardEvent> getEvents() {
        return events;
    }

    public void setEvents(List<ScoreBoardEvent> events) {
        this.events = events;
    }

    public ScoreBoardEvent getActiveEvent() {
        return activeEvent;
    }

    public void setActiveEvent(ScoreBoardEvent activeEvent) {
        this.activeEvent = activeEvent;
    }

    @Override
    public String toString() {
        // The nested lists and the active event print through their own toString methods.
        return "Leaderboard [boardSrl=" + boardSrl + ", name=" + name + ", unit=" + unit + ", useGeoYn=" + useGeoYn + ", families=" + families + ", events=" + events + ", activeEvent=" + activeEvent + "]";
    }
}
