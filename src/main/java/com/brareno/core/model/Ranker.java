/*
 * Adds a row's ranking, its raw long score, scoreFmt as a separate String and the friendYn flag to
 * the BasicMember fields. Scores holds these rows in a PagingList.
 */
package com.brareno.core.model;

/**
 * One row of a leaderboard.
 */
public class Ranker extends BasicMember {
    private long ranking;
    private long score;
    private String scoreFmt;
    private YN friendYn;

    public long getRanking() {
        return ranking;
    }

    public void setRanking(long ranking) {
        this.ranking = ranking;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public String getScoreFmt() {
        return scoreFmt;
    }

    public void setScoreFmt(String scoreFmt) {
        this.scoreFmt = scoreFmt;
    }

    public YN getFriendYn() {
        return friendYn;
    }

    public void setFriendYn(YN friendYn) {
        this.friendYn = friendYn;
    }

    @Override
    public String toString() {
        // Like Member, prints only the fields declared here and none from BasicMember.
        return "Ranker [ranking=" + ranking + ", score=" + score + ", scoreFmt=" + scoreFmt + ", friendYn=" + friendYn + "]";
    }
}
