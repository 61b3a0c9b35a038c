/*
 * Four int counters: achievedCount out of totalCount, and earnedPoint out of totalPoint. All
 * default to 0, so a summary that was never filled reads 0 of 0. A caller deriving a ratio such as
 * earnedPoint / totalPoint must guard against totalPoint being 0.
 */
package com.brareno.core.model;

public class MemberAchvSummary {
    private int achievedCount;
    private int totalCount;
    private int earnedPoint;
    private int totalPoint;

    public int getAchievedCount() {
        return achievedCount;
    }

    public void setAchievedCount(int achievedCount) {
        this.achievedCount = achievedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getEarnedPoint() {
        return earnedPoint;
    }

    public void setEarnedPoint(int earnedPoint) {
        this.earnedPoint = earnedPoint;
    }

    public int getTotalPoint() {
        return totalPoint;
    }

    public void setTotalPoint(int totalPoint) {
        this.totalPoint = totalPoint;
    }

    @Override
    public String toString() {
        return "MemberAchvSummary [achievedCount=" + achievedCount + ", totalCount=" + totalCount + ", earnedPoint=" + earnedPoint + ", totalPoint=" + totalPoint + "]";
    }
}
