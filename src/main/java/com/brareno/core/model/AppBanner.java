/*
 * Mutable holder for one banner, with a getter and a setter for each field; when read through
 * Util.getGson, its fields take snake_case keys such as banner_id and link_url.
 */
package com.brareno.core.model;

import java.util.List;

/**
 * A promotion banner of the app; keywords name the screens it belongs to.
 */
public class AppBanner {
    private long bannerId;
    private String title;
    private String imgUrl;
    private String linkUrl;
    /**
     * The list object is stored and returned as given, so a change made through getKeywords
     * changes this banner; it stays null if it is never set.
     */
    private List<String> keywords;

    public long getBannerId() {
        return bannerId;
    }

    public void setBannerId(long bannerId) {
        this.bannerId = bannerId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    @Override
    public String toString() {
        return "AppBanner [bannerId=" + bannerId + ", title=" + title + ", imgUrl=" + imgUrl + ", linkUrl=" + linkUrl + ", keywords=" + keywords + "]";
    }
}
