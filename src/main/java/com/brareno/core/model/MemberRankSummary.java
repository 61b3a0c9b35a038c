/*
 * A member's place overall and among friends, each kept as a rank and the size of that group; for
 * example, globalRank 3 pairs with a globalTotal of 120. All four are ints that default to 0, so
 * an unset summary shows rank 0 of 0 rather than null.
 */
package com.brareno.core.model;

public class MemberRankSummary {
    private int globalRank;
    private int globalTotal;
    private int friendRank;
    private int friendTotal;

    public int getGlobalRank() {
        return globalRank;
    }

    public void setGlobalRank(int globalRank) {
        this.globalRank = globalRank;
    }

    public int getGlobalTotal() {
        return globalTotal;
    }

    public void setGlobalTotal(int globalTotal) {
        this.globalTotal = globalTotal;
    }

    public int getFriendRank() {
        return friendRank;
    }

    public void setFriendRank(int friendRank) {
        this.friendRank = friendRank;
    }

    public int getFriendTotal() {
        return friendTotal;
    }

    public void setFriendTotal(int friendTotal) {
        this.friendTotal = friendTotal;
    }

    @Override
    public String toString() {
        return "MemberRankSummary [globalRank=" + globalRank + ", globalTotal=" + globalTotal + ", friendRank=" + friendRank + ", friendTotal=" + friendTotal + "]";
    }
}
