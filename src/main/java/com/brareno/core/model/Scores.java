/*
 * Bundles one leaderboard answer: the Leaderboard itself, the member's own ranking, score and
 * score String, the periodSrl and unit, a countyName, and the ranker rows as a PagingList. To
 * fetch more rows, call rankers.nextPageParam() and, when the result isn't null, request that
 * page.
 */
package com.brareno.core.model;

/**
 * A page of a leaderboard, with the member's own ranking.
 */
public class Scores {
    private Leaderboard board;
    private long myRanking;
    private long myScore;
    private String myScoreFmt;
    private long periodSrl;
    private String unit;
    private String countyName;
    /**
     * Null until set, so check it before calling nextPageParam on it.
     */
    private PagingList<Ranker> rankers;

    public Leaderboard getBoard() {
        return board;
    }

    public void setBoard(Leaderboard board) {
        this.board = board;
    }

    public long getMyRanking() {
        return myRanking;
    }

    public void setMyRanking(long myRanking) {
        this.myRanking = myRanking;
    }

    public long getMyScore() {
        return myScore;
    }

    public void setMyScore(long myScore) {
        this.myScore = myScore;
    }

    public String getMyScoreFmt() {
        return myScoreFmt;
    }

    public void setMyScoreFmt(String myScoreFmt) {
        this.myScoreFmt = myScoreFmt;
    }

    public long getPeriodSrl() {
        return periodSrl;
    }

    public void setPeriodSrl(long periodSrl) {
        this.periodSrl = periodSrl;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getCountyName() {
        return countyName;
    }

    public void setCountyName(String countyName) {
        this.countyName = countyName;
    }

    public PagingList<Ranker> getRankers() {
        return rankers;
    }

    public void setRankers(PagingList<Ranker> rankers) {
        this.rankers = rankers;
    }

    @Override
    public String toString() {
        return "Scores [board=" + board + ", myRanking=" + myRanking + ", myScore=" + myScore + ", myScoreFmt=" + myScoreFmt + ", periodSrl=" + periodSrl + ", unit=" + unit + ", countyName=" + countyName + ", rankers=" + rankers + "]";
    }
}
