/*
 * Holds a side-by-side view of the member and one friend in an app: both nicknames, the friend's
 * picture, both ranks with a total, a compare value and a list of achievement entries. The nested
 * AchievementCompare has no setters and no constructor arguments, so its private fields can only
 * be filled by reflection. Neither class checks its values, so the ranks and the compare value
 * come out exactly as they were set.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.Achievement;
import com.brareno.core.model.YN;
import java.util.List;

/**
 * How the member and a friend compare in one app.
 */
public class FriendCompare {
    private String memberNickname;
    private String friendNickname;
    private String friendProfileImgUrl;
    private long myRank;
    private long friendRank;
    private long rankTotal;
    private long compareResult;
    /**
     * May be null when nothing set it. getAchvs returns this same list, so changes made through it
     * show here.
     */
    private List<AchievementCompare> achvs;

    /**
     * One achievement of the app, and whether the member (myYn) and the friend (friendYn) have
     * it.
     */
    public static class AchievementCompare {
        private Achievement achievement;
        private YN myYn;
        private YN friendYn;

        public Achievement getAchievement() {
            return achievement;
        }

        /**
         * Returns 0 when achievement is null, so summing points over a list never throws. For
         * example, entries worth 10 and 20 plus one with no achievement add up to 30.
         */
        public int getPoint() {
            return achievement == null ? 0 : achievement.getPoint();
        }

        public YN getMyYn() {
            return myYn;
        }

        public YN getFriendYn() {
            return friendYn;
        }

        @Override
        public String toString() {
            return "AchievementCompare [achievement=" + achievement + ", myYn=" + myYn + ", friendYn=" + friendYn + "]";
        }
    }

    public String getMemberNickname() {
        return memberNickname;
    }

    public void setMemberNickname(String memberNickname) {
        this.memberNickname = memberNickname;
    }

    public String getFriendNickname() {
        return friendNickname;
    }

    public void setFriendNickname(String friendNickname) {
        this.friendNickname = friendNickname;
    }

    public String getFriendProfileImgUrl() {
        return friendProfileImgUrl;
    }

    public void setFriendProfileImgUrl(String friendProfileImgUrl) {
        this.friendProfileImgUrl = friendProfileImgUrl;
    }

    public long getMyRank() {
        return myRank;
    }

    public void setMyRank(long myRank) {
        this.myRank = myRank;
    }

    public long getFriendRank() {
        return friendRank;
    }

    public void setFriendRank(long friendRank) {
        this.friendRank = friendRank;
    }

    public long getRankTotal() {
        return rankTotal;
    }

    public void setRankTotal(long rankTotal) {
        this.rankTotal = rankTotal;
    }

    public long getCompareResult() {
        return compareResult;
    }

    public void setCompareResult(long compareResult) {
        this.compareResult = compareResult;
    }

    public List<AchievementCompare> getAchvs() {
        return achvs;
    }

    public void setAchvs(List<AchievementCompare> achvs) {
        this.achvs = achvs;
    }

    @Override
    public String toString() {
        return "FriendCompare [memberNickname=" + memberNickname + ", friendNickname=" + friendNickname + ", friendProfileImgUrl=" + friendProfileImgUrl + ", myRank=" + myRank + ", friendRank=" + friendRank + ", rankTotal=" + rankTotal + ", compareResult=" + compareResult + ", achvs=" + achvs + "]";
    }
}
