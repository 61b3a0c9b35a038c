/*
 * One message entry: its id, a receive flag, the text, an app title and a creation date, with
 * getters, setters and a toString. The boolean starts false and the objects start null until they
 * are set.
 */
package com.brareno.core.internal.model;

import java.util.Date;

public class Message {
    private long msgId;
    private boolean receive;
    private String messageContent;
    private String appTitle;
    private Date crtDt;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public boolean isReceive() {
        return receive;
    }

    public void setReceive(boolean receive) {
        this.receive = receive;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public Date getCrtDt() {
        return crtDt;
    }

    public void setCrtDt(Date crtDt) {
        this.crtDt = crtDt;
    }

    @Override
    public String toString() {
        // Prints the full messageContent, so a long message gives a long log line.
        return "Message [msgId=" + msgId + ", receive=" + receive + ", messageContent=" + messageContent + ", appTitle=" + appTitle + ", crtDt=" + crtDt + "]";
    }
}
