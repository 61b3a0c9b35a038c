/*
 * A plain bean for one banner: its id, the image to show and the url it points to, with getters,
 * setters and a toString that lists all three.
 */
package com.brareno.core.internal.model;

public class Banner {
    private long bannerId;
    private String imgUrl;
    private String url;

    public long getBannerId() {
        return bannerId;
    }

    public void setBannerId(long bannerId) {
        this.bannerId = bannerId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "Banner [bannerId=" + bannerId + ", imgUrl=" + imgUrl + ", url=" + url + "]";
    }
}
