/*
 * A notice made of an id, a title, a body in content and updDt as a java.util.Date. The values are
 * set one at a time, and title, content and updDt stay null until set.
 */
package com.brareno.core.model;

import java.util.Date;

public class Notice {
    private long noticeId;
    private String title;
    private String content;
    private Date updDt;

    public long getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(long noticeId) {
        this.noticeId = noticeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getUpdDt() {
        return updDt;
    }

    public void setUpdDt(Date updDt) {
        this.updDt = updDt;
    }

    @Override
    public String toString() {
        // Includes the whole content, so logging a notice prints its full body.
        return "Notice [noticeId=" + noticeId + ", title=" + title + ", content=" + content + ", updDt=" + updDt + "]";
    }
}
