/*
 * Holds the score, the ranking now and before, and newRecordYn. Comparing ranking with prevRanking
 * shows the move: prevRanking 12 and ranking 9 is a rise of three places, though no method here
 * computes it.
 */
package com.brareno.core.model;

/**
 * What posting a score changed.
 */
public class ScorePostResult {
    private long score;
    private long ranking;
    private long prevRanking;
    private YN newRecordYn;

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public long getRanking() {
        return ranking;
    }

    public void setRanking(long ranking) {
        this.ranking = ranking;
    }

    public long getPrevRanking() {
        return prevRanking;
    }

    public void setPrevRanking(long prevRanking) {
        this.prevRanking = prevRanking;
    }

    public YN getNewRecordYn() {
        return newRecordYn;
    }

    public void setNewRecordYn(YN newRecordYn) {
        this.newRecordYn = newRecordYn;
    }

    @Override
    public String toString() {
        return "ScorePostResult [score=" + score + ", ranking=" + ranking + ", prevRanking=" + prevRanking + ", newRecordYn=" + newRecordYn + "]";
    }
}
