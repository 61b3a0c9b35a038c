/*
 * One period of an event, with periodSrl, periodName and a default flag. isDefault() returns false
 * for both N and null, so an event where no period is flagged Y has no default.
 */
package com.brareno.core.model;

public class ScoreBoardEventPeriod {
    private long periodSrl;
    private String periodName;
    private YN defaultYn;

    public boolean isDefault() {
        return defaultYn == YN.Y;
    }

    public long getPeriodSrl() {
        return periodSrl;
    }

    public void setPeriodSrl(long periodSrl) {
        this.periodSrl = periodSrl;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public YN getDefaultYn() {
        return defaultYn;
    }

    public void setDefaultYn(YN defaultYn) {
        this.defaultYn = defaultYn;
    }

    @Override
    public String toString() {
        return "ScoreBoardEventPeriod [periodSrl=" + periodSrl + ", periodName=" + periodName + ", defaultYn=" + defaultYn + "]";
    }
}
