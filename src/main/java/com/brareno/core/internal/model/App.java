/*
 * Holds one app's listing: ids, title, both descriptions, shop links, three YN flags and a date,
 * each with a plain getter and setter. getImageUrl(int) builds a sized image link from the stored
 * url template and leaves the stored value untouched. toString prints every field for logs.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.YN;
import java.util.Date;

public class App {
    private long appId;
    private String appTitle;
    private String imageUrl;
    private String mobileLaunchInfo;
    private YN achievementYn;
    private YN leaderboardYn;
    private YN androidYn;
    private String shopUrl;
    private String shortShopUrl;
    private String shortDesc;
    private String longDesc;
    private Date loginDt;

    /**
     * The image url for the given width: a {size} in the url is filled with it.
     */
    public String getImageUrl(int size) {
        // replace swaps every literal {size}, so "img_{size}.png" with 128 gives "img_128.png". A
        // url without {size} comes back unchanged, and a null url gives null instead of throwing.
        return imageUrl == null ? null : imageUrl.replace("{size}", String.valueOf(size));
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    /**
     * Returns the stored template with any {size} still in it; use getImageUrl(int) to get a link
     * with the size filled in.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMobileLaunchInfo() {
        return mobileLaunchInfo;
    }

    public void setMobileLaunchInfo(String mobileLaunchInfo) {
        this.mobileLaunchInfo = mobileLaunchInfo;
    }

    public YN getAchievementYn() {
        return achievementYn;
    }

    public void setAchievementYn(YN achievementYn) {
        this.achievementYn = achievementYn;
    }

    public YN getLeaderboardYn() {
        return leaderboardYn;
    }

    public void setLeaderboardYn(YN leaderboardYn) {
        this.leaderboardYn = leaderboardYn;
    }

    public YN getAndroidYn() {
        return androidYn;
    }

    public void setAndroidYn(YN androidYn) {
        this.androidYn = androidYn;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    public String getShortShopUrl() {
        return shortShopUrl;
    }

    public void setShortShopUrl(String shortShopUrl) {
        this.shortShopUrl = shortShopUrl;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public Date getLoginDt() {
        return loginDt;
    }

    public void setLoginDt(Date loginDt) {
        this.loginDt = loginDt;
    }

    @Override
    public String toString() {
        // Prints both descriptions in full, so one App can make a long log line.
        return "App [appId=" + appId + ", appTitle=" + appTitle + ", imageUrl=" + imageUrl + ", mobileLaunchInfo=" + mobileLaunchInfo + ", achievementYn=" + achievementYn + ", leaderboardYn=" + leaderboardYn + ", androidYn=" + androidYn + ", shopUrl=" + shopUrl + ", shortShopUrl=" + shortShopUrl + ", shortDesc=" + shortDesc + ", longDesc=" + longDesc + ", loginDt=" + loginDt + "]";
    }
}
