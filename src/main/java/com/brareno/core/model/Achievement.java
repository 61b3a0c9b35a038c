/*
 * Mutable holder for one achievement, with a getter and a setter for each field; when read through
 * Util.getGson, its fields take snake_case keys such as achv_id and img_url.
 */
package com.brareno.core.model;

public class Achievement {
    private long achvId;
    private String title;
    private String desc;
    private String imgUrl;
    private int point;
    /**
     * Null until set, since no default is given; otherwise it holds one of the three constants of
     * the nested Status enum.
     */
    private Status status;

    public enum Status {
        LOCK, UNLOCK, DONE
    }

    public long getAchvId() {
        return achvId;
    }

    public void setAchvId(long achvId) {
        this.achvId = achvId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Achievement [achvId=" + achvId + ", title=" + title + ", desc=" + desc + ", imgUrl=" + imgUrl + ", point=" + point + ", status=" + status + "]";
    }
}
