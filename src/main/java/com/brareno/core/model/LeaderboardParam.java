/*
 * Collects request values through setters, and toMap flattens them into the parameter map a
 * leaderboard call sends. The three ids are primitives, so they are always present and are zero
 * when never set. Period, county and addr are boxed or nullable so that toMap can tell an unset
 * value from a real one.
 */
package com.brareno.core.model;

import com.brareno.core.internal.util.Util;

import java.util.Map;

/**
 * Which board, period and area a leaderboard request asks for. Unset values are not sent.
 */
public class LeaderboardParam {
    private long appId;
    private long boardSrl;
    private long eventSrl;
    /**
     * Boxed so that null can mean no period was chosen; setPeriodSrl autoboxes its argument, so
     * once set it cannot be cleared back to null.
     */
    private Long periodSrl;
    private Long county;
    private String addr;

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public void setBoardSrl(long boardSrl) {
        this.boardSrl = boardSrl;
    }

    public void setEventSrl(long eventSrl) {
        this.eventSrl = eventSrl;
    }

    public void setPeriodSrl(long periodSrl) {
        this.periodSrl = periodSrl;
    }

    public void setCounty(long county) {
        this.county = county;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public long getAppId() {
        return appId;
    }

    public long getBoardSrl() {
        return boardSrl;
    }

    /**
     * The path params (app_id, board_srl, event_srl, period_srl) and the area (county or addr).
     * A period that was not set is sent as "@current", so the server picks it.
     */
    public Map<String, Object> toMap() {
        // The cast to Object lets the conditional mix a Long and a String: periodSrl 7 yields
        // period_srl=7.
        Map<String, Object> map = Util.newMap("app_id", appId, "board_srl", boardSrl, "event_srl", eventSrl,
                "period_srl", periodSrl != null ? (Object) periodSrl : "@current");
        // county and addr are each added only when set, so a request can carry both, either or
        // neither; the put needs the map from Util.newMap to accept additions.
        if (county != null)
            map.put("county", county);
        if (addr != null)
            map.put("addr", addr);
        return map;
    }

    @Override
    public String toString() {
        return "LeaderboardParam [appId=" + appId + ", boardSrl=" + boardSrl + ", eventSrl=" + eventSrl
                + ", periodSrl=" + periodSrl + ", county=" + county + ", addr=" + addr + "]";
    }
}
